// Stand-in for the host platform's delete service: removes rows or entry rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) { return DataStore.delete(type, pks); }
}
