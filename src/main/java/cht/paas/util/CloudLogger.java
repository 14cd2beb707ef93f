/*
 * Configures a single shared log4j logger that writes to a daily-rolling file under
 * /home/tomcat/userlogs/<project>, plus optional console and syslog outputs. The project name
 * comes from TomcatPath, which reads it off the web application's class-path location. getLogger
 * builds the singleton once; its constructor runs init, which finds or creates each named appender
 * on the logger, then sets the level to ALL. The logger and appenders are static, so they are
 * shared by everything that calls getLogger. The level methods forward to log4j and print to
 * stdout only when no log4j logger exists and console output was chosen.
 */
package cht.paas.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.NullEnumeration;
import org.apache.log4j.net.SyslogAppender;

public class CloudLogger {

    /**
     * Static, so this logger and the three appenders below are held once for the whole class
     * loader rather than per instance.
     */
    private static Logger m_logger = null;
    private static FileAppender m_appenderFile = null;
    private static ConsoleAppender m_appenderConsole = null;
    private static SyslogAppender m_appenderSyslog = null;

    /**
     * Appenders are looked up on the logger by these names, so a second init call reuses existing
     * appenders instead of adding duplicates.
     */
    private static String LOGGER_NAME = CloudLogger.class.getName();
    private static String APPENDER_NAME_FILE = "cht.paas.util.F95";
    private static String APPENDER_NAME_CONSOLE = "cht.paas.util.C95";
    private static String APPENDER_NAME_SYSLOG = "cht.paas.util.S95";

    /**
     * Records the console choice from the last init call; the log methods read it only when
     * m_logger is null.
     */
    private static boolean m_bConsole = false;
    /**
     * Kept in step with the log4j level by setLevel; _console compares against it by enum
     * declaration order.
     */
    private LogLevel m_nLevel = LogLevel.ALL;   // The level from this log default

    private String m_strProjectName = null;
    private String m_strLogFile = null;
    private String m_strDatePattern = null;

    // For Singleton
    private static volatile CloudLogger instance = null;

    private static TomcatPath tomcatPath = null;

    /**
     * Prints the message with a time prefix when nLevel is at or above m_nLevel. For example, with
     * m_nLevel INFO, WARN (later in LogLevel) prints and DEBUG (earlier) is dropped.
     */
    private void _console(LogLevel nLevel, String strMsg) {

        if (nLevel.compareTo(m_nLevel) >= 0) {

            SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss.SSS] ");
            Date dNow = new Date();

            String strLevel = null;
            if (nLevel == LogLevel.TRACE)
                strLevel = "TRACE - ";
            else if (nLevel == LogLevel.DEBUG)
                strLevel = "DEBUG - ";
            else if (nLevel == LogLevel.INFO)
                strLevel = "INFO  - ";
            else if (nLevel == LogLevel.WARN)
                strLevel = "WARN  - ";
            else if (nLevel == LogLevel.ERROR)
                strLevel = "ERROR - ";
            else if (nLevel == LogLevel.FATAL)
                strLevel = "FATAL - ";

            System.out.println(sdf.format(dNow) + strLevel + strMsg);
        }
    }

    /**
     * Dumps every logger in the log4j repository, with its level and its appenders, through
     * LogLog. It turns on LogLog internal debugging first so that these lines are actually
     * emitted.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void traceLog4j() {

        LogLog.setInternalDebugging(true);
        Logger.getRootLogger(); // Initial logging system

        LogLog.debug("+------------------------------");
        LogLog.debug("| Beginning Trace Logger:");

        int nLogger = 0;
        // Appenders are numbered per logger, and null entries are reported but not counted.
        Enumeration loggers = LogManager.getLoggerRepository().getCurrentLoggers();
        if (loggers != null) {
            while (loggers.hasMoreElements()) {

                Logger myLogger = (Logger) loggers.nextElement();
                nLogger++;
                LogLog.debug("| [" + nLogger + "] Logger is "
                        + myLogger.getName()
                        + " (Level " + myLogger.getLevel() + ")");

                Enumeration myAppenders = myLogger.getAllAppenders();
                if (myAppenders == null)
                    LogLog.debug("| \t empty appenders");
                else if (myAppenders instanceof NullEnumeration)
                    LogLog.debug("| \t null enumeration appenders");
                else {
                    int nAppender = 0;
                    while (myAppenders.hasMoreElements()) {

                        Appender appender = (Appender) myAppenders.nextElement();
                        if (appender == null)
                            LogLog.debug("| \t appender is null");
                        else {

                            nAppender++;

                            if (appender instanceof FileAppender) {
                                FileAppender fileAppender = (FileAppender) appender;
                                LogLog.debug("| \t appender #"
                                        + nAppender + " "
                                        + appender.getName()
                                        + " is FileAppender: "
                                        + fileAppender.getFile());
                            } else {
                                LogLog.debug("| \t appender #"
                                        + nAppender + " "
                                        + appender.getName()
                                        + " is "
                                        + appender.getClass().getName());
                            }
                        }
                    }
                }
            }
        }

        LogLog.debug("| End Trace Logger");
        LogLog.debug("+------------------------------");
    }

    /**
     * Each of the three appenders is fetched by name first and created only if missing. A creation
     * failure is logged and skipped, so the logger may end up with fewer outputs. The console and
     * syslog appenders are also removed when their option is off. The order matters: the file step
     * sets m_strProjectName, and the syslog layout reuses it.
     */
    private void init(boolean bConsole, String strSyslogHost, String strSyslogFacility) {

        // Additivity is switched off so that events go only to the appenders attached here and are
        // not repeated by root or parent appenders.
        if (m_logger == null) {
            m_logger = Logger.getLogger(LOGGER_NAME);
            // Don't pass events on to the appenders of parent loggers
            m_logger.setAdditivity(false);
            LogLog.debug("Created new " + LOGGER_NAME + " Logger");
        } else {
            LogLog.debug("Found " + LOGGER_NAME + " Logger");
        }

        // init appenderFile
        m_appenderFile = (DailyRollingFileAppender) m_logger.getAppender(APPENDER_NAME_FILE);
        // The cast on the line above throws if a different appender type was registered under the
        // file name.
        if (m_appenderFile == null) {
            try {
                // find project name for log file
                tomcatPath = new TomcatPath();
                m_strProjectName = tomcatPath.getProjectName();

                // This is a URL path. The next steps drop its first character and last 17
                // characters, switch '/' to the platform separator and turn %20 back into spaces.
                // The result is only logged indirectly; the file path below is fixed.
                String logPath = tomcatPath.getClassPath();

                // get log directory absolute path
                logPath = logPath.substring(1, logPath.length() - 17);
                logPath = logPath.replace("/", File.separator);       // to platform separator

                logPath = logPath.replace("%20", " "); //for path has space bar
                LogLog.debug("ProjectName=" + m_strProjectName);

                // mkdir creates only the last directory; if /home/tomcat/userlogs is missing,
                // activateOptions creates the missing folders when it opens the file.
                File appDir = new File("/home/tomcat/userlogs/" + m_strProjectName);
                // Only the last directory level is created here, and the return value of mkdir is
                // not checked.
                if (!appDir.exists())   // Does directory not exist?
                    appDir.mkdir();     // Create directory

                // add new appender
                PatternLayout layout = new PatternLayout("[%d{yyyy/MM/dd HH:mm:ss.SSS}] %-5p - %m%n");

                // get today date
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String todayDateFormat = dateFormat.format(new Date());

                // The name gets the start date, e.g. sys.log-yyyyMMdd. At each day change,
                // DailyRollingFileAppender renames it with a further '.'yyyyMMdd suffix from
                // strPattern.
                String strFile = File.separator + "home"
                        + File.separator + "tomcat"
                        + File.separator + "userlogs"
                        + File.separator + m_strProjectName
                        + File.separator + "sys.log" + "-" + todayDateFormat;
                String strPattern = "'.'yyyyMMdd";

                m_appenderFile = new DailyRollingFileAppender(
                        layout,
                        strFile,
                        strPattern
                );
                m_appenderFile.setName(APPENDER_NAME_FILE);

                m_appenderFile.setEncoding("UTF-8");

                // activateOptions opens the file. It must run before addAppender so the appender
                // is ready when the first event arrives.
                m_appenderFile.activateOptions();
                m_logger.addAppender(m_appenderFile);
                LogLog.debug("Created new " + APPENDER_NAME_FILE + " appender");

            } catch (Exception e) {
                LogLog.error("Failed to create new " + APPENDER_NAME_FILE + " appender: " + e.toString());
            }
        } else {
            LogLog.debug("Found " + APPENDER_NAME_FILE + " appender");
        }

        // Stays null when file appender creation failed, leaving getLogFilePath returning null.
        if (m_appenderFile != null) {
            m_strLogFile = m_appenderFile.getFile();
            m_strDatePattern = ((DailyRollingFileAppender) m_appenderFile).getDatePattern();
        }

        // init appenderConsole
        m_appenderConsole = (ConsoleAppender) m_logger.getAppender(APPENDER_NAME_CONSOLE);
        // With bConsole false, an existing console appender is detached so output stops even if an
        // earlier call added it.
        if (bConsole) {
            if (m_appenderConsole == null) {
                try {
                    // Add new appender
                    PatternLayout layout = new PatternLayout("[%d{yyyy/MM/dd HH:mm:ss.SSS}] [%d{HH:mm:ss.SSS}] %-5p - %m%n");
                    m_appenderConsole = new ConsoleAppender(layout);
                    m_appenderConsole.setName(APPENDER_NAME_CONSOLE);

                    m_appenderConsole.setEncoding("BIG5");

                    m_appenderConsole.activateOptions();
                    m_logger.addAppender(m_appenderConsole);
                    LogLog.debug("Created new " + APPENDER_NAME_CONSOLE + " appender");
                } catch (Exception e) {
                    LogLog.error("Failed to create new " + APPENDER_NAME_CONSOLE + " appender: " + e.toString());
                }
            } else {
                LogLog.debug("Found " + APPENDER_NAME_CONSOLE + " appender");
            }
        } else {
            if (m_appenderConsole != null) {
                m_logger.removeAppender(m_appenderConsole);
                m_appenderConsole = null;
                LogLog.debug("Found and Remove " + APPENDER_NAME_CONSOLE + " appender");
            } else {
                LogLog.debug("No " + APPENDER_NAME_CONSOLE + " appender");
            }
        }

        // init appenderSyslog
        m_appenderSyslog = (SyslogAppender) m_logger.getAppender(APPENDER_NAME_SYSLOG);
        // An empty or null host turns syslog off and removes any syslog appender already attached.
        if (strSyslogHost != null && strSyslogHost.length() > 0) {
            if (m_appenderSyslog == null) {

                try {
                    // Add new appender
                    PatternLayout layout = new PatternLayout(m_strProjectName + "[] %-5p - %m%n");
                    int nFacility = SyslogAppender.getFacility(strSyslogFacility);
                    m_appenderSyslog = new SyslogAppender(layout, strSyslogHost, nFacility);
                    m_appenderSyslog.setName(APPENDER_NAME_SYSLOG);
                    m_appenderSyslog.setHeader(false);  // don't add the syslog timestamp and hostname header
                    m_appenderSyslog.activateOptions();
                    m_logger.addAppender(m_appenderSyslog);
                    LogLog.debug("Created new " + APPENDER_NAME_SYSLOG + " appender");

                } catch (Exception e) {
                    LogLog.error("Failed to create new " + APPENDER_NAME_SYSLOG + " appender: " + e.toString());
                }

            } else {
                LogLog.debug("Found " + APPENDER_NAME_SYSLOG + " appender");
            }
        } else {
            if (m_appenderSyslog != null) {
                m_logger.removeAppender(m_appenderSyslog);
                m_appenderSyslog = null;
                LogLog.debug("Found and Remove " + APPENDER_NAME_SYSLOG + " appender");
            } else {
                LogLog.debug("No " + APPENDER_NAME_SYSLOG + " appender");
            }
        }

        // The level is always reset to ALL here, so any level set before a repeated init is lost.
        setLevel(LogLevel.ALL);
        m_bConsole = bConsole;
    }

    private CloudLogger() {
        // Always starts with the console off and syslog on, sending to this host with facility
        // LOCAL1.
        init(false, "collector.example", "LOCAL1");
    }

    // Get singleton
    public static CloudLogger getLogger() {

        // Double-checked locking; instance is volatile, so no thread sees a half-built CloudLogger.
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building a CloudLogger.
            synchronized (CloudLogger.class) {
                if (instance == null)
                    instance = new CloudLogger();
            }
        }

        return instance;
    }

    /**
     * Only the instance field changes when no log4j logger exists. ALL, or any value not listed,
     * maps to Level.ALL, so every event passes.
     */
    public void setLevel(LogLevel nLevel) {

        m_nLevel = nLevel;

        if (m_logger != null) {

            Level log4jLevel = Level.ALL;
            if (nLevel == LogLevel.TRACE)
                log4jLevel = Level.TRACE;
            else if (nLevel == LogLevel.DEBUG)
                log4jLevel = Level.DEBUG;
            else if (nLevel == LogLevel.INFO)
                log4jLevel = Level.INFO;
            else if (nLevel == LogLevel.WARN)
                log4jLevel = Level.WARN;
            else if (nLevel == LogLevel.ERROR)
                log4jLevel = Level.ERROR;
            else if (nLevel == LogLevel.FATAL)
                log4jLevel = Level.FATAL;
            else if (nLevel == LogLevel.OFF)
                log4jLevel = Level.OFF;

            m_logger.setLevel(log4jLevel);
        }
    }

    public LogLevel getLevel() {
        return m_nLevel;
    }

    public String getLogFilePath() {
        return m_strLogFile;
    }

    /**
     * This and the five methods below share one pattern: log4j filters by the level from setLevel.
     * The stdout fallback is used only when m_logger is null and the console was chosen in init.
     */
    public void fatal(String strMsg) {
        if (m_logger != null) {
            m_logger.fatal(strMsg);
        } else {
            if (m_bConsole)
                _console(LogLevel.FATAL, strMsg);
        }
    }

    public void error(String strMsg) {
        if (m_logger != null) {
            m_logger.error(strMsg);
        } else {
            if (m_bConsole)
                _console(LogLevel.ERROR, strMsg);
        }
    }

    public void warn(String strMsg) {
        if (m_logger != null) {
            m_logger.warn(strMsg);
        } else {
            if (m_bConsole)
                _console(LogLevel.WARN, strMsg);
        }
    }

    public void info(String strMsg) {
        if (m_logger != null) {
            m_logger.info(strMsg);
        } else {
            if (m_bConsole)
                _console(LogLevel.INFO, strMsg);
        }
    }

    public void debug(String strMsg) {
        if (m_logger != null) {
            m_logger.debug(strMsg);
        } else {
            if (m_bConsole)
                _console(LogLevel.DEBUG, strMsg);
        }
    }

    public void trace(String strMsg) {
        if (m_logger != null) {
            m_logger.trace(strMsg);
        } else {
            if (m_bConsole)
                _console(LogLevel.TRACE, strMsg);
        }
    }
}
