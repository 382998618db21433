// Stand-in for the host platform's dynamic data row: a map with case-insensitive property names.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stores values under lower-cased keys, so "Name" and "name" hit the same entry. Typed getters
 * convert loosely: getLong parses text through BigDecimal and truncates, while blank or null gives
 * 0, and getDynamicObject wraps a bare numeric id in a new row holding only that id.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) { this.type = type; }

    private static String k(String p) { return p.toLowerCase(Locale.ROOT); }

    public Object get(String p) { return values.get(k(p)); }

    public void set(String p, Object v) { values.put(k(p), v); }

    public String getString(String p) { Object v = get(p); return v == null ? null : String.valueOf(v); }

    public boolean getBoolean(String p) {
        Object v = get(p);
        return v instanceof Boolean b ? b : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public int getInt(String p) { return (int) getLong(p); }

    public long getLong(String p) {
        Object v = get(p);
        if (v instanceof Number n) return n.longValue();
        return v == null || v.toString().isBlank() ? 0 : new BigDecimal(v.toString().trim()).longValue();
    }

    public Date getDate(String p) {
        Object v = get(p);
        return v instanceof Number n ? new Date(n.longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String p) {
        Object v = get(p);
        if (v instanceof DynamicObject d) return d;
        if (!(v instanceof Number) && (v == null || !v.toString().trim().matches("-?\\d+"))) return null;
        DynamicObject d = new DynamicObject(new DynamicObjectType(p));
        d.set("id", v);
        return d;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String p) {
        return (DynamicObjectCollection) values.computeIfAbsent(k(p), x -> new DynamicObjectCollection(new DynamicObjectType(x)));
    }

    @Override
    public Object getPkValue() { return get("id"); }

    public DynamicObjectType getDataEntityType() { return type; }

    /** A copy of this row; entry collections are copied too (store use). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((p, v) -> {
            if (v instanceof DynamicObjectCollection col) {
                DynamicObjectCollection cc = new DynamicObjectCollection(col.getDynamicObjectType());
                col.forEach(r -> cc.add(r.copy()));
                v = cc;
            }
            c.values.put(p, v);
        });
        return c;
    }

    /** The stored values, keyed by lower-case property name (store use). */
    public Map<String, Object> values() { return values; }
}
