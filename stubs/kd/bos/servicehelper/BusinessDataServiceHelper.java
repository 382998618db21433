// Stand-in for the host platform's data loading service: reads the in-memory store (fields are ignored).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * All loads go through DataStore.query, returning copies with the fields argument unused;
 * loadSingle gives the first match or null.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(new MainEntityType(entity, null)); }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) { return load(entity, fields, filters, null); }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }

    public static DynamicObject loadSingle(Object pk, String entity) { return loadSingle(pk, entity, null); }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(entity, fields, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
