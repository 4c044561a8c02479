/*
 * Runs as a background thread that, once a minute, rereads the classpath file
 * ace4j-public.properties and temporarily overrides the log4j root logger level. The constructor
 * records the level in force as the fallback; run applies the configured level until its expiry in
 * epoch seconds passes, then keeps resetting to the fallback.
 */
package com.aliyun.ace4j.log;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * periodically check the rootLogger level from config file and change the rootLogger level
 */
public class LogconfigWatcher extends Thread {
    /**
     * Static, so each new watcher overwrites the fallback level shared by all instances.
     */
    private static String INIT_LEVEL;
    private static String LEVEL_CONF = "ace4j.rootLogger.level.conf";
    private static String SEPARATOR = ",";
    private static String LOG_CONF_FILE = "/ace4j-public.properties";
    private static Long CYCLE = 60000L;

    public LogconfigWatcher() {
        try {
            INIT_LEVEL = LogManager.getRootLogger().getLevel().toString();
        } catch (Exception e) {
            System.out.println("error when read level conf " + e.getMessage());
        }
    }

    @Override
    public void run() {
        // Every exception, including an interrupt during sleep, is caught below, so the loop never
        // ends on its own.
        while (true){
            try{
                // check once every minute
                Thread.sleep(CYCLE);
                // current time in seconds
                Integer currSeconds = (int)(new Date().getTime() / 1000);
                Properties prop = new Properties();
                URL url = Ace4jLogHelper.class.getResource(LOG_CONF_FILE);
                if (url == null ) {
                    continue;
                }
                // Only a resource that resolves to an existing file on disk is read; otherwise
                // this cycle is skipped.
                File confFile = new File(url.toURI().getSchemeSpecificPart());
                if (!confFile.exists()) {
                    continue;
                }
                FileInputStream in = new FileInputStream(confFile);
                try {
                    prop.load(in);
                    String levelConf = prop.getProperty(LEVEL_CONF);
                    String level = parseConf(levelConf, SEPARATOR, 1);
                    String expire = parseConf(levelConf, SEPARATOR, 2);

                    // Example: with value "INFO, 1000" and fallback WARN, at 900 seconds the root
                    // becomes INFO; from 1001 on it is set back to WARN each cycle. A non-numeric
                    // expiry throws and leaves the level unchanged.
                    if(level != null && !level.equals(INIT_LEVEL)){
                        Level rootLevel = Level.toLevel(INIT_LEVEL);
                        // the expire time is set and not yet passed
                        if(expire != null && Integer.parseInt(expire) >= currSeconds) {
                            // set to DEBUG if level is not recognized
                            rootLevel = Level.toLevel(level, Level.DEBUG);
                            System.out.println("change root logger level to:" + rootLevel.toString());
                        }
                        // set rootLogger level
                        LogManager.getRootLogger().setLevel(rootLevel);
                    }
                } finally {
                    in.close();
                }
            } catch( Exception e) {
                System.out.println("error when change log level:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the i-th token counting from 1, trimmed, or null for blank input or too few tokens;
     * empty fields are skipped, so ",500" yields "500" for i = 1.
     */
    private String parseConf(String levelConf, String separator, int i) {
        String conf = null;
        if(levelConf != null && !levelConf.trim().equals("")){
            StringTokenizer st = new StringTokenizer(levelConf, separator);
            int offset= 0;
            while(offset < i) {
                if (!st.hasMoreTokens()) {
                    return null;
                }
                conf = st.nextToken().trim();
                offset++;
            }
        }
        return conf;
    }
}
