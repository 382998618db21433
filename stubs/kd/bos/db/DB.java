// Stand-in for the host platform's database helper: unique long ids from a counter.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId(String table) { return NEXT.incrementAndGet(); }
}
