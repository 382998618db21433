// Stand-in for the host platform's log factory: slf4j loggers.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> c) { return new Log(LoggerFactory.getLogger(c)); }
}
