/*
 * Gives the Oracle SQL for the QueryFactory statements. Task log ids come from the TASK_LOG_SQN
 * sequence. Resource counter rows are stamped with SYSDATE and get ownership 1.
 */
package com.lorvitec.cpit.etl.query;

public class OracleQueryFactory extends QueryFactory{

	private final String LOG_TO_TASK_LOG = "INSERT INTO TASK_LOG(tasklogid,taskid,ts,type,message,errorcode) VALUES (TASK_LOG_SQN.nextval,?,?,?,?,?)";
	
	private final String INSERT_RES_COUNTER = "insert into resource_counter (RESNAME, NAME, DESCRIPTION, COUNTERDIRECTION, VALTYPEID, INSERTTS, UNIT, STRUCTUREID, DATASETID, OWNERSHIP, METRICLEVEL) "
			+"VALUES (?, ?, ?, ?, ?, SYSDATE, ?, ?, ?, 1, ?)";

	@Override
	public String getLogToTaskLog() {
		return LOG_TO_TASK_LOG;
	}

	@Override
	public String insertResourceCounter() {
		return INSERT_RES_COUNTER;
	}
}
