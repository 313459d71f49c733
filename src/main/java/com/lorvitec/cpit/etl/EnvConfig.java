package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.util.SysUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class has utility methods to access main ETL process settings from custom, shared and environment parameters
 */
public class EnvConfig {
	//shared variables
    public static final String ENV_VAR_USE_DATASET_BIN_CACHES = "ETLUSESTDCACHES";
    
    //environment PARAMETERS
    public static final String ENV_VAR_DATABASE_USER = "DBUSR"; //DBUSR
    public static final String ENV_VAR_DATABASE_PWD =  "DBPWD"; //DBPWD env variable for DB password
    public static final String ENV_VAR_DATABASE_SID =  "DBSID"; //DBSID
    public static final String ENV_VAR_DATABASE_SECURED_PWD =  "SECDBPWD"; //SECDBPWD env variable for secured DB password
    
    //custom database connection settings
    public static final String ENV_VAR_JDBURL = "JDBURL";
    

    /** WIN - WINDOWS OS */
    public static final String WIN		= "WIN";
    /** UX - UNIX OS */
    public static final String UX		= "UX";

    /**
     * Retrieves the root folder of CPIT installation from the CPITBASE system property or environment variable
     * @return CPIT server root folder, or empty string if cannot be found
     */
    public static String CPITBASEDIR() 
    {
    	// A system property takes precedence over the environment variable. If neither is set the
    	// result is "", never null.
    	String cpitBase = System.getProperty("CPITBASE");
    	if (cpitBase == null) 
    	{
    		cpitBase = System.getenv("CPITBASE");	
    	}
    	if (cpitBase == null)
    	{
    		 cpitBase = "";
    	}    	
		return cpitBase;
    }

    /**
     * Base folder of ETL scripts.
     * @return ETL root folder of the scripts, or empty string if cannot be found
     */
    public static String BASEDIR() 
    {
    	String etlBase = System.getProperty("ETLBASE");
    	if (etlBase == null) 
    	{
    		etlBase = System.getenv("ETLBASE");	
    	}
    	if (etlBase == null)
    	{
    		try
    		{
    			// Last resort is a shell echo. A thrown failure is swallowed and the method still
    			// returns "".
    			etlBase = SysUtils.executeShellCmd("echo ${ETLBASE}");
    		}
    		catch(Exception ex)
    		{
    			
    		}
    	}
    	if (etlBase == null)
    	{
    		 etlBase = "";
    	}    	
		return etlBase;
    }
    
    /**
     * Run specific ID for pid file, etc.
     * @return the string that uniquely identifies the instance of the ETL framework executed
     */
    public static String PID()
    {
    	String pid = System.getProperty("PID");
    	if (pid == null)
    	{
    		try
    		{
    			// Without a PID system property the id is this process's own. Any failure
    			// gives "".
    			pid = String.valueOf(ProcessHandle.current().pid());
    		}
    		catch (Exception ex)
    		{
    			
    		}
    	}
   
    	if (pid == null)
    	{
    		pid = "";
    	} 
    	return pid;
    }
    
    //Stores the name of the running Operating System
    private static String os = null;

    /**
     * get the actual operating system, the os is detected only 1 time
     * @return the name of the operating system used (WIN or UX)
     */
    public static String OS()
    {
    	// Detected once and cached in a static field with no locking, so concurrent first calls
    	// may each run uname.
    	if (os == null)
    	{
    		String osName = "UX";
    		try
    		{
    			osName = SysUtils.execute("uname");
    		}
    		catch(Exception ex)
    		{
    			
    		}
	    	Log.put("Uname for this system is " + osName, Log.DEBUG_LOG_LEVEL);
			// Rules in order: empty output gives UX; output containing "Win" gives WIN; output
			// without "NT" gives UX; anything else gives WIN. "Linux" gives UX and
			// "CYGWIN_NT-10.0" gives WIN through the NT rule. If uname throws, osName stays "UX" and
			// gives UX.
			if (osName.length() == 0) os = UX;
			else
			if ((osName.length() != 0) && (osName.indexOf("Win") != -1)) os = WIN;
			else
		    if ((osName.length() != 0) && (osName.indexOf("NT") == -1)) os = UX;
			else
			os = WIN;		
    	}
        return os;
    }
    
    /**
     * Converts a folder of Cygnus bin installation to a normal Windows folder
     * @param dir input cygnus directory
     * @return the windows equivalent of the input Cygnus directory
     */
    public static String convertCygnusDirToWinDir(String dir)
    {
    	String res = "";
    	// Only "/cygdrive/<one word char>/..." gains a drive, e.g. "/cygdrive/c/etl/bin" becomes
    	// "c:\etl\bin". Other paths only have their slashes turned into backslashes, e.g.
    	// "/opt/etl" becomes "\opt\etl".
    	Pattern p = Pattern.compile("\\/cygdrive\\/(\\w)\\/(.*)");
		Matcher m  = p.matcher(dir);
		if (m.matches())
		{
			res += m.group(1)+":\\";
			dir = m.group(2);
		}    		
		// In a replacement string "\\\\" is one escaped backslash, so each "/" becomes a single
		// "\".
		dir = dir.replaceAll("/", "\\\\");
		res = res+dir;
		return res;
    }
}
