// Stand-in for the host platform's database: an in-memory store of rows by entity name.
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();

    private DataStore() { }

    public static synchronized void clear() { ROWS.clear(); }

    public static void loadJson(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) { loadJson(in); }
    }

    /** Adds the rows of {"entity": [ {row}, ... ]}; entry rows nest under their entry property as arrays. */
    public static void loadJson(InputStream in) throws IOException {
        JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        data.forEach((entity, rows) -> ((JSONArray) rows).forEach(r ->
                save(fill(new DynamicObject(new MainEntityType(entity, null)), (JSONObject) r))));
    }

    private static DynamicObject fill(DynamicObject o, JSONObject src) {
        src.forEach((p, v) -> {
            if (v instanceof JSONArray arr) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(p);
                arr.forEach(e -> fill(c.addNew(), (JSONObject) e));
            } else {
                o.set(p, v);
            }
        });
        return o;
    }

    /** Copies of the rows passing all filters (null filters ignored), ordered by "prop asc|desc" when given. */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(entity, List.of())) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row))) out.add(row.copy());
        }
        if (orderBy != null && !orderBy.isBlank()) {
            String[] o = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(r -> plain(r.get(o[0])), Comparator.nullsFirst(DataStore::compare));
            out.sort(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        return out;
    }

    /** Inserts or replaces the row by its id; gives the row and its entry rows an id when missing. */
    public static synchronized void save(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        if (o.getLong("id") == 0) o.set("id", DB.genLongId(entity));
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection c) {
                c.stream().filter(r -> r.getLong("id") == 0).forEach(r -> r.set("id", DB.genLongId(entity)));
            }
        }
        List<DynamicObject> rows = ROWS.computeIfAbsent(entity, x -> new ArrayList<>());
        rows.removeIf(r -> same(r.getPkValue(), o.getPkValue()));
        rows.add(o.copy());
    }

    /** Removes main rows of a main entity type, or entry rows of an entry type from every row holding them. */
    public static synchronized int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (type instanceof MainEntityType) {
                n += ROWS.getOrDefault(type.getName(), new ArrayList<>()).removeIf(r -> same(r.getPkValue(), pk)) ? 1 : 0;
                continue;
            }
            for (List<DynamicObject> rows : ROWS.values()) {
                for (DynamicObject row : rows) {
                    for (Object v : row.values().values()) {
                        if (v instanceof DynamicObjectCollection c && c.getDynamicObjectType().getName().equalsIgnoreCase(type.getName())) {
                            n += c.removeIf(r -> same(r.getPkValue(), pk)) ? 1 : 0;
                        }
                    }
                }
            }
        }
        return n;
    }

    private static boolean same(Object a, Object b) { return String.valueOf(a).equals(String.valueOf(b)); }

    /** A referenced row stands for its id. */
    public static Object plain(Object v) { return v instanceof DynamicObject d ? d.getPkValue() : v; }

    /** Numbers and dates compare as epoch millis, anything else by its text. */
    public static int compare(Object a, Object b) {
        Double x = millis(a), y = millis(b);
        return x != null && y != null ? Double.compare(x, y) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Double millis(Object v) {
        return v instanceof Number n ? Double.valueOf(n.doubleValue()) : v instanceof Date d ? Double.valueOf(d.getTime()) : null;
    }
}
