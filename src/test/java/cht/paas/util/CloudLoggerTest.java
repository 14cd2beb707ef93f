/*
 * Tests the logging library from inside an embedded Tomcat webapp. startWebapp copies the compiled
 * classes into the webapp, starts Tomcat and opens the UDP collector socket. Each test reaches the
 * webapp-side static methods through inWebapp, which loads this class through the webapp class
 * loader and calls those methods reflectively. Every message gets a nanoTime suffix, so
 * assertLogged can pick out one test's lines from the dated log file and from the datagrams on the
 * shared socket. setLevel changes the single shared logger, so the level test restores ALL
 * afterwards.
 */
package cht.paas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SyslogAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the library as a webapp does: the compiled classes, this one among them, are copied into
 * target/tomcat-test/webapps/logtest/WEB-INF/classes of an embedded Tomcat, and the static methods
 * below marked "in the webapp" run through that webapp's class loader. The test listens as the syslog
 * collector on UDP 127.0.0.1:514, where collector.example points through the hosts file in the pom.
 */
public class CloudLoggerTest {

    private static final String APP = "logtest";
    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    private static final int[] SEVERITY = {7, 7, 6, 4, 3, 0};   // syslog severity of each level

    private static Tomcat tomcat;
    /**
     * The class loader of the logtest context. It is only available once Tomcat has started.
     */
    private static ClassLoader webapp;
    /**
     * One socket serves the whole class, so datagrams a test leaves unread stay queued for the
     * next test; assertLogged skips them by matching the message suffix.
     */
    private static DatagramSocket collector;

    @BeforeClass
    public static void startWebapp() throws Exception {
        Path base = Paths.get("target/tomcat-test").toAbsolutePath();
        Path classes = base.resolve("webapps/" + APP + "/WEB-INF/classes");
        for (String dir : new String[] {"target/classes", "target/test-classes"}) {
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                // Files.walk yields each directory before its contents, so the target directory
                // exists by the time a file in it is copied.
                for (Path from : (Iterable<Path>) files::iterator) {
                    // Relativizing against the source root and resolving under classes mirrors the
                    // package tree, for example target/classes/cht/paas/util into
                    // WEB-INF/classes/cht/paas/util.
                    Path to = classes.resolve(Paths.get(dir).relativize(from).toString());
                    if (Files.isDirectory(from)) Files.createDirectories(to);
                    else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        Context context = tomcat.addContext("/" + APP, APP);
        tomcat.start();
        webapp = context.getLoader().getClassLoader();
        collector = new DatagramSocket(514, InetAddress.getByName("127.0.0.1"));
        // The 500 ms timeout is what ends the drain loop in assertLogged.
        collector.setSoTimeout(500);
    }

    @AfterClass
    public static void stopWebapp() throws Exception {
        collector.close();
        tomcat.stop();
        tomcat.destroy();
    }

    // in the webapp
    public static Object getLogger() {
        return CloudLogger.getLogger();
    }

    // in the webapp
    public static String setLevel(String level) {
        CloudLogger.getLogger().setLevel(LogLevel.valueOf(level));
        return CloudLogger.getLogger().getLevel().name();
    }

    // in the webapp
    public static void logAll(String msg) {
        CloudLogger logger = CloudLogger.getLogger();
        logger.trace(msg);
        logger.debug(msg);
        logger.info(msg);
        logger.warn(msg);
        logger.error(msg);
        logger.fatal(msg);
    }

    // in the webapp
    public static String logFilePath() {
        return CloudLogger.getLogger().getLogFilePath();
    }

    // in the webapp
    public static String[] tomcatPath() {
        TomcatPath path = new TomcatPath();
        return new String[] {path.getProjectName(), path.getClassPath()};
    }

    private static Object inWebapp(String method, String... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        // The webapp loader is set as context class loader only for the call, and the finally
        // block puts the previous one back even when the call throws.
        thread.setContextClassLoader(webapp);
        try {
            // Loading by name through the webapp loader means the CloudLogger the method calls is
            // the one that loader supplies.
            Class<?> self = webapp.loadClass(CloudLoggerTest.class.getName());
            // Every webapp-side method takes only Strings, so the parameter types are args.length
            // copies of String.class, an empty array for getLogger.
            Class<?>[] types = Collections.nCopies(args.length, String.class).toArray(new Class<?>[0]);
            // The receiver is null because the methods are static; the Object[] cast spreads args
            // into separate arguments.
            return self.getMethod(method, types).invoke(null, (Object[]) args);
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    private static Path logFile() {
        // The name ends in today's date as yyyyMMdd, so the expected file changes at midnight.
        return Paths.get("/home/tomcat/userlogs/" + APP + "/sys.log-" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /** msg must stand in the file and at the collector once for each level from LEVELS[from] up, and no more. */
    private static void assertLogged(String msg, int from) throws Exception {
        List<String> fileWanted = new ArrayList<>(), syslogWanted = new ArrayList<>();
        for (int i = from; i < LEVELS.length; i++) {
            // The %-5s pads the level to five characters, giving for example "WARN  - msg" and
            // "INFO  - msg".
            String line = String.format("%-5s - %s", LEVELS[i], msg);
            fileWanted.add(line);
            // 136 is facility local1 (17) times 8, as syslog priorities are computed, plus the
            // severity: WARN gives "<140>logtest[] WARN  - msg".
            syslogWanted.add("<" + (136 + SEVERITY[i]) + ">" + APP + "[] " + line);
        }
        List<String> file = new ArrayList<>(), syslog = new ArrayList<>();
        for (String line : Files.readAllLines(logFile(), StandardCharsets.UTF_8))
            if (line.endsWith(msg))
                file.add(line.replaceFirst("^\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] ", ""));
        // A datagram longer than 2048 bytes is truncated, and its text then no longer ends with
        // msg.
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                collector.receive(packet);
                // trim drops the trailing newline or spaces a datagram may carry before the suffix
                // test.
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                if (text.endsWith(msg)) syslog.add(text);
            }
        } catch (SocketTimeoutException drained) {
            // no more datagrams
        }
        // List equality checks order and count, so each level must appear once, in level order.
        assertEquals(fileWanted, file);
        assertEquals(syslogWanted, syslog);
    }

    @Test
    public void getLoggerIsOneInstanceWithFileAndSyslogAppenders() throws Exception {
        assertSame(inWebapp("getLogger"), inWebapp("getLogger"));
        // This reads the log4j logger named after CloudLogger as the test's own class loader sees
        // it.
        Logger logger = Logger.getLogger(CloudLogger.class.getName());
        assertEquals(Level.ALL, logger.getLevel());
        assertEquals(logFile().toString(), ((FileAppender) logger.getAppender("cht.paas.util.F95")).getFile());
        SyslogAppender syslog = (SyslogAppender) logger.getAppender("cht.paas.util.S95");
        assertEquals("collector.example", syslog.getSyslogHost());
        assertEquals("local1", syslog.getFacility());
    }

    @Test
    public void eachLevelReachesTheFileAndTheCollector() throws Exception {
        String msg = "each level " + System.nanoTime();
        inWebapp("logAll", msg);
        // from 0 expects all six levels.
        assertLogged(msg, 0);
    }

    @Test
    public void setLevelDropsWhatIsBelowIt() throws Exception {
        try {
            assertEquals("WARN", inWebapp("setLevel", "WARN"));
            String msg = "from warn " + System.nanoTime();
            inWebapp("logAll", msg);
            // from 3 expects only WARN, ERROR and FATAL.
            assertLogged(msg, 3);

            assertEquals("OFF", inWebapp("setLevel", "OFF"));
            msg = "when off " + System.nanoTime();
            inWebapp("logAll", msg);
            // from LEVELS.length leaves both expected lists empty, so nothing at any level may be
            // written or sent.
            assertLogged(msg, LEVELS.length);
        } finally {
            // The finally block restores ALL so later tests still see every level.
            inWebapp("setLevel", "ALL");
        }
    }

    @Test
    public void logFilePathIsTodaysFileOfTheWebapp() throws Exception {
        assertEquals(logFile().toString(), inWebapp("logFilePath"));
    }

    @Test
    public void tomcatPathNamesTheWebappFromItsClassLoaderRoot() throws Exception {
        String[] path = (String[]) inWebapp("tomcatPath");
        assertEquals(APP, path[0]);
        // path[1] is the failure message, so a mismatch shows the real class path.
        assertTrue(path[1], path[1].endsWith("/webapps/" + APP + "/WEB-INF/classes/"));
    }

    @Test
    public void projectNameIsBetweenWebappsAndWebInfElseTheTextNull() {
        assertEquals("shop", at("/opt/tomcat/webapps/shop/WEB-INF/classes/").getProjectName());
        // A path without webapps/…/WEB-INF yields the four-letter text "null", not a null
        // reference.
        assertEquals("null", at("/opt/shop/classes/").getProjectName());
    }

    private static TomcatPath at(String classPath) {
        // The anonymous subclass fixes getClassPath, so getProjectName parses the given path
        // instead of the real class location.
        return new TomcatPath() {
            @Override
            public String getClassPath() {
                return classPath;
            }
        };
    }
}
