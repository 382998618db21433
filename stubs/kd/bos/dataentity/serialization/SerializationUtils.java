// Stand-in for the host platform's serializer: fastjson with nulls written.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object o) { return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue); }
}
