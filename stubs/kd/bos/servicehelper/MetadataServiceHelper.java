// Stand-in for the host platform's metadata service: the module's entities from metadata/entities.json.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Parses the classpath JSON on the first call only; unknown entity names throw KDException, and
 * known ones get a new type.
 */
public class MetadataServiceHelper {
    private static Map<String, Object> names;

    public static synchronized MainEntityType getDataEntityType(String entity) {
        if (names == null) {
            try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/metadata/entities.json")) {
                names = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (!names.containsKey(entity)) throw new KDException(new ErrorCode("", "业务对象" + entity + "不存在"));
        return new MainEntityType(entity, (String) names.get(entity));
    }
}
