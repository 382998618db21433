// Stand-in for the host platform's shared cache: in memory, entries expire after their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the platform's shared cache, entries stay in-process and drop when read expired.
 */
public class DistributeSessionlessCache {
    private record Entry(Object value, long until) { }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    DistributeSessionlessCache() { }

    public Object get(String key) {
        Entry e = map.get(key);
        if (e == null || e.until() < System.currentTimeMillis()) {
            if (e != null) map.remove(key, e);
            return null;
        }
        return e.value();
    }

    public void put(String key, Object v, int timeoutSeconds) {
        map.put(key, new Entry(v, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public void remove(String key) { map.remove(key); }
}
