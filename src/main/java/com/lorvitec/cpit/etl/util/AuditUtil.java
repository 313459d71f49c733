/*
 * Collects counters and entity ids during an ETL run and writes them as log lines and as rows in
 * the AUDIT_MESSAGE tables through the DBInterface taken from the configuration. setConf must run
 * first, because it reads the task, source and component ids and the two switches that the writing
 * methods check. During the run, loader code reports counts through the audit and record methods.
 * At the end, auditSummaryLoaderActions turns the accumulated state into log lines and audit rows
 * inside one transaction. Each database row goes through insertAudit or insertAuditNewEntity,
 * which route actions 517 and 518 to the series table and log failures instead of rethrowing them.
 */
package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.etl.LoggingHelper;
import com.lorvitec.cpit.util.text.StringTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AuditUtil
{
	public static final String CONF				= "CONF";
	public static final String DATA				= "DATA";
	public static final String OBJREL			= "OBJREL";
	
	public static final String CUSTOM				= "CUSTOM";
	public static final String CUSTOM_UPDATE		= "CUSTOM_UPDATE";
	public static final String CUSTOM_DELETE		= "CUSTOM_DELETE";
	
	public static final String SYSID_IDSTR     = "sysid:";
	public static final String WKLDID_IDSTR    = "wkldid:";
	public static final String APPID_IDSTR	   = "appid:";
	public static final String SRCID_IDSTR 	   = "srcid:";
	public static final String ETLID_IDSTR     = "etlid:";
	/**
	 * Placed before, between and after the parts of getSrcidIdstring; because the next operand
	 * there is a String, it is concatenated as a character rather than added as a number.
	 */
	private static char SUBCMP_SEP             = 0x23;

	/**
	 * The plain statements store the id string in the subcomponent column and the IDSTR ones in
	 * idstr; the SERIES variants target AUDIT_MESSAGE_SERIES but still take the key from the
	 * AUDIT_MESSAGE sequence, and both insert methods bind the five placeholders in the same
	 * order.
	 */
	private static final String AUDIT_INSERT         = "INSERT INTO AUDIT_MESSAGE (auditmsgid,ts,auditactionid,componentid,subcomponent,message,elapsed) VALUES (sqn_nextval_rs('AUDIT_MESSAGE'),get_sysdate(),?,?,?,?,?)";
	private static final String AUDIT_INSERT_IDSTR         = "INSERT INTO AUDIT_MESSAGE (auditmsgid,ts,auditactionid,componentid,idstr,message,elapsed) VALUES (sqn_nextval_rs('AUDIT_MESSAGE'),get_sysdate(),?,?,?,?,?)";
	private static final String AUDIT_MSG_SERIES_INSERT       = "INSERT INTO AUDIT_MESSAGE_SERIES (auditmsgid,ts,auditactionid,componentid,subcomponent,message,elapsed) VALUES (sqn_nextval_rs('AUDIT_MESSAGE'),get_sysdate(),?,?,?,?,?)";
	private static final String AUDIT_MSG_SERIES_INSERT_IDSTR = "INSERT INTO AUDIT_MESSAGE_SERIES (auditmsgid,ts,auditactionid,componentid,idstr,message,elapsed) VALUES (sqn_nextval_rs('AUDIT_MESSAGE'),get_sysdate(),?,?,?,?,?)";
	
	// auditing
	public static final String ENTITY_CREATION_MSG = "Created entity ";
	public static final String ENTITY_UPDATE_MSG = "Updated entity ";
	public static final String OBJECT_CREATION_MSG = " metrics created";
	public static final String OBJECT_LOADED_MSG   = " time series and configuration data metrics loaded";
	public static final String LOADED_DATA_MSG   = " rows loaded";
	public static final String UPDATED_DATA_MSG   = " rows updated";
	public static final String DELETED_DATA_MSG   = " rows deleted";
	public static final String ENTITY_FAILED_MSG   = "Failed entity creation ";
	public static final String OBJECT_FAILED_MSG   = "Failed object creation ";
	
	/**
	 * Values written to auditactionid; isAMessageSeries sends ACT_OBJECT_CONF_CHANGED and
	 * ACT_PROCESSED_DATA to the series table.
	 */
	public static final int ACT_RUN           = 515;
	public static final int ACT_END           = 516;
	public static final int ACT_CREATE        = 519;
	public static final int ACT_UPDATE        = 513;
	public static final int ACT_LOADED        = 501;
	public static final int ACT_LOADED_CONF   = 504;
	
	public static final int ACT_LOADED_CUSTOM = 505;
	public static final int ACT_UPDATED_CUSTOM = 506;
	public static final int ACT_DELETED_CUSTOM = 507;
	
	public static final int ACT_LOADED_OBJECTS = 508;
	public static final int ACT_LOADED_OBJREL  = 522;
	public static final int ACT_OBJECT_CONF_CHANGED  = 517;
	public static final int ACT_PROCESSED_DATA  = 518;
	public static final int ENT_CREATION_ERROR = 502;
	public static final int OBJ_CREATION_ERROR = 503;
	
	private Conf conf;
	private String taskid;
	private String srcid;
	private String componentid;
	
	/**
	 * noauditing comes from general.force.no.log; auditMetricInsertion is cleared by
	 * search.skip.series and then stops system metric counting.
	 */
	private boolean noauditing = false;
	private boolean auditMetricInsertion = true;
	
	// auditing
	private long new_sys      = 0;
	private long new_wkld     = 0;
	private long new_app      = 0;
	private long new_sysobj   = 0;
	private long new_wkldobj  = 0;
	/**
	 * -1 means never reported; the first report replaces or resets it, and any value of 0 or more,
	 * even 0, counts as reported in the summary and in getEtlLoadedStats.
	 */
	private long loaded_entities = -1;
	
	private long inserted_conf_row = -1;
	private long inserted_data_row = -1;
	private long inserted_objrel_row = -1;
	
	/**
	 * These start at 0, so the summary writes them only when they are positive.
	 */
	private long inserted_custom_row = 0;
	private long updated_custom_row  = 0;
	private long deleted_custom_row  = 0;
	
	private long loaded_objects = -1;
	private long tagassigned = 0;
	private long tagremoved = 0;
	
	/**
	 * Prefixed ids, each kept once in first-seen order; the summary writes one update row per
	 * entry.
	 */
	private List<String> updatedSys = new ArrayList<String>();
	private List<String> updatedWkld = new ArrayList<String>();
	private List<String> updatedApp = new ArrayList<String>();
	
	private HashSet<String> touchedEntities = new HashSet<String>();
	 
	private AuditStats stats = new AuditStats();
	
	protected LoggingHelper log = new LoggingHelper(null);

	/**
	 * The writing methods read conf and these ids, so this must run before them; conf must be a
	 * DBConf or the casts below throw ClassCastException.
	 */
	public void setConf(Conf cf) 
	{
		this.conf = cf;
		
		this.taskid = conf.getProperty("general.task.id");
		this.srcid  = conf.getProperty("general.source.id");
		this.componentid = conf.getProperty("general.component.id");
		
		String forceNoLog = conf.getProperty("general.force.no.log");
		// Only the exact lowercase string true disables auditing, whereas search.skip.series goes
		// through Boolean.parseBoolean and so also accepts TRUE or True.
		if (!StringTools.isEmpty(forceNoLog) && Boolean.TRUE.toString().equals(forceNoLog))
		{
			noauditing = true;
		}
		
		String skipAuditEntityUpdate = ((DBConf)conf).getConfigurationProperty("search.skip.series");
		if(StringTools.notEmpty(skipAuditEntityUpdate) && Boolean.parseBoolean(skipAuditEntityUpdate))
			auditMetricInsertion = false;
	}
	
	public void setLoggingHelper(LoggingHelper l)
	{
		this.log = l;
	}
	
	// used to count the number of touched entities 
	public void checkTouchedEntity(String entity)
	{
		// Null or empty names are ignored and duplicates collapse in the set, so the count is of
		// distinct names; any exception is logged at verbose level instead of propagating.
		try
		{
			if (StringTools.isEmpty(entity))
			{
				return;
			}
			
			if (!this.touchedEntities.contains(entity))
			{
				this.touchedEntities.add(entity);

			}
		}
		catch (Exception e)
		{
			log.err(e.getLocalizedMessage(), Log.VERBOSE_LOG_LEVEL);
		}
	}
	
	public long getTouchedEntitiesCount()
	{
		return this.touchedEntities.size();
	}
	
	/**
	 * Clears only the set; loaded_entities and the other counters keep their values.
	 */
	public void cleanTouchedEntitie()
	{
		this.touchedEntities.clear();
	}
	
	/**
	 * Dispatches on the SYS, WKL or APP prefix to write a creation row and bump the matching
	 * counter; other prefixes do nothing, and a null type throws NullPointerException.
	 */
	public void auditNewEntityCreation(String type, String ID, String name)
	{
		if ( type.startsWith("SYS") )
			auditNewSystemCreation(ID,name);
			
		if ( type.startsWith("WKL") )
			auditNewWkldCreation(ID,name);
			
		if ( type.startsWith("APP") )
			auditNewAppCreation(ID, name);
	}
	
	/**
	 * Counts a creation without writing a row, using the same prefix rules; calling both this and
	 * auditNewEntityCreation for one entity raises the counter twice.
	 */
	public void recordNewEntityCreation(String type)
	{
		if ( type.startsWith("SYS") )
			this.new_sys += 1;
		
		if ( type.startsWith("WKL") )
			this.new_wkld += 1;
		
		if ( type.startsWith("APP") )
			this.new_app += 1;
	}
	
	private void auditNewSystemCreation(String ID, String name)
	{
		// A null ID skips both the row and the count, but the count still rises when
		// auditEntityCreation skips the row for simulation or the insert fails.
		if (ID==null)
			return;

		ID = SYSID_IDSTR + ID;
		auditEntityCreation(ID, name);
		this.new_sys += 1;
	}
	
	private void auditNewWkldCreation(String ID, String name)
	{
		if (ID==null)
			return;

		ID = WKLDID_IDSTR + ID;
		auditEntityCreation(ID, name);
		this.new_wkld += 1;
	}
	
	private void auditNewAppCreation(String ID, String name)
	{
		if (ID==null)
			return;

		ID = APPID_IDSTR + ID;
		auditEntityCreation(ID, name);
		this.new_app += 1;
	}
	
	public void auditLoadedRows(String type, long rows)
	{
		// The checks are independent; because CUSTOM uses equals, CUSTOM_UPDATE and CUSTOM_DELETE
		// are not also counted as inserted custom rows. Example: a first DATA call with 5 moves
		// inserted_data_row from -1 to 0, then to 5; a first call with 0 leaves it at 0, which the
		// summary still writes.
		if ( type.startsWith("CONF") )
		{
			if ( this.inserted_conf_row < 0 )
				this.inserted_conf_row = 0;
			this.inserted_conf_row += rows;
		}
		if ( type.startsWith("DATA") )
		{
			if ( this.inserted_data_row < 0 )
				this.inserted_data_row = 0;
			this.inserted_data_row += rows;
		}
		if ( type.startsWith("OBJREL") )
		{
			if ( this.inserted_objrel_row < 0 )
				this.inserted_objrel_row = 0;
			this.inserted_objrel_row += rows;
		}
		
		if ( type.equals(CUSTOM) )
			this.inserted_custom_row += rows;
		
		if ( type.startsWith(CUSTOM_UPDATE) )
			this.updated_custom_row += rows;
		
		if ( type.startsWith(CUSTOM_DELETE) )
			this.deleted_custom_row += rows;
	}
	
	/**
	 * Example: loaded_entities 10 with 3 touched entities gives 13; if loaded_entities was never
	 * reported, the result is 3. The same AuditStats instance is refreshed and returned on each
	 * call.
	 */
	public AuditStats getEtlLoadedStats()
	{
		long loadedent = 0;
		if ( this.loaded_entities < 0 )
			loadedent = this.getTouchedEntitiesCount();
		else
			loadedent = this.loaded_entities + this.getTouchedEntitiesCount();
		
		this.stats.setLoadedData(this.new_sys, this.new_wkld, this.new_app,
				                 this.inserted_conf_row, this.inserted_data_row, this.inserted_objrel_row,
				                 loadedent);
		
		return this.stats;
	}
	
	public void auditTagAssignment(long num)
	{
		this.tagassigned += num;
	}
	
	public void auditTagRemoval(long num)
	{
		this.tagremoved += num;
	}
	
	/**
	 * The first value replaces the -1, so a first report of 0 makes the summary write a row for 0
	 * objects.
	 */
	public void auditLoadedObjects(long numobjs)
	{
		if ( this.loaded_objects < 0 )
			this.loaded_objects = numobjs;
		else
			this.loaded_objects += numobjs;
	}
	
	public void auditLoadedEntities(long numentities)
	{
		if ( this.loaded_entities < 0 )
			this.loaded_entities = numentities;
		else
			this.loaded_entities += numentities;
	}
	
	/**
	 * Only the SYS and WKL prefixes count; an empty type and any other prefix are ignored.
	 */
	public void auditNewObjectCreation(String type, String name)
	{
		if (StringTools.isEmpty(type))
			return;
		
		if ( type.startsWith("SYS") )
			auditNewSysObjectCreation(name);
		else if ( type.startsWith("WKL") )
			auditNewWkldObjectCreation(name);
	}
	
	public void auditNewSysObjectCreation(String sysid)
	{
		// When search.skip.series turned metric insertion off, nothing is counted or collected
		// here.
		if (!StringTools.isEmpty(sysid) && auditMetricInsertion)
		{
			this.new_sysobj = this.new_sysobj + 1;
			sysid = SYSID_IDSTR + sysid;
			if (! this.updatedSys.contains(sysid) )
			{
				this.updatedSys.add(sysid);
			}
		}
	}
	
	/**
	 * Marks a system for an update row in the summary without changing any counter.
	 */
	public void auditUpdatedSystem(String sysid)
	{
		if (StringTools.isEmpty(sysid))
			return;
		
		sysid = SYSID_IDSTR + sysid;
		if (! this.updatedSys.contains(sysid) )
		{
			this.updatedSys.add(sysid);
		}
	}
	
	public void auditUpdatedApplication(String appid)
	{
		if (StringTools.isEmpty(appid))
			return;
		
		appid = APPID_IDSTR + appid;
		if (! this.updatedApp.contains(appid) )
		{
			this.updatedApp.add(appid);
		}
	}
	
	/**
	 * Unlike the system variant, this does not check auditMetricInsertion.
	 */
	public void auditNewWkldObjectCreation(String wkldid)
	{
		if (StringTools.isEmpty(wkldid))
			return;
		
		this.new_wkldobj = this.new_wkldobj + 1;
		wkldid = WKLDID_IDSTR + wkldid;
		if (! this.updatedWkld.contains(wkldid) )
		{
			this.updatedWkld.add(wkldid);
		}
	}
	
	public void auditUpdatedWorkload(String wkldid)
	{
		if (StringTools.isEmpty(wkldid))
			return;
		
		wkldid = WKLDID_IDSTR + wkldid;
		if (! this.updatedWkld.contains(wkldid) )
		{
			this.updatedWkld.add(wkldid);
		}
	}
	
	public void auditSummaryLoaderActions()
	{
		// Log lines are written first, outside the transaction; every row after that, including
		// one update row per collected id, goes into a single transaction.
		if (((DBConf)conf).isInSimulation() == 1 || this.noauditing)
		{
			return;
		}
		
		// Load rows carry the overall elapsed time from stats as their elapsed value.
		String time = "";
		if ( this.stats != null )
			time = this.stats.getOverallElapsedTime() + "";
		
		try {
			
			if ( this.new_sys > 0 )
			{
				log.put("ETL has created #" + this.new_sys + " new systems.");
			}
			
			if ( this.new_wkld > 0 )
			{
				log.put("ETL has created #" + this.new_wkld + " new business drivers.");
			}
			
			if ( this.new_app > 0 )
			{
				log.put("ETL has created #" + this.new_app + " new domains.");
			}
			if ( this.tagassigned > 0)
			{
				log.put("ETL has assigned #" + this.tagassigned + " tags.");
			}
			if ( this.tagremoved > 0 )
			{
				log.put("ETL has removed #" + this.tagremoved + " tag assigment.");
			}
			
			DBInterface dbif = ((DBConf)conf).getDBInterface();
			String msg = "";
			boolean startedtransaction = false;
			
			// Both branches of this block begin the transaction, so it is already open for every
			// later startedtransaction check.
			if ( this.new_sysobj > 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				
				// The row depends on metric insertion, but the log line and the update rows below
				// do not.
				if( this.auditMetricInsertion )
					insertAudit(getSrcidIdstring(), msg + this.new_sysobj + " system " + OBJECT_CREATION_MSG, ACT_CREATE,  null );
				
				log.put("ETL has created #" + this.new_sysobj + " new system metrics.");
				auditEntityUpdate(this.updatedSys);
			}
			else
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				auditEntityUpdate(this.updatedSys);
			}
			
			if ( this.new_wkldobj > 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.new_wkldobj + " workload " + OBJECT_CREATION_MSG, ACT_CREATE,  null );
				log.put("ETL has created #" + this.new_wkldobj + " new business drivers metrics.");
				auditEntityUpdate(this.updatedWkld);
			}
			else
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				auditEntityUpdate(this.updatedWkld);
			}
			
			if ( this.updatedApp.size() > 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				auditEntityUpdate(this.updatedApp);
			}
		
			if ( this.inserted_custom_row > 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.inserted_custom_row + " " + CUSTOM + " " + LOADED_DATA_MSG, ACT_LOADED, time );
			}
			
			long loadedsum = 0;
			if ( this.inserted_data_row >= 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.inserted_data_row + " " + DATA + " " + LOADED_DATA_MSG, ACT_LOADED, time );
				loadedsum += this.inserted_data_row;
			}
			
			if ( this.inserted_conf_row  >= 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.inserted_conf_row + " " + CONF + " " + LOADED_DATA_MSG, ACT_LOADED_CONF, time );
				loadedsum += this.inserted_conf_row;
			}
			
			if ( loadedsum > 0 )
			{
				log.put("ETL has loaded #" + loadedsum + " records.");
			}
			
			// OBJREL counts are only logged, never written as an audit row.
			if ( this.inserted_objrel_row >= 0 )
			{
				log.put("ETL has loaded #" + this.inserted_objrel_row + " OBJREL records inside stage area.");
			}
			
			if ( this.deleted_custom_row > 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.deleted_custom_row + " " + CUSTOM + " " + DELETED_DATA_MSG, ACT_DELETED_CUSTOM, time );
			}
			
			if ( this.updated_custom_row > 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.updated_custom_row + " " + CUSTOM + " " + UPDATED_DATA_MSG, ACT_UPDATED_CUSTOM, time );
			}
			
			if ( this.loaded_objects >= 0 )
			{
				if ( !startedtransaction )
				{
					startedtransaction = true;
					dbif.beginTransaction();
				}
				insertAudit(getSrcidIdstring(), msg + this.loaded_objects + OBJECT_LOADED_MSG, ACT_LOADED_OBJECTS, time );
			}
			
			// Reached only without an exception; any exception above is logged and the method
			// returns without calling endTransaction.
			if ( startedtransaction )
			{
				dbif.endTransaction();
			}
			
		} catch (Exception e) {
			log.err(e);
		}
	}
	
	private void auditEntityUpdate(List<String> toUpdate)
	{
		for(String id : toUpdate)
		{
			// Each id goes into the idstr column with ACT_UPDATE, and the message is
			// ENTITY_UPDATE_MSG followed by the id.
			insertAuditNewEntity(id, ENTITY_UPDATE_MSG + id, ACT_UPDATE, null);
		}
	}

	public void auditETLStart(String srv)
	{
		if (((DBConf)conf).isInSimulation() == 1 || this.noauditing)
			return;

		insertAudit(getSrcidIdstring(), "START on server " + srv, ACT_RUN,  null );
	}
	
	public void auditObjrelLoaded()
	{
		if (((DBConf)conf).isInSimulation() == 1 || this.noauditing)
			return;

		insertAudit(getSrcidIdstring(), "Loaded objrel transaction for " + this.getETLIdIdstring(), ACT_LOADED_OBJREL,  null );
	}
	
	public void auditETLEnd(long elapsed )
	{
		if (((DBConf)conf).isInSimulation() == 1 || this.noauditing)
			return;
	
		// elapsed is passed as its decimal string, and insertAudit parses it back to a long.
		insertAudit(getSrcidIdstring(), "ENDED", ACT_END, "" + elapsed );
	}
	
	public void audit( String actid, String idstr, String message )
	{
		if (((DBConf)conf).isInSimulation() == 1 || this.noauditing)
			return;

		// A null idstr falls back to the source id string; actid is parsed before insertAudit's
		// try block, so a non-numeric value throws NumberFormatException to the caller.
		if ( idstr==null )
			idstr = getSrcidIdstring();
			
		insertAudit(idstr, message, Integer.parseInt(actid),  null );
	
	}

	private void auditEntityCreation(String ID, String name)
	{
		if (((DBConf)conf).isInSimulation() == 1 || this.noauditing)
			return;

		name = ENTITY_CREATION_MSG + name;
		// Long messages are cut to 3995 characters plus three dots, so a 5000-character message
		// becomes 3998 characters.
		if ( name.length() > 4000 )
			name = name.substring(0, 3995) + "...";
		
		insertAuditNewEntity(ID, name, ACT_CREATE, null);
	}

	/**
	 * Binds, in order, the action id, the component id parsed to int, the id string, the message,
	 * and elapsed as a number or SQL null when empty. Any failure, including a non-numeric
	 * component id or elapsed, is logged and not rethrown, and the insert joins whatever
	 * transaction the caller opened.
	 */
	private void insertAudit( String idstr, String msg, int actid, String elapsed ) 
	{
		try {
			
			if(noauditing)
				logAuditMessage(msg);
			else			
			{
				DBInterface dbif = ((DBConf)conf).getDBInterface();
				String statement = (isAMessageSeries(actid) ? AUDIT_MSG_SERIES_INSERT: AUDIT_INSERT);
				dbif.prepare(statement);
				dbif.setIntParam(1, actid);
				dbif.setIntParam(2, Integer.parseInt( this.componentid ) );           
				dbif.setStringParam(3, idstr);
				dbif.setStringParam(4, msg);
				if ( StringTools.isEmpty(elapsed) )
					dbif.setNumParam(5, null);
				else
					dbif.setNumParam(5, Long.parseLong(elapsed));
				dbif.executeUpdate();
			}
			
		} catch (Exception e) {
			log.err(e);
		}
	}

	// same as insertAudit, but writes the id into the idstr column
	private void insertAuditNewEntity( String idstr, String msg, int actid, String elapsed ) 
	{
		try {
			
			if(noauditing)
				logAuditMessage(msg);
			else			
			{
				DBInterface dbif = ((DBConf)conf).getDBInterface();
				// The binding matches insertAudit; only the column that receives the id string
				// differs.
				String statement = (isAMessageSeries(actid) ? AUDIT_MSG_SERIES_INSERT_IDSTR: AUDIT_INSERT_IDSTR);
				dbif.prepare(statement);
				dbif.setIntParam(1, actid);
				dbif.setIntParam(2, Integer.parseInt( this.componentid ) );           
				dbif.setStringParam(3, idstr);
				dbif.setStringParam(4, msg);
				if ( StringTools.isEmpty(elapsed) )
					dbif.setNumParam(5, null);
				else
					dbif.setNumParam(5, Long.parseLong(elapsed));
				dbif.executeUpdate();
			}
			
		} catch (Exception e) {
			log.err(e);
		}
	}
	private boolean isAMessageSeries(int actid) {
		return ACT_OBJECT_CONF_CHANGED == actid || ACT_PROCESSED_DATA == actid; 
	}
	
	/**
	 * Example: with task 7 and source 3 the result is the separator, etlid:7, the separator,
	 * srcid:3 and a final separator.
	 */
	public String getSrcidIdstring()
	{
		return SUBCMP_SEP + getETLIdIdstring() + SUBCMP_SEP + SRCID_IDSTR + srcid + SUBCMP_SEP;
	}
	
	public String getETLIdIdstring()
	{
		return ETLID_IDSTR + taskid;
	}
	
	private void logAuditMessage(String msg)
	{
		// Sends the message to the LOG_AUDIT channel at info level instead of the table.
		Log.cust(Log.LOG_AUDIT, msg, Log.INFO_LOG_LEVEL);		
	}
}
