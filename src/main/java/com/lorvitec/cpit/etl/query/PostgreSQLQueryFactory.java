/*
 * Gives the PostgreSQL SQL for the QueryFactory statements. Task log ids come from sqn_nextval_rs,
 * resource counter inserts use get_sysdate() and OWNERSHIP_CUSTOM, and primary keys are dropped by
 * constraint name.
 */
package com.lorvitec.cpit.etl.query;

public class PostgreSQLQueryFactory extends QueryFactory {

	private final String OWNERSHIP_CUSTOM = "1";
	private final String LOG_TO_TASK_LOG = "INSERT INTO TASK_LOG(tasklogid,taskid,ts,type,message,errorcode) VALUES (sqn_nextval_rs('TASK_LOG'),?,?,?,?,?)";
	
	private final String INSERT_RES_COUNTER = "insert into resource_counter (RESNAME, NAME, DESCRIPTION, COUNTERDIRECTION, VALTYPEID, INSERTTS, UNIT, STRUCTUREID, DATASETID, OWNERSHIP, METRICLEVEL) "
			+"VALUES (?, ?, ?, ?, ?, get_sysdate(), ?, ?, ?, "+OWNERSHIP_CUSTOM+",?)";
	@Override
	public String getLogToTaskLog() {
		return LOG_TO_TASK_LOG;
	}

	@Override
	public String insertResourceCounter() {
		return INSERT_RES_COUNTER;
	}

	/**
	 * PostgreSQL drops a key by name: PK_<table>, the name DBConf.prepareBufferTable gives it.
	 */
	@Override
	public String dropPrimaryKey(String table) {
		// For table T this gives "ALTER TABLE T DROP CONSTRAINT PK_T CASCADE". CASCADE also drops
		// objects that depend on the constraint.
		return "ALTER TABLE " + table + " DROP CONSTRAINT PK_" + table + " CASCADE";
	}
}
