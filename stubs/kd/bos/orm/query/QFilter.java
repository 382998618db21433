// Stand-in for the host platform's query filter: "=", ">" and "in" on one property.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    /** Whether the row passes this filter (store use). */
    public boolean test(DynamicObject row) {
        Object v = DataStore.plain(row.get(property));
        switch (op) {
            case "=":
                return value instanceof Boolean b ? row.getBoolean(property) == b : String.valueOf(v).equals(String.valueOf(value));
            case ">":
                return v != null && DataStore.compare(v, value) > 0;
            case "in":
                Collection<?> c = value instanceof Collection<?> col ? col : Arrays.asList((Object[]) value);
                return c.stream().anyMatch(x -> String.valueOf(x).equals(String.valueOf(v)));
            default:
                // Other operators throw here when tested, though the platform's filter supports
                // them.
                throw new UnsupportedOperationException(op);
        }
    }
}
