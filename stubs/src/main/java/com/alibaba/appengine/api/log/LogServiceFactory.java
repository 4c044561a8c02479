// Stand-in for the hosting platform's log service, which no registry serves: see README.
package com.alibaba.appengine.api.log;

/**
 * Hands out the application log of a category.
 */
public class LogServiceFactory {

    /**
     * Returns the log of the given category, kept in the file "category.log" in the working
     * directory. The two further arguments are ignored by this stand-in; callers pass null.
     */
    public static LogService getLogService(String category, String unused1, String unused2) {
        return new LogService(category + ".log");
    }
}
