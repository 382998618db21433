// Stand-in for the host platform's save service: writes rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) DataStore.save(o);
        return objs;
    }

    public static void update(DynamicObject[] objs) { save(objs); }

    public static void update(DynamicObject obj) { DataStore.save(obj); }
}
