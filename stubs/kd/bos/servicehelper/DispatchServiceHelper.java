// Stand-in for the host platform's service dispatcher: a registry of services invoked by method name.
package kd.bos.servicehelper;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Services are keyed by cloud/app/name; a call tries each public method with that name and
 * argument count, casting arguments through fastjson, skips one whose casts fail, and unwraps
 * exceptions thrown inside the invoked method.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        Object service = SERVICES.get(key);
        if (service == null) throw new KDException(new ErrorCode("", "服务" + key + "不存在"));
        Object[] in = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != in.length) continue;
            Object[] conv = new Object[in.length];
            try {
                for (int i = 0; i < in.length; i++) {
                    conv[i] = TypeUtils.cast(in[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
            } catch (RuntimeException e) {
                continue;
            }
            try {
                return m.invoke(service, conv);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException re) throw re;
                if (e.getCause() instanceof Error er) throw er;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new RuntimeException(e);
            }
        }
        throw new KDException(new ErrorCode("", "服务" + key + "没有可调用的方法" + methodName));
    }
}
