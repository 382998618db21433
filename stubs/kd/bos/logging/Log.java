// Stand-in for the host platform's logger: hands every call on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger l;

    Log(Logger l) { this.l = l; }

    public void info(String msg) { l.info(msg); }
    public void info(String format, Object... args) { l.info(format, args); }
    public void warn(String format, Object... args) { l.warn(format, args); }
    public void error(String msg) { l.error(msg); }
    public void error(String format, Object... args) { l.error(format, args); }
    public void error(String msg, Throwable t) { l.error(msg, t); }
}
