import java.io.PrintStream;

import org.apache.log4j.LogManager;

/**
 * An application started with -Dproduction=true: loading Ace4jLogHelper redirects its output to
 * Ace4jAppLog.log and starts the watcher of ace4j-public.properties.
 */
public class ProductionExample {

    /**
     * Prints one line on each stream, then reports the root level around the watcher's first check.
     */
    public static void main(String[] args) throws Exception {
        PrintStream console = System.out;
        console.println("root logger level before: " + LogManager.getRootLogger().getLevel());
        Class.forName("com.aliyun.ace4j.log.Ace4jLogHelper");
        System.out.println("a line on System.out");
        System.err.println("a line on System.err");
        console.println("waiting for the watcher's first check (a minute)...");
        Thread.sleep(65000);
        console.println("root logger level after: " + LogManager.getRootLogger().getLevel());
    }
}
