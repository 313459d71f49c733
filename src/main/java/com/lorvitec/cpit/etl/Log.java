package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.etl.util.SysUtils;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This is the main object to be used to write ETL log messages. In BCO configuration, all the tags 
 * are redirected to logger interface. Otherwise, it works as a custom logger based on the customized tags (stored in LOG_XXXX constants)
 * with optional database logging.
 */
public class Log
{

    /**
     * Int ID of "INFO" messages (default log level is 1)
     */
    public static final int INFO_LOG_LEVEL = 1;
    /**
     * Higher verbose log level
     */
    public static final int VERBOSE_LOG_LEVEL = 5;
    /**
     * Highest debug log level
     */
    public static final int DEBUG_LOG_LEVEL = 10; 
    
    protected static final String ERR_SUFFIX = ".err";
    protected static final String OUT_SUFFIX = ".out";
    /**
     * enableLogFile writes "<name>.outerr" and enableAdditionalLogFile writes "<name>.out".
     */
    protected static final String OUTERR_SUFFIX = ".outerr";
    public static final String LOG_INFO 	= "INFO";
    public static final String LOG_REPORT 	= "REPORT";
    public static final String LOG_WARNING 	= "WARNING";
    /**
     * LOG_ERROR and LOG_FAILED are the same string, so alert() messages are routed and counted
     * exactly like err() messages in cust.
     */
    public static final String LOG_ERROR 	= "FAILED";
    public static final String LOG_FAILED	= "FAILED";
    public static final String LOG_OUTPUT	= "OUTPUT";
    public static final String LOG_STAT	= "STAT";
    public static final String LOG_AUDIT	= "AUDIT";
    
    protected static final String LAS_LOG_MSG = "Log limit reached. Check log file ";
    // Safety check
    private static final long MAX_FS_LOGGED_LINES = 3000000;
    
    /**
     * cust drops every message whose level is above this value, in both the BCO and the file
     * branch.
     */
    private static int debuglevel = INFO_LOG_LEVEL;   
    
    /**
     * Counts only lines written by the non-BCO branch of cust. It is never reset.
     */
    private static long loggedlines = 0;
    
    // Face to the database	
    private static DBConf dbif;
	
   	private static ILogger logger;
   	/**
   	 * Once enableBcoLog runs this stays true, and cust then bypasses stdout, the .out file, the
   	 * database and the counters.
   	 */
   	private static boolean isBCOLogger = false;

   	
   	private static boolean enabledLogFile = false;

    // Current run warnings
    private static int warning = 0;
    /**
     * warning and error are only incremented in the non-BCO branch, so hasLoggedWarning and
     * hasLoggedError stay false under a BCO logger.
     */
    private static int error = 0;

    /**
     * A null source id falls back to "0" in setSrcId.
     */
    private static String srcid = "0";
    private static String taskid = "0";
    /**
     * Null until enableAdditionalLogFile runs. While null, cust writes to stdout only.
     */
    private static FileWriter outlog;

    /**
     * Changes debug level
     * @param deb debug level (use VERBOSE_LOG_LEVEL, INFO_LOG_LEVEL, or constants defined here)
     */
    public static void setDebugLevel(int deb) 
    {
    	debuglevel = deb;    
    }
    
    /**
     * Get actual debug level
     * @return actual debug level
     */
    public static int getDebugLevel() 
    {
    	return debuglevel;    
    } 
    
    /**
     * Change source ID
     * @param newsrcid source ID
     */
    public static void setSrcId(String newsrcid) 
    {
    	if (newsrcid == null)
    		srcid = "0"; 
    	else
    		srcid = newsrcid;
    }
    
    /**
     * Redirects standard output and standard error to the given log file
     * @param fname file name
     * @throws FileNotFoundException 
     */
	protected static void enableLogFile(String fname) throws FileNotFoundException
    {  	
		if (StringTools.isEmpty(fname))
			fname = "etlrun";
		// stdout and stderr share one stream. Null or empty fname gives "etlrun.outerr", and "job"
		// gives "job.outerr". FileOutputStream truncates an existing file.
		PrintStream logStream = new PrintStream(new FileOutputStream(fname+OUTERR_SUFFIX));
		System.setOut(logStream);
		System.setErr(logStream);
		// dumpETLConfigurationOnLogFile prints nothing unless this flag is set.
		enabledLogFile = true;
    }

	/**
	 * Adds a new file log output stream (so all the outputs written in the other log file are duplicated there) 
	 * @param fname
	 * @throws Exception 
	 */
	protected static void enableAdditionalLogFile(String fname) throws Exception
	{
		if (StringTools.isEmpty(fname))
			fname = "etlrun";
		// "job" gives "job.out". FileWriter truncates an existing file.
		outlog = new FileWriter(fname+OUT_SUFFIX);
		System.out.println("Writing log file to: " + fname);
	}
	 
	/**
	 * Writes the ETL configuration to the log file, masking secured values
	 * @param etlp ETL properties
	 */
	protected static void dumpETLConfigurationOnLogFile(Properties etlp)
    {  	
		try
		{
			if (enabledLogFile && etlp != null)
			{
				System.out.println("#######ETL RUN CONFIGURATION#######");
				Enumeration<Object> i = etlp.keys();
				while(i.hasMoreElements())
				{
					// The cast assumes String keys. A non-String key throws ClassCastException,
					// which the outer catch reports, and the rest of the dump is skipped.
					String key = (String)i.nextElement();
					String value = etlp.getProperty(key);

					// A key ending in ".secured" prints as xxxxxx, and a key that has a ".secured"
					// twin is skipped. With "db.pwd" and "db.pwd.secured" only
					// "db.pwd.secured=xxxxxx" appears.
					if (key.endsWith(".secured")) {
						value = "xxxxxx";
					} else if (etlp.containsKey(key+".secured")) {
						continue;
					}
					System.out.println(key + "=" + value);
				}
				try
				{
					// getenv returns null when the variable is unset, so the line then reads
					// "jvm.heap.size=null".
					System.out.println("jvm.heap.size=" + System.getenv("ETL_HEAP_SIZE"));
				}
				catch(Exception ex)
				{
					
				}
				System.out.println("###################################");
			}
		}
		catch(Exception ex)
		{
			System.out.println("Error writing props to log file: " + ex.getMessage());
		}
    }
	
	/**
	 * Closes the log file managed by logger
	 */
	protected static void closeLogFile()
	{
		try 
		{
			if (outlog != null) outlog.close();
		} 
		catch (IOException e) 
		{

		}
	}
    
    /**
     * Store configuration DB object for DB logging
     * @param cfdb
     */
    public static void enableLogDB(DBConf cfdb)
    {
    	dbif = cfdb;
    }
    	
    /**
     * Use external bcologger
     * @param log external bco loggers
     */
    public static void enableBcoLog(ILogger log)
    {
    	logger = log; 
    	isBCOLogger = true;
    }
    
    /**
     * True if there have been warnings
     * @return true if at least one warning has been raised
     */
    protected static boolean hasLoggedWarning()
    {
    	if (warning > 0)
    		return true;
    	else
    		return false;
    }

    /**
     * True if there have been errors
     * @return true if at least one error has been raised
     */
    protected static boolean hasLoggedError()
    {
    	if (error > 0)
    		return true;
    	else
    		return false;
    }
                

    
    /**
     * Writes a generic information message to log file
     * @param message	message body
     */
    public static void put(String message)
    {
        put(message, INFO_LOG_LEVEL);
    }

    /**
     * Writes a generic information message to log file with a customized importance level.
     * @param mes message body
     * @param lev message importance level. Messages are written if their level is not greater than the current debug level
     */
    public static void put(String mes, int lev)
    {
        cust(LOG_INFO, mes, lev);
    }

    /**
     * Writes a failed message
     * @param mes message body
     */
    public static void err(String mes)
    {
        err(mes, INFO_LOG_LEVEL);
    }
    
    public static void err(String mes, ErrorCode ec)
    {
    	err(mes,INFO_LOG_LEVEL,ec);
    }

    /**
     * Writes a failed message with specified importance
     * @param mes message body
     * @param lev importance level
     */
    public static void err(String mes, int lev)
    {
        cust(LOG_FAILED, mes, lev);
    }
    
    public static void err(String mes, int lev, ErrorCode ec)
    {
        cust(LOG_FAILED, mes, lev, ec);
    }

    /**
     * Logs an exception
     * @param th exception object
     */
    public static void err(Throwable th)
    {
    	logStackTrace(th, LOG_FAILED, INFO_LOG_LEVEL, null);     
    }
    
    public static void err(Throwable th, ErrorCode ec)
    {
    	logStackTrace(th, LOG_FAILED, INFO_LOG_LEVEL, ec);
    }
    
    /**
     * Logs an alert message
     * @param mes alert message
     * @param ec erro code
     */
    public static void alert(String mes, ErrorCode ec)
    {
    	cust(LOG_ERROR, mes, INFO_LOG_LEVEL, ec);
    }
    
    /**
     * Logs an alert message
     * @param th exception to be logged
     * @param ec error code
     */
    public static void alert(Throwable th, ErrorCode ec)
    {
    	logStackTrace(th, LOG_ERROR, INFO_LOG_LEVEL, ec);
    }
    
    public static void logStackTrace(Throwable th, String type, int level, ErrorCode ec)
    {
    	if( th!=null )
   		{
    	   StringWriter sw = new StringWriter();
    	   PrintWriter pw = new PrintWriter( sw );
    	   th.printStackTrace( pw );
    	   String buffer = sw.toString();
    	   // Traces of 4000 chars or more are cut to the first 3990 plus "...", 3993 chars in all.
    	   if(buffer != null && buffer.length() >= 4000){buffer = buffer.substring(0,3990)+"...";}
    	   cust(type, buffer, level, ec);  
   		}
    }

    /**
     * Customized message. With type tag in input (useful to tune ETL logs for specific needs).
     * @param type type of log tag (use constants declared here)
     * @param mes the string message to log
     * @param lev the log importance level
     */
    public static void cust(String type, String mes, int lev)
    {
    	cust(type,mes,lev,null);
    }
    
    public static void cust(String type, String mes, int lev, ErrorCode errorcode)
    {
        // This level filter runs before any sink is chosen, so debug-level messages need the debug
        // level raised to at least their own level.
        if (lev > debuglevel) return;
        if( isBCOLogger)
        {
        	if (LOG_INFO.equals(type) )
        	{
    			// INFO below VERBOSE_LOG_LEVEL (5) goes to info and 5 or above goes to debug.
    			// LoggingHelper.logInfoILogger uses the same split.
    			if(lev<VERBOSE_LOG_LEVEL)
    			{
    				logger.info(mes);
    			}
    			else
    			{
    				logger.debug(mes);
    			}    				
        	}
        	else if (LOG_FAILED.equals(type )) 
        	{
        		// FAILED with an error code becomes an alert, otherwise an error. alert() lands
        		// here too, because LOG_ERROR equals LOG_FAILED.
        		if( errorcode != null)
        			logger.alert(errorcode,mes,new Object[0]);
        		else	
        			logger.error(mes);
        	}
        	else if (LOG_WARNING.equals(type ))
        	{
        		if(lev<VERBOSE_LOG_LEVEL)
        		{
        			logger.warn(mes);
        		}
        		else
        		{
        			logger.debug(mes);
        		}
        	}
        	else if( LOG_REPORT.equals(type ) || LOG_OUTPUT.equals(type) )
        	{
        		logger.info(mes);
        	}
        	//no stat and no audit
                
        }
		else 
		{
	        // Compress message time
	        Date    now = new Date();
	        String  ts = SysUtils.dbdate(now);
	
	        StringBuilder outmsg = new StringBuilder();
	        // Line format is "[<ts>] <type> <code>: <message>". The code part appears only when
	        // errorcode and getErrorCode() are both non-null.
	        outmsg.append("[").append(ts).append("] ").append(type).append(" ");
	        if (errorcode != null)
	        {
	        	if( errorcode.getErrorCode() != null)
	        	{
	        		outmsg.append(errorcode.getErrorCode()).append(": ");
	        	}
	        }
	        outmsg.append(mes);
	        
	        // Write on standard out pipe
	        System.out.println(outmsg.toString());
			if (outlog != null) {
				try {
						// println adds its own newline, so the newline is appended only for the
						// file copy. Write failures on that file are ignored.
						outmsg.append("\n");
						outlog.write(outmsg.toString());
					}
					catch (Exception ef) {
					}
			}
	        
	        // Avoid infinite recursion
	        loggedlines += 1;
	        // Stops the JVM with -1 after 3,000,000 lines. The message goes to stdout only.
	        if(loggedlines > MAX_FS_LOGGED_LINES)
	        {
	          System.out.println("["+ts+"] "+LOG_FAILED+" "+"Maximum number of logged lines reached. Possible recursion. Exit.");
	          System.exit(-1);
	        }
	
	        // Counters are updated after the exit check, so the line that trips the limit is not
	        // counted.
	        if (LOG_WARNING.equals(type))
	        	warning++;
	        if (LOG_FAILED.equals(type))
	        	error++;
	        
	        // Eventually write in database
	        if (dbif != null )
	        {
	        	if( errorcode != null)
				{
					mes =  errorcode.getErrorCode() + ": " + mes;
				}
				
	        	// The database row gets the same instant, now, that is printed in the text line.
	        	dbif.insertLog(now, type, mes,errorcode);
	        }
		}
    }

    /**
     * Writes a generic information message to log file with a customized importance level.
     * @param mes message body
     * @param lev message importance level.
     */
    public static void report(String mes, int lev)
    {
        cust(LOG_REPORT, mes, lev);
    }
    
    /**
     * Writes a generic information message to log file.
     * @param mes message body
     */
    public static void report(String mes)
    {
        cust(LOG_REPORT, mes, INFO_LOG_LEVEL);
    }
    
    /**
     * Writes a warning log message with specified importance
     * @param mes message body
     * @param lev message importance level. Messages are written if their level is not greater than the current debug level
     */
    public static void warning(String mes, int lev)
    {
    	cust(LOG_WARNING, mes, lev);
    }
    
    public static void warning(String mes, int lev,ErrorCode ec)
    {
    	cust(LOG_WARNING, mes, lev, ec);
    }
    
    /**
     * Writes the stacktrace of a generic exception as warning message
     * @param th exception to start reporting from
     * @param lev msg log level
     */
    public static void warning(Throwable th, int lev)
    {
    	logStackTrace(th, LOG_WARNING, lev, null);
    }
    
    /**
     * Writes a warning message
     * @param mes message body
     */
    public static void warning(String mes)
    {
        cust(LOG_WARNING, mes, INFO_LOG_LEVEL);
    }
    
    /**
     * Warning error. With error code in input
     * @param mes
     * @param ec
     */
    public static void warning(String mes, ErrorCode ec)
    {
    	cust(LOG_WARNING, mes, INFO_LOG_LEVEL, ec);
    }

    /**
     * Writes a generic message with type LOG_OUTPUT
     * @param mes message body
     */
    public static void output(String mes, int lev)
    {
        cust(LOG_OUTPUT, mes, lev);
    }
    
    /**
     * Writes a generic message with type LOG_OUTPUT
     * @param mes message body
     */
    public static void output(String mes)
    {
        cust(LOG_OUTPUT, mes, INFO_LOG_LEVEL);
    }

    /**
     * Writes a generic  (STAT) message
     * @param mes message body
     */
    public static void stat(String mes)
    {
        cust(LOG_STAT, mes, INFO_LOG_LEVEL);
    }
}
