// Stand-in for the host platform's AI service (AICC): accepts a task and answers a new task id; never streams text back.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AiccServiceStandIn {
    public Map<String, String> asyncService(Map<String, String> callback, String serviceNumber, String requestJson) {
        Map<String, String> r = new HashMap<>();
        r.put("errorCode", "0");
        r.put("id", UUID.randomUUID().toString().replace("-", ""));
        return r;
    }
}
