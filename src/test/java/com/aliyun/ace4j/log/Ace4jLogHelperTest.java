/*
 * Tests Ace4jLogHelper, which redirects System.out and System.err to Ace4jAppLog.log, and its
 * watcher, which reads ace4j-public.properties and sets the log4j root logger level. A single
 * watcher, started in startWatcher, reads the conf file beside the test classes, and every watcher
 * test rewrites that shared file and polls with await until the root level changes. Tests that
 * need fresh static state load the helper through isolatedLoader instead.
 */
package com.aliyun.ace4j.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class Ace4jLogHelperTest {
    private static final File LOG = new File("Ace4jAppLog.log");
    private static File conf;

    @BeforeClass
    public static void startWatcher() throws Exception {
        conf = new File(new File(Ace4jLogHelperTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()), "ace4j-public.properties");
        // The private static CYCLE is set to 100 before the watcher starts, so its checks fit
        // inside await's polling window.
        Field cycle = LogconfigWatcher.class.getDeclaredField("CYCLE");
        cycle.setAccessible(true);
        cycle.set(null, 100L);
        // INFO is the baseline that watcherSetsRootLevelUntilExpiry expects the level to fall back
        // to once the conf entry expires.
        LogManager.getRootLogger().setLevel(Level.INFO);
        Ace4jLogHelper.watchLogconfigChange();
    }

    @Test
    public void redirectSendsOutAndErrToAppLog() throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream replaced = new ByteArrayOutputStream();
        String marker = "redirect-" + System.nanoTime();
        try {
            System.setOut(new PrintStream(replaced));
            System.setErr(new PrintStream(replaced));
            Ace4jLogHelper.systemOutRedirectToFile();
            System.out.println(marker + "-out");
            System.err.println(marker + "-err");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = new String(Files.readAllBytes(LOG.toPath()));
        assertTrue(log.contains(marker + "-out\n") && log.contains(marker + "-err\n"));
        assertEquals(0, replaced.size());
    }

    @Test
    public void watcherSetsRootLevelUntilExpiry() throws Exception {
        // The value is a level and an expiry in epoch seconds. At 1000 s now, the expiry is 1002,
        // so WARN must appear and then give way to INFO within await's limit.
        writeConf(conf, "WARN, " + (System.currentTimeMillis() / 1000 + 2));
        awaitLevel(Level.WARN);
        awaitLevel(Level.INFO);
    }

    @Test
    public void watcherErrorPaths() throws Exception {
        long future = System.currentTimeMillis() / 1000 + 60;
        // An unknown level name is expected to set the root level to DEBUG.
        writeConf(conf, "NOSUCH, " + future);
        awaitLevel(Level.DEBUG);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // An expiry that is not a number should print an error on System.out and leave DEBUG
            // in place.
            writeConf(conf, "WARN, soon");
            await(() -> printed.toString().contains("error when change log level:"));
        } finally {
            System.setOut(out);
        }
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());

        // With a blank value, the watcher should leave the level alone, so the hand-set ERROR must
        // last 500 ms, about five cycles.
        writeConf(conf, " ");
        LogManager.getRootLogger().setLevel(Level.ERROR);
        Thread.sleep(500);
        assertEquals(Level.ERROR, LogManager.getRootLogger().getLevel());
    }

    @Test
    public void watcherReadsConfUnderEscapedClassPath() throws Exception {
        // The space in the directory name is escaped in its URL, so this checks that the watcher
        // still finds the file.
        File dir = Files.createTempDirectory("ace4j conf").toFile();
        writeConf(new File(dir, "ace4j-public.properties"), "WARN, " + (System.currentTimeMillis() / 1000 + 60));
        // The temp directory comes before the class path, so its conf file is found first.
        ClassLoader loader = isolatedLoader(dir);
        Class<?> watcher = Class.forName(LogconfigWatcher.class.getName(), true, loader);
        Field cycle = watcher.getDeclaredField("CYCLE");
        cycle.setAccessible(true);
        cycle.set(null, 100L);
        Object root = Class.forName(LogManager.class.getName(), true, loader).getMethod("getRootLogger").invoke(null);
        Method getLevel = root.getClass().getMethod("getLevel");
        Class.forName(Ace4jLogHelper.class.getName(), true, loader).getMethod("watchLogconfigChange").invoke(null);
        try {
            await(() -> "WARN".equals(String.valueOf(getLevel.invoke(root))));
        } finally {
            cycle.set(null, Long.MAX_VALUE);
        }
    }

    @Test
    public void productionPropertyStartsBothJobs() throws Exception {
        ClassLoader loader = isolatedLoader();
        PrintStream out = System.out, err = System.err;
        String marker = "production-" + System.nanoTime();
        System.setProperty("production", "true");
        try {
            Class.forName(Ace4jLogHelper.class.getName(), true, loader);
            System.out.println(marker);
        } finally {
            System.clearProperty("production");
            // Loading the helper replaced both streams, so they are put back.
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(new String(Files.readAllBytes(LOG.toPath())).contains(marker + "\n"));
        // Passes only for a daemon LogconfigWatcher thread whose class came from this test's own
        // loader.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isDaemon()
                && t.getClass().getClassLoader() == loader
                && t.getClass().getSimpleName().equals("LogconfigWatcher")));
    }

    private static ClassLoader isolatedLoader(File... first) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File dir : first) {
            urls.add(dir.toURI().toURL());
        }
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Paths.get(path).toUri().toURL());
        }
        // With the platform loader as parent, the helper and log4j load again from these URLs,
        // with their own static state.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    private static void writeConf(File file, String value) throws Exception {
        Files.write(file.toPath(), ("ace4j.rootLogger.level.conf=" + value + "\n").getBytes());
    }

    private static void awaitLevel(Level level) throws Exception {
        await(() -> level.equals(LogManager.getRootLogger().getLevel()));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more so that a
        // condition that never held fails.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
