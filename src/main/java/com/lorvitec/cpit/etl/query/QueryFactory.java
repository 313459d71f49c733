package com.lorvitec.cpit.etl.query;

/**
 * Subclasses supply only getLogToTaskLog. Every other statement here is the same text for every
 * subclass.
 */
public abstract class QueryFactory {

  /** updates type field in ds_status
   */
  private static final String UPDATE_DS_STATUS_TYPE = "update DS_STATUS set ts=?, type=? where srcid=?";

  /** updates timestamp and exit code of a task_status record
   */
  private static final String UPDATE_TASK_STATUS = "update TASK_STATUS set ts=?, exitcode=? where taskid=?";

  /** inserts a record in task_status
   */
  private static final String INSERT_INTO_TASK_STATUS = "INSERT INTO TASK_STATUS (taskid,ts,exitcode) VALUES (?,?,?)";

  /** selects count(*) from task_status table
   */
  private static final String SELCT_COUNT_FROM_TASK_STATUS = "SELECT count(*) as cnt FROM TASK_STATUS where taskid=?";

  /** inserts a record in ds_status
   */
  private static final String INSERT_INTO_DS_STATUS = "INSERT INTO DS_STATUS (srcid,ts,status,lastcounter,srctable) VALUES (?,?,?,?,?)";

  /** getting the shared configuration value of a task pset
   */
  private static final String SELECT_SHARED_CONFIGURATION = "select value from TASK_PSET_PROPS where taskpsetid = ? and name = 'general.configuration.shared'";

  /** getting the source id whose lookup is shared
   */
  private static final String SELECT_SHARED_LOOKUP = "select srcidsharelookup from DATASOURCE where srcid = ?";

  /** getting the active taskpsetid
  */
  private static final String SELECT_TASKPSETID_FROM_TASK_PSET = "select taskpsetid from TASK_PSET where taskid=? and active=1";

  /**
   * Matches on both srctable and srcid, so only the row of one source table changes.
   */
  private static final String UPDATE_DS_STATUS_WITHSRCID_TABLE = "update DS_STATUS set ts=?, status=?, lastcounter=? where srctable=? and srcid=?"; 
  /**
   * Binds ts, status, lastcounter, srctable, srcid, the same order as the update above, so one set
   * of five values serves for either statement. INSERT_INTO_DS_STATUS takes the same columns with
   * srcid first.
   */
  private static final String INSERT_STATUS_INTO_DSSTATUS = "INSERT INTO DS_STATUS (ts,status,lastcounter,srctable,srcid) VALUES(?,?,?,?,?)";
  /**
   * The count comes back under the column name cnt.
   */
  private static final String SELECT_DSSTAUS_ROWS = "SELECT count(*) as cnt FROM DS_STATUS where srctable=? and srcid=?";
  /**
   * Binds srctable then srcid and removes every matching row.
   */
  private static final String DELETE_FROM_DSSTATUS = "delete from ds_status where srctable=? and srcid=?";
  /**
   * Matches on srcid alone, so it changes every DS_STATUS row of that source, whatever its
   * srctable.
   */
  private static final String UPDATE_DS_STATUS = "update DS_STATUS set ts=?, status=? where srcid=?";
  /**
   * Rows whose name begins with '#' are skipped.
   */
  private static final String GET_FROM_TASK_PROPS = "select name,value from TASK_PSET_PROPS where taskpsetid=? and name not like '#%'";
  private static final String GET_TASK_PSET_PROPS_VALUE = "select value from task_pset_props where taskpsetid=? and name=?";
  private static final String GET_CONNECTION_TYPE = "select type from CONNECTION where connectionid=?";
  private static final String GET_CONNECTION_PROPS = "select name, value from CONNECTION_PROPS where connectionid=?";
  private static final String GET_DSSTATUS = "select status,srctable,lastcounter from DS_STATUS where srcid = ?";
  /**
   * Both forms call etl_module.insert_def_from_ds, this one with six arguments. The database
   * procedure must accept the number of arguments bound.
   */
  private static final String INSERT_DEF_FROM_DS = "call etl_module.insert_def_from_ds(?,?,?,?,?,?)";
  /**
   * Seven-argument form of the same procedure call.
   */
  private static final String INSERT_DEF_FROM_DS_WITH_TYPENM = "call etl_module.insert_def_from_ds(?,?,?,?,?,?,?)";
  /**
   * No filter: this reads every dataset.
   */
  private static final String GET_DATASET_TABLE_INFO = "select datasetid,datasetcode,name from dataset";
  /**
   * Inner join: a task whose schedulerid has no scheduler_def row yields no row.
   */
  private static final String GET_SOURCE_IDENTIFIER = "select t.srcid,t.schedulerid,s.componentid from task t, scheduler_def s where t.schedulerid=s.schedulerid and t.taskid=?";
  private static final String IS_TASK_ENABLED = "select enabled from TASK WHERE taskid=?";
  private static final String GET_STATUS_TYPE = "select type from DS_STATUS where srcid=?";

  private static final String INSERT_LOOKUP_ENTRY = "call etl_module.insert_lookup(?,?,?,?,?)";
  private static final String UPDATE_LOOKUP_ENTRY = "call etl_module.update_lookup(?,?,?,?,?)";
  private static final String DELETE_LOOKUP_ENTRY = "call etl_module.delete_lookup(?,?,?,?)";

  private static final String UPDATE_LAST_ACTIVITY_LOOKUP_ENTRY = "call etl_module.update_last_activity_lookup(?,?,?,?,?)";
  private static final String GET_CONF_PROPS = "select name,value from conf_props";
  /**
   * Eleven columns but nine placeholders: INSERTTS comes from get_sysdate() and OWNERSHIP is
   * always 1. Bind order is resname, name, description, counterdirection, valtypeid, unit,
   * structureid, datasetid, metriclevel.
   */
  private static final String INSERT_RES_COUNTER = "insert into resource_counter (RESNAME, NAME, DESCRIPTION, COUNTERDIRECTION, VALTYPEID, INSERTTS, UNIT, STRUCTUREID, DATASETID, OWNERSHIP, METRICLEVEL) VALUES (?, ?, ?, ?, ?, get_sysdate(), ?, ?, ?, 1, ?)";
  /**
   * objreltranid is bound by the caller, not generated by this statement.
   */
  private static final String INSERT_OBJREL_TRANSACTION = "INSERT INTO OBJ_REL_TRANSACTION(objreltranid,srcid,status,rowcount,insertts,updatets) values (?,?,?,?,?,?)";
  private static final String INSERT_OBJREL_TRANSACTION_WITH_SUBSET = "INSERT INTO OBJ_REL_TRANSACTION(objreltranid,srcid,status,rowcount,insertts,updatets,subsetid) values (?,?,?,?,?,?,?)";
  /**
   * Selects from dual, so the database must provide a DUAL table and a one-argument sqn_nextval_rs
   * function.
   */
  private static final String READ_SQN = "select sqn_nextval_rs(?) from dual";
  private static final String SET_OBJRELTRANSACTION_QUERY = "UPDATE OBJ_REL_TRANSACTION SET STATUS=?, TRANTYPE=? WHERE OBJRELTRANID=?";
  /**
   * The extra SUBSETID condition limits the change to one subset. The form without it changes
   * every row of the OBJRELTRANID.
   */
  private static final String SET_OBJRELTRANSACTION_WITH_SET_QUERY = "UPDATE OBJ_REL_TRANSACTION SET STATUS=?, TRANTYPE=? WHERE OBJRELTRANID=? AND SUBSETID=?";
  private static final String UPDATE_OBJREL_TRANSACTION_ROWCOUNT_WITH_SUBSET = "UPDATE OBJ_REL_TRANSACTION set ROWCOUNT=? where OBJRELTRANID=? and SUBSETID=?";
  private static final String UPDATE_OBJREL_TRANSACTION_ROWCOUNT = "UPDATE OBJ_REL_TRANSACTION set ROWCOUNT=? where OBJRELTRANID=?";
  /**
   * Same as the statement below, but only for the row of one subset.
   */
  private static final String SET_OBJREL_TRANSACTION_TOIGNORED_WITH_SUBSET = "UPDATE OBJ_REL_TRANSACTION set STATUS=3 where OBJRELTRANID=? and SUBSETID=?";
  /**
   * Writes the fixed value 3 (Conf.OBJ_REL_TRANSACTION_IGNORED_STATUS) to STATUS. ROWCOUNT is left
   * unchanged.
   */
  private static final String SET_OBJREL_TRANSACTION_TOIGNORED = "UPDATE OBJ_REL_TRANSACTION set STATUS=3 where OBJRELTRANID=?";

  /**
   * Twenty-one placeholders. Each one must be bound, in the order the procedure declares its
   * arguments.
   */
  private static final String INSERT_ENT_FIRST_LOOKUP = "call etl_module.insert_ent_first_lookup(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  /**
   * The outer join leaves resalias null for counters with no alias in the same dataset. The inner
   * join to val_type drops counters with no matching valtypeid. Rows are ordered by relevance,
   * highest first.
   */
  private static final String GET_RES_COUNT_ENTRY = "select t1.resalias,t0.resname,t2.name,t0.name as res_count_name FROM resource_counter t0 LEFT OUTER JOIN resource_counter_alias t1 ON t1.resname=t0.resname and t1.datasetid=t0.datasetid JOIN val_type t2 ON t0.valtypeid=t2.valtypeid WHERE t0.datasetid = ? ORDER by relevance desc, t0.resname asc";
  /**
   * Ordered by relevance lowest first, the opposite of GET_RES_COUNT_ENTRY.
   */
  private static final String GETADDCOLS = "select colname from dataset_add_cols where datasetid = ? order by relevance asc, colname asc"; 
  private static final String GET_DS_ID = "select datasetid,structureid from dataset where name = ?";
  private static final String GETDSNAMEFROMDSCD = "select name from dataset where datasetcode = ?";
  /**
   * The alias join has no dataset condition, so a counter with aliases in several datasets can
   * come back once per alias. It takes two placeholders, the alias first and then the resname. The
   * OR still matches counters that have no alias.
   */
  private static final String GET_OBJ_DESC_FROM_ALL_DS = "select t0.resalias,t1.resname,t2.name FROM resource_counter t1 LEFT OUTER JOIN resource_counter_alias t0 ON t1.resname=t0.resname JOIN val_type t2 ON t1.valtypeid=t2.valtypeid WHERE (t0.resalias = ?  or  t1.resname = ?)";
  /**
   * Inner join on the alias table: this returns no row when the alias is unknown.
   * GET_VALTYPE_ENTRY looks up by resname instead.
   */
  private static final String GET_VALTYPE_ENTRY_FROM_ALIAS = "select t1.name,t1.valtypeid from resource_counter t0,val_type t1, resource_counter_alias t2 where t2.resalias = ? and t0.valtypeid = t1.valtypeid and t2.resname = t0.resname";
  private static final String GET_VALTYPE_ENTRY = "select t1.name,t1.valtypeid from resource_counter t0, val_type t1 where t0.resname = ? and t0.valtypeid = t1.valtypeid";
  private static final String GET_RES_NAME = "select resname from resource_counter_alias where resalias = ?";
  private static final String GET_RES_ALIAS = "select resalias from resource_counter_alias where resname = ?";
  private static final String GET_UNIT_FROM_RESNAME = "select t0.unit from resource_counter t0 where t0.resname = ?";

  /** a profile metric level of -1 falls back to the resource counter's own metric level */
  private static final String EXTRACT_METRIC_PROFILE = "SELECT mp.enttypeid, mp.resname, CASE "
      + " WHEN mp.metriclevel = -1 THEN rc.metriclevel ELSE mp.metriclevel END AS metriclevel "
      + "FROM (SELECT p.enttypeid, p.resname, p.metriclevel "
      + "FROM METRIC_PROFILE_ENT_TYPE p "
      + "WHERE p.metricprofileid = ? AND p.structureid = ?) mp "
      + "JOIN RESOURCE_COUNTER rc ON (rc.resname = mp.resname)";

  /**
   * Counters with a null metriclevel are left out.
   */
  private static final String EXTRACT_ALL_METRIC_LEVEL = "select resname,metriclevel from resource_counter where metriclevel is not null";

  /**
   * Parameter is the metric profile id.
   */
  private static final String GET_AGING_DEFINITION_ON_PROFILE = "select metriclevel,agingclassid from METRIC_PROFILE_AGING where metricprofileid=?";

  /** getter for update_ds_status_type query
   *  
   * @return update_ds_status_type query. params<br>
   * TIME datetime ts<br>
   * type<br>
   * INT srcid
   */
  public String getUpdateDsStatusType() {
    return UPDATE_DS_STATUS_TYPE;
  }

  /** getter for update_task_status query 
   * 
   * @return update_task_status query. params<br>
   * time_stamp, exit_code, task_id
   */
  public String getUpdateTaskStatus() {
    return UPDATE_TASK_STATUS;
  }

  /** getter for insert_into_task_status query
   * 
   * @return insert_into_task_status query. params<br>
   * task_id, time_stamp, exit_code
   */
  public String getInsertIntoTaskStatus() {
    return INSERT_INTO_TASK_STATUS;
  }

  /** getter for select_count_from_task_status query
   * 
   * @return select_count_from_task_status query. params<br>
   * task_id
   */
  public String getSelectCountFromTaskStatus() {
    return SELCT_COUNT_FROM_TASK_STATUS;
  }

  /** getter for insert_into_ds_status query
   * 
   * @return insert_into_ds_status query. params src_id, ts, status, last_counter, src_table
   * 
   */
  public String getInsertIntoDsStatus() {
    return INSERT_INTO_DS_STATUS;
  }

  /** getter for select_shared_configuration query
   *  parameters<br>
   *    pset id
   * @return select_shared_configuration query
   */
  public String getSelectSharedConfiguration() {
    return SELECT_SHARED_CONFIGURATION;
  }

  /** getter for select_shared_lookup query
   *  parameters, source id
   * @return select_shared_lookup query
   */
  public String getSelectSharedLookup() {
    return SELECT_SHARED_LOOKUP;
  }

  /** getter for select_task_pset_id_from_task_pset query
   *  parameters<br>
   *    task id
   * @return select_task_pset_id_from_task_pset query
   */
  public String getSelectTaskpsetidFromTaskPset() {
    return SELECT_TASKPSETID_FROM_TASK_PSET;
  }

  /** getter for update DS_STATUS with srcid table
   *  parameters<br>
   *    TIME, Status, Last Counter, Src Table, Src ID
   * @return update_ds_status_withsrcid_table query
   */
  public String getUpdateDsStatusWithsrcidTable() {
    return UPDATE_DS_STATUS_WITHSRCID_TABLE;
  }

  /**
   * Gets the insert status into dsstatus query
   * @return Insert query
   */
  public String getInsertStatusIntoDsstatus() {
    return INSERT_STATUS_INTO_DSSTATUS;
  }

  /**
   * Counts the DSStatus rows
   * @return query counting the DS status rows of a source table and source id
   */
  public String getSelectDsstatusRows() {
    return SELECT_DSSTAUS_ROWS;
  }

  /**
   * Getter for default updating DS_STATUS
   * @return query for updating DS_Status
   */
  public String getUpdateDsStatus() {
    return UPDATE_DS_STATUS;
  }

  /**
   * Gets query for selecting from task props in general
   * @return select from task props query
   */
  public String getGetFromTaskProps() {
    return GET_FROM_TASK_PROPS;
  }

  /**
   * Gets query to log into table
   * @return String query
   */
  public abstract String getLogToTaskLog();

  /**
   * Returns query for retrieving the dsStatus info
   * @return String query for getting the ds_Status info
   */
  public String getGetDsstatus() {
    return GET_DSSTATUS;
  }

  /**
   * Gets the insert def from ds query
   * @return insert def from ds
   */
  public String getInsertDefFromDs() {
    return INSERT_DEF_FROM_DS;
  }

  /**
   * Getter for the seven-argument insert_def_from_ds call.
   */
  public String getInsertDefFromDsWithTypenm() {
    return INSERT_DEF_FROM_DS_WITH_TYPENM;
  }

  /**
   * Gets dataset info
   * @return String query
   */
  public String getGetDatasetTableInfo() {
    return GET_DATASET_TABLE_INFO;
  }

  /**
   * Gets String query for getting source identifier from task
   * @return String
   */
  public String getSourceIdentifier() {
    return GET_SOURCE_IDENTIFIER;
  }

  /**
   * Gets query to determine if task is enabled
   * @return String query
   */
  public String getIsTAskEnabled() {
    return IS_TASK_ENABLED;
  }

  /**
   * Gets the status type of DS_STATUS table
   * @return String
   */
  public String getDSStatusType() {
    return GET_STATUS_TYPE;
  }

  /**
   * Gets the insert lookup query
   * @return String
   */
  public String insertLookupEntry() {
    return INSERT_LOOKUP_ENTRY;
  }

  /**
   * Gets the update lookup query
   * @return String
   */
  public String updateLookupEntry() {
    return UPDATE_LOOKUP_ENTRY;
  }

  /**
   * Gets the query to update the last activity lookup entry
   * @return String
   */
  public String updateLastActivityLookupEntry() {
    return UPDATE_LAST_ACTIVITY_LOOKUP_ENTRY;
  }

  /**
   * Returns the delete lookup query for the db
   * @return String to run to delete a lookup entry
   */
  public String deleteLookupEntry() {
    return DELETE_LOOKUP_ENTRY;
  }

  /**
   * Returns the query reading the configuration properties from db
   * @return String.
   */
  public String getConfProps() {
    return GET_CONF_PROPS;
  }

  /**
   * Gets the delete from status 
   * @return delete from status query
   */
  public String getDeleteFromDSStatus() {
    return DELETE_FROM_DSSTATUS;
  }

  /**
   * Binds nine values in the order listed on INSERT_RES_COUNTER.
   */
  public String insertResourceCounter() {
    return INSERT_RES_COUNTER;
  }

  public String insertObjrelTransaction() {
    return INSERT_OBJREL_TRANSACTION;
  }

  public String insertObjrelTransactionWithSubset() {
    return INSERT_OBJREL_TRANSACTION_WITH_SUBSET;
  }

  public String readSequence() {
    return READ_SQN;
  }

  public String setObjreltransactionRow() {
    return SET_OBJRELTRANSACTION_QUERY;
  }
  
  public String setObjreltransactionRowWithSubset() {
    return SET_OBJRELTRANSACTION_WITH_SET_QUERY;
  }

  public String updateObjrelTransactionRowWithSubset() {
    return UPDATE_OBJREL_TRANSACTION_ROWCOUNT_WITH_SUBSET;
  }
  
  public String updateObjrelTransactionRow() {
    return UPDATE_OBJREL_TRANSACTION_ROWCOUNT;
  }

  public String updateObjrelTransactionRowToIgnoreWithSubset() {
    return SET_OBJREL_TRANSACTION_TOIGNORED_WITH_SUBSET;
  }

  public String updateObjrelTransactionRowToIgnored() {
    return SET_OBJREL_TRANSACTION_TOIGNORED;
  }

  public String insertIntoEntFirstLookup() {
    return INSERT_ENT_FIRST_LOOKUP;
  }

  public String getResourceCounterEntry() {
    return GET_RES_COUNT_ENTRY;
  }

  public String getAddCols() {
    return GETADDCOLS;
  }

  public String getDsId() {
    return GET_DS_ID;
  }

  public String getDsNameFromDscd() {
    return GETDSNAMEFROMDSCD;
  }

  public String getObjDescFromAllDs() {
    return GET_OBJ_DESC_FROM_ALL_DS;
  }

  public String getValtypeEntryFromAlias() {
    return GET_VALTYPE_ENTRY_FROM_ALIAS;
  }

  public String getValtypeEntry() {
    return GET_VALTYPE_ENTRY;
  }

  public String getResName() {
    return GET_RES_NAME;
  }

  public String getResAlias() {
    return GET_RES_ALIAS;
  }

  public String getTaskPsetPropsValue() {
    return GET_TASK_PSET_PROPS_VALUE;
  }

  public String getConnectionType() {
    return GET_CONNECTION_TYPE;
  }

  public String getConnectionProps() {
    return GET_CONNECTION_PROPS;
  }

  public String getExtractMetricProfile() {
    return EXTRACT_METRIC_PROFILE;
  }


  public String getAllMetricLevel() {
    return EXTRACT_ALL_METRIC_LEVEL;
  }

  public String getAgingDefinitionFromProfile() {
    return GET_AGING_DEFINITION_ON_PROFILE;
  }

  public String getUnitFromResname() {
    return GET_UNIT_FROM_RESNAME;
  }

  /**
   * Drops the primary key of the table (DBConf.prepareBufferTable).
   */
  public String dropPrimaryKey(String table) {
    return "ALTER TABLE " + table + " DROP PRIMARY KEY CASCADE ";
  }

}
