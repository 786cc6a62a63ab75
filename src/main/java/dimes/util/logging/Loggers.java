package dimes.util.logging;

import dimes.util.FileHandlerBean;
import dimes.util.properties.PropertiesBean;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides a set of Loggers for different purposes.
 */
public class Loggers {
    private static  MyXMLFormatter xmlFormatter = new MyXMLFormatter();
    private static NakedFormatter nakedFormatter = new NakedFormatter();
    
    private static Logger asInfoLogger = null;
    private static  RotatingAnnouncingFileHandler logHandler ;
    private static  RotatingAnnouncingFileHandler resultHandler ;
    private static FileHandlerBean fileHandler = null;
    // The log manager holds named loggers weakly; these keep the configured ones alive.
    private static Logger agentLogger = null;
    private static Logger resultWriter = null;
             
    private static Logger userScriptsLogger = null;
    
    static {
        // fileHandler must exist before any init method, since they call getOutgoingSuffix. Any
        // exception skips the remaining steps; the getters initialise those loggers lazily later.
        try {
            fileHandler = new FileHandlerBean();
            initResultWriter();
            initLogger();
            initASInfoLogger();
            initUserScriptsLogger();
            
            // Any value other than "true", ignoring case, turns debug off.
            boolean debug = Boolean.valueOf(
            		PropertiesBean.getProperty("state.debug")).booleanValue();
            debugMode(debug);
            

            
        } catch (SecurityException e) {
            //Can't do anything about it.

            e.printStackTrace();
        } catch (IOException e) {
            //Can't do anything about it.

            e.printStackTrace();
        } catch (PropertiesBean.NoSuchPropertyException e) {
            //Can't do anything about it. A required property is missing.
            e.printStackTrace();
        }
    }

    /**
     * src only appears in the diagnostic message; the same agent logger as getLogger() is
     * returned.
     */
    public static Logger getLogger(Class src) {
        try {
            if (logHandler == null) {
                System.out.println("logger wasn't initialized when " + src + " asked for logger");
                initLogger();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return getSTDoutLogger();
        }
        return Loggers.getLogger();
    }

    
    private static void initASInfoLogger () {
        asInfoLogger = Logger.getLogger("dimes.ASInfo.logger");
        asInfoLogger.setLevel(Level.ALL);
    }
    
    private static void initUserScriptsLogger () {
        userScriptsLogger = Logger.getLogger("userScripts.logger");
        userScriptsLogger.setLevel(Level.ALL);
    }
    
    /**
     * This method returns Logger that can be used anywhere within the class
     * to print various information. Its level is set by debugMode.
     * @return the agent Logger, or a console Logger if it can't be initialized.
     */
    public static Logger getLogger() {
        String loggerName = null; 
        try {
            // The name is read first, so a missing property returns a console logger instead.
            loggerName = PropertiesBean.getProperty("init.names.logger");
            if (logHandler == null) {
                System.out.println("logger wasn't initialized");
                initLogger();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return getSTDoutLogger();
        }
        return Logger.getLogger(loggerName);
    }

    /**
     * This method returns Logger that can be used to write analysis results
     * to a dedicated file.
     * @return Logger, with log level FINEST.
     */
    public static Logger getResultWriter() {
        String resultWriterName = null; 
        try {
            resultWriterName = PropertiesBean.getProperty("init.names.resultWriter");
            if (resultHandler == null) {
                initResultWriter();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return getSTDoutLogger();
        }
        return Logger.getLogger(resultWriterName);
    }

    /**
     * Each call makes a new anonymous logger and console handler. Its parent is the root logger,
     * so root handlers still receive its records too.
     */
    public static Logger getSTDoutLogger() {
        
        Logger out = Logger.getAnonymousLogger();
        out.addHandler(new ConsoleHandler());
        return out;
    }
    
    public static Logger getASInfoLogger () {
        if (asInfoLogger == null) {
            initASInfoLogger();
        }
        return asInfoLogger;
    }
    
    public static Logger getUserScriptsLogger () {
        if (userScriptsLogger == null) {
            initUserScriptsLogger();
        }
        return userScriptsLogger;
    }

    /**
     * Each call adds one more handler to the named logger. Callers invoke it only while logHandler
     * is null, and closeLog removes it.
     */
    private static void initLogger() throws IOException, PropertiesBean.NoSuchPropertyException {
        String logDirName = PropertiesBean.getProperty("init.dirs.log_dir");
        String suffix = fileHandler.getOutgoingSuffix(logDirName);
        logHandler = new RotatingAnnouncingFileHandler(logDirName, suffix);
        logHandler.setFormatter(xmlFormatter);
        String loggerName = PropertiesBean.getProperty("init.names.logger");
        agentLogger = Logger.getLogger(loggerName);
        agentLogger.addHandler(logHandler);
    }
    
    public static void debugMode (boolean debug) {
        if(debug) {
            getLogger().setLevel(Level.ALL);
        } else {
            // FINE drops FINER and FINEST records.
            getLogger().setLevel(Level.FINE);
        }
    }

    private static void initResultWriter() throws IOException, PropertiesBean.NoSuchPropertyException {
        String resultsDirName = PropertiesBean.getProperty("init.dirs.results_dir");
        String suffix = fileHandler.getOutgoingSuffix(resultsDirName);
        resultHandler = new RotatingAnnouncingFileHandler(resultsDirName, suffix);
        resultHandler.setFormatter(nakedFormatter);
        String resultWriterName = PropertiesBean.getProperty("init.names.resultWriter");
        resultWriter = Logger.getLogger(resultWriterName);
        // Parent handlers are cut off, so results reach only the results file.
        resultWriter.setUseParentHandlers(false);
        resultWriter.addHandler(resultHandler);
        resultWriter.setLevel(Level.FINEST);
    }
    
    /**
     * Initializes results handler, if it has not been previously initialized
     * and puts the handler back in Logger.
     */
    public static void openResults() throws SecurityException, IOException, PropertiesBean.NoSuchPropertyException {
        if (resultHandler == null) {
            initResultWriter();
        }
    }
    
    /**
     * Flushes and closes the existing results handler. Detaches it from Logger.
     */
    public static void closeResults() throws IOException, PropertiesBean.NoSuchPropertyException {
        // Requires an open results handler; resultHandler must be non-null. Closing writes the
        // formatter tail before detaching.
        resultHandler.close();
        // resultHandler is still set here, so getResultWriter does not create a new one.
        getResultWriter().removeHandler(resultHandler);
        resultHandler = null;
    }
    
    public static void openLog() throws SecurityException, IOException, PropertiesBean.NoSuchPropertyException {
        if (logHandler == null) {
            initLogger();
        }
    }
    
    public static void closeLog() {
        // Requires an open log handler; logHandler must be non-null.
        logHandler.close();
        String loggerName;
        try {
            loggerName = PropertiesBean.getProperty("init.names.logger");
        } catch (PropertiesBean.NoSuchPropertyException e) {
            e.printStackTrace();
            // Used only when the logger name property is missing.
            loggerName = "dimes";
        }
        // Removal must happen before logHandler is nulled, or nothing would be detached.
        Logger.getLogger(loggerName).removeHandler(logHandler);
        logHandler = null;
    }

}
