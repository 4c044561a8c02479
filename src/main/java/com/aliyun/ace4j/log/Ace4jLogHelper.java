/*
 * Sets up ace4j logging once per JVM: when the system property production is exactly "true",
 * loading the class redirects standard output and error into a log service and starts a daemon
 * thread that adjusts the root logger level. Both setup methods are synchronized and flag-guarded,
 * so once a call succeeds, repeat calls do nothing.
 */
package com.aliyun.ace4j.log;

import com.alibaba.appengine.api.log.LogService;
import com.alibaba.appengine.api.log.LogServiceFactory;

/**
 * Helper Class for initiating all kinds of log facilities used by ace4j
 */
public class Ace4jLogHelper {
    protected static final String ACE4J_APP_CATEGORY = "Ace4jAppLog";
    /**
     * Set only after both streams are replaced; if setup throws, it stays false and a later call
     * tries again.
     */
    private static boolean isSystemOutReset = false;
    private static boolean isLogconfigWatch = false;
    static {
        String isProduction = System.getProperty("production");
        if ((isProduction != null) && ("true".equals(isProduction))) {
            // the application is running on production
            // redirect system.out
            systemOutRedirectToFile();
            // watch levelLog conf
            watchLogconfigChange();
        }
    }

    /**
     * start logconfigWatcher to check rootLogger level periodically
     */
    public static synchronized void watchLogconfigChange() {
        if (!isLogconfigWatch) {
            try {
                LogconfigWatcher watcher = new LogconfigWatcher();
                // Daemon, so the endless watch loop does not keep the JVM from exiting.
                watcher.setDaemon(true);
                watcher.start();
                isLogconfigWatch = true;
            } catch (Exception e) {
                System.out.println("error when watchLogconfigChange:" + e.getMessage());
            }
        }
    }

    /**
     * redirect the system.out to file
     */
    public static synchronized void systemOutRedirectToFile() {
        if (!isSystemOutReset) {
            try {
                LogService appender = LogServiceFactory.getLogService(
                        ACE4J_APP_CATEGORY, null, null);
                // Standard output and error share one appender, so both end up in the same log
                // category.
                System.setOut(new AcePrintStream(System.out, appender));
                System.setErr(new AcePrintStream(System.err, appender));
                isSystemOutReset = true;
            } catch (Exception e) {
                System.out.println("error when system.out redirect to file:" + e.getMessage());
            }
        }
    }
}
