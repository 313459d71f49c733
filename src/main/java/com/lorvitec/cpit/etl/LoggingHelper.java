/*
 * Routes ETL log calls either to an injected ILogger or, without one, to the static Log class, so
 * the same calls work under both setups. Each public method checks the same guard and picks one of
 * the two paths; the private log*ILogger helpers then map the numeric level onto ILogger methods.
 * The choice is fixed at construction and never changes afterwards.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.logger.ILogger;
import com.lorvitec.cpit.util.lookup.LookupLogHandlerI;
import com.lorvitec.cpit.util.text.StringTools;

/**
 * Facade of all the logging facility in ETL to make it work both as BCO plugin and as external script.
 */
public class LoggingHelper implements LookupLogHandlerI
{
	protected ILogger logger;
	/**
	 * True only when the constructor got a non-null logger; every public method reads it to choose
	 * the path.
	 */
	private boolean useExternalLogger = false;
	
	
	public LoggingHelper( ILogger log)
	{
		if( log == null)
		{
			useExternalLogger = false;
			this.logger = null;
		}
		else 
		{
			useExternalLogger = true;
			this.logger = log;
		}
	}
	
	/**
	 * With an external logger the level is derived from isDebugEnabled, giving VERBOSE_LOG_LEVEL
	 * (5) or INFO_LOG_LEVEL (1). Otherwise it is Log's current static level.
	 */
	public int getDebugLevel()
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			if( logger.isDebugEnabled())
			{
				return Log.VERBOSE_LOG_LEVEL;
			}
			else 
			{
				return Log.INFO_LOG_LEVEL;
			}
		}
		else
		{
			return Log.getDebugLevel();
		}
	}
	
	public void put(String msg)
	{
		put(msg, Log.INFO_LOG_LEVEL);
	}
	
	@Override
	public void put(String msg, int level)
	{
		// This guard reduces to useExternalLogger && logger != null, the same test used by every
		// public method.
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logInfoILogger(msg,level);
		}
		else
		{
			Log.put(msg,level);
		}
	}

	public void err(String msg)
	{
		err(msg,Log.INFO_LOG_LEVEL);
	}
	
	
	@Override
	public void err(String msg, int level)
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logErrorILogger(msg,level);
		}
		else
		{
			Log.err(msg,level);
		}
	}
	
	public void err(String msg, ErrorCode ec)
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logErrorILogger(msg,ec);
		}
		else
		{
			Log.err(msg,ec);
		}
	}
	
	/**
	 * On the external path the stack trace text is logged at INFO level, which reaches
	 * logger.error.
	 */
	public void err(Throwable e)
	{		
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logErrorILogger(StringTools.getStacktrace(e),Log.INFO_LOG_LEVEL);
		}
		else
		{
			Log.err(e);
		}
	}
	
	public void warning(String msg, int level)
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logWarnILogger(msg,level);
		}
		else	
		{
			Log.warning(msg, level);
		}
	}
	
	public void warning(String msg, ErrorCode ec)
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logWarnILogger(msg, ec);
		}
		else	
		{
			Log.warning(msg, ec);
		}
	}
	
	public void output(String msg, int level)
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logOutputILogger(msg,level);
		}
		else	
		{
			Log.output(msg, level);
		}
	}
	
	public void alert(String mes, ErrorCode ec)
	{
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logAlertILogger(mes, ec);
		}
		else	
		{
			Log.alert(mes, ec);
		}
	}
	

	/**
	 * The level is ignored here; every message goes to logger.output.
	 */
	private void logOutputILogger( String msg,int level)
	{
		logger.output(msg);
	}
	
	/**
	 * Levels below 5 map to info and 5 or more map to debug; for example, level 1 gives info and
	 * level 10 gives debug.
	 */
	private void logInfoILogger( String msg,int level)
	{
		if (level < Log.VERBOSE_LOG_LEVEL)
		{
			logger.info(msg);
		}
		else
		{
			logger.debug(msg);
		}
	}
	
	private void logReportILogger( String msg,int level)
	{
		if (level < Log.VERBOSE_LOG_LEVEL)
		{
			logger.report(msg);
		}
		else
		{
			logger.debug(msg);
		}
	}
	
	private void logWarnILogger( String msg,int level)
	{
		if (level < Log.VERBOSE_LOG_LEVEL)
		{
			logger.warn(msg);
		}
		else
		{
			logger.debug(msg);
		}
	}
	
	private void logWarnILogger( String msg, ErrorCode ec)
	{			
		logger.warn(ec, msg);			
	}
	
	private void logErrorILogger( String msg, int level)
	{
		if (level < Log.VERBOSE_LOG_LEVEL)
		{
			logger.error(msg);
		}
		else
		{
			logger.debug(msg);
		}
	}
	
	private void logErrorILogger( String msg, ErrorCode ec)
	{			
		logger.error( ec, msg,new Object[0]);			
	}
	
	private void logAlertILogger( String msg, ErrorCode ec)
	{			
		logger.alert( ec, msg,new Object[0]);			
	}

	/**
	 * True when the level is at least 5, so an external logger with debug enabled returns true.
	 */
	public boolean isDebugLevel()
	{
		if( getDebugLevel()>=Log.VERBOSE_LOG_LEVEL)
		{
			return true;
		}
		else
		{
			
			return false;
		}
	
	}
	
	
	public void report(String msg, int level)
	{	
		if (useExternalLogger && (!useExternalLogger || logger!=null ))
		{
			logReportILogger( msg, level);
		}
		else
		{
			Log.report( msg,  level);
		}
		
	}

}
