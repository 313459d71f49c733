/*
 * Loads ETL datasets into Oracle tables, either through direct SQL statements or by writing
 * SQL*Loader control files with inline data and running sqlldr on them. load() reads a behaviour
 * prefix from the dataset name, or from extract.sql.cstbehave, to truncate the table, delete
 * matching rows, update rows by primary key and insert the rest, or append. Appends go through
 * loadInternal, which calls createHandler, then addLine for each row, then closeHandlers, then
 * startLoading, in that order. Maps keyed by the handler number carry the control file path,
 * writer, column flags and row count between those calls. When sqlldr fails, startLoading parses
 * its log to report row counts and ORA error codes.
 */
package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.ColumnMetadata;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.ETLErrorCode;
import com.lorvitec.cpit.etl.EnvConfig;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.etl.util.SysUtils;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ETL loading and updating via SQLLOADER/ORACLE execution
 * 
 */
public class OracleCTLL extends InternalBCOLoader {
	
	/**
	 * Appended to the file name given to createHandler; getBadFileIfAny strips it again to derive
	 * the .bad file name next to the control file.
	 */
	private static final String CTL_SUFFIX = ".ctl";
	/**
	 * Width written into CHAR(...) clauses when load.MODINDEX.max.char.length is unset or empty.
	 */
	private static final String MAX_CHAR_LEN = "4000";
	
	private static final String ORACLE_LOADER_NAME = "OracleCTLL";

	/**
	 * Configuration stage destinations: for these, createHandler writes TS columns as plain
	 * strings and gives VALUE* columns a REPLACE clause.
	 */
	private static final String APP_CONF_STAGE = "APP_CONF_STAGE";
	private static final String SYS_CONF_STAGE = "SYS_CONF_STAGE";
	private static final String WKLD_CONF_STAGE = "WKLD_CONF_STAGE";

	/**
	 * Billing destinations that get explicit CHAR widths for LINEITEMID, RESOURCEID or NAME
	 * columns in createHandler.
	 */
	private static final String BILL_AZURE = "BILL_AZURE";
	private static final String BILL_RESOURCE = "BILL_RESOURCE";
	private static final String BILL_RESOURCE_TAG = "BILL_RESOURCE_TAG";
	private static final String BILL_GOOGLE_CLOUD = "BILL_GOOGLE_CLOUD";

	/**
	 * Matched as a prefix, so any destination whose name starts with these characters gets the
	 * BAWS column clauses.
	 */
	private static final String BAWS = "BAWS";
	
	/**
	 * A dataset name such as "DELETE:T1" selects the action; the text after the last separator is
	 * taken as the table name.
	 */
	public static final String BEHAVIOUR_SEPARATOR   = ":";
	public static final String APPEND_BEHAVIOUR_S  = "APPEND";
	public static final String APPEND_BEHAVIOUR   = APPEND_BEHAVIOUR_S + BEHAVIOUR_SEPARATOR;
    public static final String UPDATE_BEHAVIOUR   = "UPDATE" + BEHAVIOUR_SEPARATOR;
    public static final String DELETE_BEHAVIOUR   = "DELETE" + BEHAVIOUR_SEPARATOR;
    public static final String TRUNCATE_BEHAVIOUR = "TRUNCATE" + BEHAVIOUR_SEPARATOR;
    
    /**
     * Delete and sequential update commit once their running count of affected rows exceeds this
     * value, that is, at 2001 or more rows since the last commit.
     */
    private static final int PARTIAL_COMMIT   = 2000;

	/**
	 * Used both in the FIELDS TERMINATED BY clause and between fields in addLine, so the header
	 * and the data rows always agree on the delimiter.
	 */
	private final String FIELD_TERMINATOR = "|";
	/**
	 * Fallback enclose character when load.string.enclose.char is empty.
	 */
	private final String STRING_TERMINATOR = "#";
	
	public static final String PROP_ENCLOSE_STRING = "load.MODINDEX.enclose.columns";
	public static final String PROP_CHAR_LEN = "load.MODINDEX.max.char.length";
	public static final String PROP_OPTIMIZED_OPTIONS = "load.MODINDEX.optimized.options";
	public static final String PROP_REMOVE_CTL_FILE_AFTER_OK_IMPORT = "load.MODINDEX.remove.ctl.after.import";

	/**
	 * Connection used only by the TRUNCATE path; DELETE and UPDATE fetch their own local
	 * DBInterface.
	 */
	private DBInterface dbif;
	
	/**
	 * Written in OPTIONALLY ENCLOSED BY clauses and around flagged fields in addLine;
	 * setEscapeChar refreshes it at the start of load and of every createHandler call.
	 */
	private String encloseString;
	protected String loadername = ORACLE_LOADER_NAME;
	/**
	 * Set to true only when sqlldr exits with 0 outside simulation; exposed through
	 * dataHasBeenLoaded.
	 */
	protected boolean dataLoaded = false;
    
	/**
	 * When "true" in any case, startLoading reports a failed load as duplicates only, provided the
	 * rejected count equals the ORA-00001 count.
	 */
	private String ignore_uc_violations;
	private ArrayList<String> encloseColumns;
	private String maxcharlen;
	
	/**
	 * Incremented before each new handler, so the first handler is 1 and numbers are never reused
	 * within an instance.
	 */
	private int handleridx = 0;
	/**
	 * All maps below are keyed by handler number; closeHandlers clears only the writer map, so
	 * destination, flags, control file path and row count stay available to startLoading.
	 */
	private Map<Integer, BufferedWriter> filehandlermap;
	private Map<Integer, String> destinationmap;
	private Map<Integer, ColumnInfo> colinfomap;
	private Map<Integer, String> ctlmap;
	private Map<Integer, Long> rowstoload;
	
	/**
	 * Switched off only by loadConf, when the optimized options property is "false".
	 */
	private boolean enableOptimizedLoadOptions = true;
	
	/**
	 * Only load assigns this field, and only to true, so once it is set createHandler keeps DS_
	 * columns for every later handler of this instance.
	 */
	private boolean isCustomStructuredDS = false;
	
	/**
	 * Only the per-handler maps are built here; loader properties are read later by loadConf
	 * inside createHandler.
	 */
	public OracleCTLL(){
		super();
		filehandlermap = new HashMap<Integer, BufferedWriter>();
		colinfomap = new HashMap<Integer, OracleCTLL.ColumnInfo>();
		ctlmap = new HashMap<Integer, String>();
		rowstoload = new HashMap<Integer, Long>();
		destinationmap = new HashMap<Integer, String>();
	}
	
	@Override
    public void load(DataSet data) throws Exception{
		
	    setSimulation();
	    
        loadername = ORACLE_LOADER_NAME;
        
        AuditUtil audit = conf.getAuditUtil();
	    
	    // setup delimiter...
		setEscapeChar();
		
	    // This check comes before evalIgnore and before any behaviour, so without a load file name
	    // even TRUNCATE, DELETE and UPDATE datasets are skipped.
	    String name = conf.getPropertyForMod(modindex, "load.MODINDEX.filename");
	    
	    // check to avoid load empty datasets
        String todo = conf.getPropertyForMod(modindex, "general.options.onemptydataset");

	    if (name == null || name.length()==0){
	        log.err("OracleCTLL: Aborting load, load file name not specified",Log.INFO_LOG_LEVEL);
	        return;
	    }
		
		//avoid loading ignored dataset
		if(evalIgnore(data)){
            log.put("OracleCTLL: Dataset "+data.getName()+" has been ignored",Log.VERBOSE_LOG_LEVEL);
            return;    
        }
		
		String dsname = data.getName();
		
		/**
		 * A custom behaviour for data load can be defined
		 * using property: extract.sql.cstbehave=APPEND/TRUNCATE/DELETE/UPDATE
		 */
		String cstbehave = conf.getProperty("extract.sql.cstbehave");
	 
		// The property prefixes the name only when the name has no behaviour prefix and the
		// property is set and does not start with APPEND; for example, cstbehave "delete" and
		// dataset "T1" give "DELETE:T1". An APPEND value leaves the name as it is.
		if (!dsname.startsWith(TRUNCATE_BEHAVIOUR) 
		        && !dsname.startsWith(UPDATE_BEHAVIOUR)
		        && !dsname.startsWith(DELETE_BEHAVIOUR) 
		        && !dsname.startsWith(APPEND_BEHAVIOUR) 
		        && StringTools.notEmpty(cstbehave) 
		        && !cstbehave.toUpperCase().startsWith(APPEND_BEHAVIOUR_S)
		        && !dsname.startsWith(TRUNCATE_BEHAVIOUR) 
		        && !dsname.startsWith(DELETE_BEHAVIOUR) 
		        && !dsname.startsWith(UPDATE_BEHAVIOUR)
		        ){
		    cstbehave = cstbehave.toUpperCase();
		    if(!APPEND_BEHAVIOUR_S.equals(cstbehave)){
		        dsname = cstbehave+BEHAVIOUR_SEPARATOR+dsname;
		    }
		}
		
		// custom structured datasets keep their "DS_" columns
		if (dsname.startsWith(TRUNCATE_BEHAVIOUR)
		        || dsname.startsWith(UPDATE_BEHAVIOUR)
		        || dsname.startsWith(DELETE_BEHAVIOUR)
		        || dsname.startsWith(APPEND_BEHAVIOUR)
		        || data.isCustomStructureData()){
		    
			// Prefixed names and datasets flagged as custom structured make createHandler keep
			// columns starting with "DS_" instead of dropping them.
			isCustomStructuredDS = true;
		}
				
		// strip the behaviour prefix from the table name
		if (dsname.startsWith(TRUNCATE_BEHAVIOUR)){
			// For example, "TRUNCATE:T1" gives idx 9 and dsname "T1"; with more separators in the
			// name only the text after the last one remains.
			int idx= dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			dsname= dsname.substring(idx,dsname.length());
			
			// The whole table is emptied and the method returns, so rows carried by a TRUNCATE
			// dataset are never loaded; in simulation the statement is only logged.
			String sql = "TRUNCATE TABLE " + dsname.toUpperCase();
			if( !simulate){
				log.put(ORACLE_LOADER_NAME + ": executing " +
						"TRUNCATE on table " + dsname,Log.INFO_LOG_LEVEL);
				log.put(ORACLE_LOADER_NAME + ": query: " + sql, Log.VERBOSE_LOG_LEVEL);
				dbif = conf.getDBInterface();
				dbif.prepare(sql);
				dbif.executeUpdate();
			}
			else
				log.put(ORACLE_LOADER_NAME + ": executing " +
						    "TRUNCATE in simulation mode on table " + dsname,
						    Log.INFO_LOG_LEVEL);
			return;
		}
		else if  (dsname.startsWith(DELETE_BEHAVIOUR)){
			int idx= dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			dsname= dsname.substring(idx,dsname.length());
			
			// An empty dataset has no delete keys, so the method returns before building any
			// statement.
			if (data != null && data.size() == 0) return;
			
			// Removal key - used in WHERE clause
			String sql = "DELETE" + " FROM "+dsname.toUpperCase();
			String where = " WHERE ";
			
			String[] cols = data.getColumns();
			
			// the format of the WHERE cause is: 
			// WHERE <col1> = ? [AND <coln> = ?]
			boolean first=true;
			// Every dataset column becomes an equality condition; for example, columns ID and DAY
			// give "DELETE FROM T1 WHERE ID=? AND DAY=?".
			for (int i=0;i<cols.length;i++){
				if(!first) 
					where += " AND ";
				
				where += cols[i] + "=?";
				first = false;
			}
			sql += where;
			
			if (!simulate){
				log.put(ORACLE_LOADER_NAME + ": executing " +
					    "DELETE on table " + dsname,Log.INFO_LOG_LEVEL);
			
				DBInterface dbif = conf.getDBInterface();
				// Null when a dataset column is missing from the table; detectColumnTypes has then
				// already logged the error and set the error status, and no row is deleted.
				ColumnMetadata[] colMetadata = detectColumnTypes(dsname, data.getColumns(), dbif);
				
				if(colMetadata != null){
					long deleted=0;
					int partialc = 0;
					dbif.beginTransaction();
					try{
						
						// One DELETE is run per dataset row, re-prepared each time, and values are
						// bound by position in dataset column order.
						for (int y=0; y<data.size(); y++){
							String[] row = data.getRow(y);
							
							dbif.prepare(sql);
							
							for (int z=0; z<cols.length; z++){
								log.put(ORACLE_LOADER_NAME + ": setting query param: " +
									cols[z] + "=" + row[z],Log.DEBUG_LOG_LEVEL);
								
								setBindingParamBasedOnTableMetadata(dbif,colMetadata[z],z+1,row[z]);
							}
							
							// A failing row is logged and skipped; the loop carries on, and that
							// row adds nothing to the deleted count.
							try{
								dbif.executeUpdate();
								deleted += dbif.getAffectedRows();
								partialc += dbif.getAffectedRows();
							}
							catch(Exception e){
								log.err(e);
							}
							
							// Commits the open transaction in the middle of the loop, so rows
							// deleted before a later failure stay deleted.
							if(partialc > PARTIAL_COMMIT){
								partialc = 0;
								dbif.getConnHandler().commit();
							}
							
						}
					}
					finally{
						// Closes the transaction even when binding throws, because the binding
						// call sits outside the inner catch.
						dbif.endTransaction();
					}
					// The audited figure is the sum of affected rows reported by the driver, not
					// the number of dataset rows.
					if(audit != null)
						audit.auditLoadedRows("CUSTOM_DELETE", deleted);
					log.put(ORACLE_LOADER_NAME + ": deleted " +
								deleted + " rows from table " + 
								dsname,Log.INFO_LOG_LEVEL);
				}
			}
			else{
				log.put(ORACLE_LOADER_NAME + ": executing " +
					    "DELETE in simulation mode on table " + dsname,
					    Log.INFO_LOG_LEVEL);
			}
			return;
			
		}
		else if(dsname.startsWith(UPDATE_BEHAVIOUR)){
		    
			int idx= dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			dsname= dsname.substring(idx,dsname.length());
			
			// With parallelism above 1, a connection queue of that size is created and rows go to
			// parallelUpdater outside simulation. A value that is not an integer makes parseInt throw.
			String p = conf.getProperty("load.cst.updater.parallelism");
			if (StringTools.notEmpty(p)) {
				updaterParallelism = Integer.parseInt(p);
				if (updaterParallelism > 1) {
					connections = new ArrayBlockingQueue<>(updaterParallelism);
				}
				log.put("[ParallelUpdater] Using parallelism: " + updaterParallelism, Log.INFO_LOG_LEVEL);
			}
			
			
			// Rows that match no existing record are collected in toadd, which has the same
			// columns and the stripped table name, and are inserted afterwards through sqlldr.
			String[] dscols = data.getColumns();
			
			//used to insert rows which has not been updated
			DataSet toadd = new DataSet(dsname);
			toadd.setColumns(dscols);
			
			DBInterface dbi = conf.getDBInterface();
			
			// The schema owner is queried and logged only; it does not change the statements built
			// below.
			dbi.prepare("select report_module.get_schema_owner() from dual");
			DataSet schemao = dbi.executeQuery();
			//current schema owner name
			String[] row = schemao.getRow(0);
			log.put("Detected schema owner: " + row[0],
					Log.INFO_LOG_LEVEL);

			//detect table primary key columns
			List<String> colpk = dbi.getPKFields(dsname.toUpperCase());
            log.put("Table " + dsname + " PKs: " + StringTools.join(colpk.toArray(new String[0]),";"),
                    Log.INFO_LOG_LEVEL);
            
            // pk maps primary key column to dataset index; updatec maps every other dataset column
            // to its index and becomes the SET list.
            Map<String, Integer> pk = new HashMap<String, Integer>();
            Map<String, Integer> updatec = new HashMap<String, Integer>();
			
            int i = 0;
            
            // -1 marks a primary key column that has not yet been found among the dataset columns.
            for(String pkcol : colpk){
                pk.put(pkcol.toUpperCase(), -1);
            }
            
			// Matching is case-insensitive because both sides are upper-cased; each non-key
			// dataset column is updated.
			for(String dscolcol : dscols){
			    dscolcol = dscolcol.toUpperCase();
			    if(pk.containsKey(dscolcol))
			        pk.put(dscolcol, i);
			    else
			        updatec.put(dscolcol, i);
			    
			    i++;
			}
			// For example, with key (ID, DAY) and dataset columns (ID, NAME), DAY stays -1 and the
			// dataset is skipped; a table without a primary key is skipped too.
			if (pk.isEmpty() || pk.containsValue(-1)) {
				log.err(ORACLE_LOADER_NAME + ": Table " + dsname + " has no primary key or the dataset lacks a key column. Skip dataset.", Log.INFO_LOG_LEVEL);
				return;
			}
			
			// paramidxar holds dataset column indexes in placeholder order, SET columns first and
			// then key columns; keys holds only the key indexes and is passed to parallelUpdater.
			List<Integer> paramidxar = new ArrayList<Integer>();
			List<Integer> keys = new ArrayList<Integer>();
			
			String sql = "UPDATE "+dsname+" SET ";
			
			int size = updatec.keySet().size();
			i = 0;
			// Placeholders and paramidxar are filled in the same HashMap iteration, so their order
			// matches even though it is not the dataset order; for example, (ID, NAME, VAL) with
			// key ID gives "UPDATE T1 SET NAME=?, VAL=? WHERE ID=? ".
			for(String key : updatec.keySet()){
			    int cidx = updatec.get(key);
			    
			    sql += key + "=?";
			    if(i<size-1)
			    	sql+=", ";
			    
			    paramidxar.add(cidx);
			    i++;
			}
			sql += " WHERE ";
			
			size = pk.keySet().size();
			i = 0;
			for(String key : pk.keySet()){
			    int cidx = pk.get(key);
			    
			    sql += key + "=? ";
                if(i<size-1)
                	sql+="AND ";
                
                paramidxar.add(cidx);
                keys.add(cidx);
                i++;
			}
			
			//number of rows updated in target table
			int executedupdates = 0;
			int toinsert = 0;
			
			ColumnMetadata[] colMetadata = 
			        detectColumnTypes(dsname, data.getColumns(), dbi);
			
			if(colMetadata != null){
        			
				log.put("Starting with update procedure...", Log.INFO_LOG_LEVEL);
				log.put("Executing update statement: " + sql,Log.VERBOSE_LOG_LEVEL);
				
				// The parallel path fills toadd itself, so the number of rows to insert is read
				// from its size afterwards.
				if (updaterParallelism > 1 && !simulate) {
					executedupdates = parallelUpdater(updaterParallelism, data, toadd, sql, colMetadata, paramidxar, keys);
					toinsert = toadd.size();
				} else {
        			long ptime = System.currentTimeMillis();
        			
        			int executed=0;
        			int partialc = 0;
        			try{
        				dbi.beginTransaction();
        
        				dbi.prepare(sql);
        				for(i=0; i<data.size(); i++){
        					executed++;
        					
        					// Logs progress at most every 300000 ms; for example, i=500 of 2000
        					// rows prints 25.00%.
        					if(System.currentTimeMillis()-ptime > 300000L){
        						// 5 minutes
        						ptime = System.currentTimeMillis();
        						log.put(String.format("Update process - processed "+executed+" rows - completion: %.2f%%", 
        						            (((double)i)/data.size()) * 100));
        					}
        					
        					String[] dsrow = data.getRow(i);
        					
        					// Parameter positions start at 1, and each value comes from the
        					// dataset column that paramidxar lists at that position.
        					int paramIndex = 1;
        					for(Integer par : paramidxar){
        						setBindingParamBasedOnTableMetadata(dbi,colMetadata[par],paramIndex, dsrow[par]);
        						paramIndex++;
        					}
        
        					// A 0 return with no affected rows sends the row to toadd for
        					// insertion; affected rows are added to the update and commit
        					// counters; any other return value is logged as an error.
        					if(dbi.executeUpdate() == 0){
        						//no row updated -> new row 
        						if(dbi.getAffectedRows() == 0){
        						    toadd.addRow(dsrow);
        						    toinsert++;
        						}
        						else{
        							executedupdates += dbi.getAffectedRows();
        							partialc += dbi.getAffectedRows();
        						}
        					}
        					else
        						log.err("Error executing update", Log.INFO_LOG_LEVEL);
        					
        					// Partial commits are skipped in simulation, so the rollback below can
        					// undo every update made in that mode.
        					if(partialc > PARTIAL_COMMIT && !simulate){
        						partialc = 0;
        						dbi.getConnHandler().commit();
        					}
        				}
        				
        				if(simulate)
        				    dbi.rollback();
        			}	
        			finally{
        				dbi.endTransaction();
        			}
				}
				String retlogstr = "Updated " + executedupdates + " rows.";
				
				if(audit != null)
					audit.auditLoadedRows("CUSTOM_UPDATE", executedupdates);
				
				if(toinsert > 0)
				    retlogstr += " Now inserting " + toinsert + " rows.";
				log.put(retlogstr,Log.INFO_LOG_LEVEL);
				
				// When every row matched an existing record, no sqlldr run is started.
				if(toinsert==0)
				    return;
				// Drops the reference to the input dataset before the insert load of the unmatched
				// rows.
				data = null;
				
				//switch to the temporary dataset
				long loadedrows = loadInternal(toadd, name, todo, false);
				if(audit != null)
					audit.auditLoadedRows("CUSTOM", loadedrows);
			}
			return;
		}
		else if(data==null || data.size()==0){
			if(todo==null || !todo.equals("IGNORE"))
				log.warning("OracleCTLL: Dataset is empty",Log.INFO_LOG_LEVEL);
			return;
		}
		else if(dsname.startsWith(APPEND_BEHAVIOUR)){
			// Strips the prefix and upper-cases the name, then renames the dataset because
			// createHandler uses data.getName() as the destination table.
			int idx= dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			dsname= dsname.substring(idx,dsname.length()).toUpperCase();
			data.setName(dsname);
		}
		
		// Datasets without a prefix are appended to the table that carries the dataset's own name.
		long loadedrows = loadInternal(data, name, todo, false);
		
		if(audit != null)
			audit.auditLoadedRows("CUSTOM", loadedrows);
		    
    }
	
	/**
	 * Extract table columns for further type detection and binding
	 * @param table
	 * @param columnArrayRef
	 * @return column metadata
	 * @throws SQLException
	 */
	private ColumnMetadata[] detectColumnTypes(String table, String[] columnArrayRef, DBInterface dbif) throws SQLException{
		
		//Extract table column structure
		table = table.toUpperCase();
		
		log.put(ORACLE_LOADER_NAME + ": Table [" + table + "]", Log.DEBUG_LOG_LEVEL);
		
		// Returns metadata in dataset column order: slot i describes dataset column i, found by a
		// case-insensitive match on the table's column names.
		ColumnMetadata[] columnInforFound = new ColumnMetadata[columnArrayRef.length];
		
		HashMap<String, Integer> clHash = new HashMap<String, Integer>(columnArrayRef.length);
		HashSet<String> detectedColumns = new HashSet<String>();
		int i=0;
		// Keys are lower-cased so that they match the lower-cased column names from the table
		// metadata.
		for(String cl: columnArrayRef){
		    clHash.put(cl.toLowerCase(), i++);
		}
		
		// Table columns missing from the dataset are ignored; only dataset columns have to exist
		// in the table.
		List<ColumnMetadata> metadata = dbif.extractTableColumnMetadata(table);
	        
        for(ColumnMetadata c : metadata){
        	
        	String colName = c.columnName.toLowerCase();
            if(clHash.containsKey(colName)){
                detectedColumns.add(colName);		
                int idx = clHash.get(colName);
                columnInforFound[idx] = c;
                
                log.put(ORACLE_LOADER_NAME +
                        ": Table [" + table +"][col:" + c.columnName +"]" + 
                        "[type:" + c.columnType +"]" , Log.DEBUG_LOG_LEVEL);
     
                
            }
        }
        
        // The name-by-name check below runs only if at least one slot stayed empty.
        boolean hasnullref = false;
        for(ColumnMetadata meta : columnInforFound){
        	if(meta == null){
        		hasnullref = true;
        		break;
        	}
        }
        
		// check that all columns from dataset are defined in table
		if(hasnullref){
		    // The first dataset column missing from the table sets the error status and makes the
		    // method return null, which callers use to skip the whole dataset.
		    for(String colindataset : clHash.keySet()){
		        if(!detectedColumns.contains(colindataset)){
		            log.err("Detected a column defined in dataset but not " +
		            		"available in destination table. Missing column " + 
		            		colindataset + " for table " + table + 
		            		" - stopping dataset population");
		            setErrorStatus(true);
		            return null;
		        }
		    }
		}
        
        clHash = null;
        detectedColumns = null;
	    
		return columnInforFound;
	}

    /**
     * Binds one string value according to the column's type: NUMERIC is parsed as a double, CHAR
     * and VARCHAR as strings, DATE and TIMESTAMP through setTSParam. Any other type only logs a
     * warning and leaves the parameter unbound.
     */
    @Override
    protected void setBindingParamBasedOnTableMetadata(DBInterface dbi,
            ColumnMetadata colMetadata, Integer idx, Object paramToBind)
            throws Exception {
        
        if (colMetadata.columnType == ColumnMetadata.ColumnType.NUMERIC) {
        	String v = (String)paramToBind;
        	// An empty string binds a numeric NULL; a non-numeric string makes Double.parseDouble
        	// throw NumberFormatException to the caller.
        	if (StringTools.notEmpty(v)) {
        		Double val = Double.parseDouble(v);
        		dbi.setDoubleParam(idx, val);
        	} else {
        		dbi.setNumParam(idx, null);
        	}
        } else if (colMetadata.columnType == ColumnMetadata.ColumnType.VARCHAR || colMetadata.columnType == ColumnMetadata.ColumnType.CHAR) {
            dbi.setStringParam(idx, (String)paramToBind);
            
        } else if (colMetadata.columnType == ColumnMetadata.ColumnType.TIMESTAMP
        		|| colMetadata.columnType == ColumnMetadata.ColumnType.DATE) {
        	
            dbi.setTSParam(idx, (String) paramToBind);
        } else {
        	log.warning("Unsupported bind parameter - " + colMetadata.columnType, Log.VERBOSE_LOG_LEVEL);
        }
    }

    

    /**
     * Same as the full variant with no column type map, so only the fixed column-name rules apply.
     */
    @Override
    public int createHandler( String destination, String[] cols, String fname,
            int size, boolean disablepartialcommit) throws IOException{
        return createHandler(destination, cols, null, fname, size, disablepartialcommit);
    }
    
    /**
     * True for the three configuration stage destinations, compared by exact name.
     */
    private boolean isAConfigurationDataStage(String destination) {
        return WKLD_CONF_STAGE.equals(destination)
                || SYS_CONF_STAGE.equals(destination)
                || APP_CONF_STAGE.equals(destination);
    }

    @Override
    public int createHandler( String destination, String[] cols, Map<String, String> coltypesmap, String fname,
			int size, boolean disablepartialcommit) throws IOException{

        // Properties are re-read for every handler, so configuration changes between handlers take
        // effect.
        loadConf();

        handleridx++;

        if (coltypesmap == null) {
            coltypesmap = new HashMap<String, String>();
        }
        
        String sequenceColumn = null;
        // Only the first entry typed "SEQUENCE" in HashMap iteration order is used; its column is
        // then filled from the sequence <DESTINATION>_SQN rather than from row data.
        for(String k : coltypesmap.keySet()){
        	String v = coltypesmap.get(k);
        	if("SEQUENCE".equals(v)){
        		sequenceColumn = k.toUpperCase();
        		log.put(ORACLE_LOADER_NAME + 
        				": Detected population of column " + sequenceColumn +
        				" via table sequence " + 
        				destination.toUpperCase() + "_SQN");
        		break;
        	}
        }

        // FileWriter truncates an existing control file of the same name; the path is stored so
        // startLoading can pass it to sqlldr.
        BufferedWriter fh = new BufferedWriter(new FileWriter(fname+CTL_SUFFIX));
		ctlmap.put(handleridx,fname+CTL_SUFFIX);
		filehandlermap.put(handleridx, fh);
		destinationmap.put(handleridx, destination);

		
		// ERRORS is set to the row count plus one, so sqlldr keeps going even if every row is
		// rejected; the ROWS and size values depend on the partial commit flag and the optimized
		// options setting.
		if (disablepartialcommit) {
			fh.write("OPTIONS(ERRORS="+(size+1)+")\n");
		} else if(!enableOptimizedLoadOptions){
            fh.write("OPTIONS(ROWS=1024, ERRORS="+(size+1)+")\n");
        } else {
            fh.write("OPTIONS(ROWS=10000, BINDSIZE=4194304, READSIZE=4194304, ERRORS="+(size+1)+")\n");
      }
		
		// INFILE * makes sqlldr read the data rows that follow BEGINDATA in this same file; APPEND
		// keeps existing rows, and TRAILING NULLCOLS loads missing trailing fields as nulls.
		fh.write("LOAD DATA \n");
		fh.write("INFILE *\n");
		fh.write("APPEND INTO TABLE "+destination+"\n");
		fh.write("FIELDS TERMINATED BY '" + FIELD_TERMINATOR+ "'\n");
		fh.write("TRAILING NULLCOLS\n");
		int i = 0;
		fh.write("(");
		boolean[] skipcols = null;
		boolean[] dtcols = null;
		boolean[] tscols = null;
		boolean[] encloseStrings = null;
		
		// With a sequence column the flag arrays get one extra slot at index cols.length, matching
		// the generated field appended after the loop; that slot is never skipped or enclosed.
		if(StringTools.notEmpty(sequenceColumn)){
			skipcols = new boolean[cols.length + 1];
			dtcols = new boolean[cols.length + 1];
			tscols = new boolean[cols.length + 1];
			encloseStrings = new boolean[cols.length + 1];
			
			int sequenceidx = cols.length;
			  
			skipcols[sequenceidx] = false;
			tscols[sequenceidx] = false;
			dtcols[sequenceidx] = false;
			encloseStrings[sequenceidx] = false;
		}
		else{ 
			skipcols = new boolean[cols.length];
			dtcols = new boolean[cols.length];
			tscols = new boolean[cols.length];
			encloseStrings = new boolean[cols.length];
		}
		boolean written = false;
		// Each column is written to the field list unless it is skipped, and its flags are set by
		// the first matching rule below, so the fixed name rules take precedence over coltypesmap.
		for (;i<cols.length;i++){
			String c = cols[i].toUpperCase();
			// Columns starting with "DS_" are dropped for ordinary datasets, and the sequence
			// column is dropped because its value comes from NEXTVAL.
			if((!isCustomStructuredDS && c.startsWith("DS_") ) || 
				(StringTools.notEmpty(sequenceColumn) && sequenceColumn.equalsIgnoreCase(c))){
				skipcols[i] = true;
			} else {
				skipcols[i] = false;
				if (written) fh.write(",\n");
				fh.write(cols[i]);
				written = true;
			}
			// For configuration stages TS gets no clause; its flag makes addLine cut off
			// fractional seconds.
			if (c.equals("TS") && isAConfigurationDataStage(destination)) { //just a string
				tscols[i] = true;
				encloseStrings[i] = false;
			} else if (c.equals("TS") && !(WKLD_CONF_STAGE.equals(destination) || SYS_CONF_STAGE.equals(destination))) {
				fh.write(" TIMESTAMP 'YYYY-MM-DD HH24:MI:SS.FF' ");
				tscols[i] = false;
				dtcols[i] = false;
				encloseStrings[i] = false;
			} else if (c.equals("INSERTTS") || c.equals("EVENTTS") || c.equals("INTERVENTTS")
					|| c.equals("RESOLUTIONTS") || c.equals("STTRTS") || c.equals("START_TS")
					|| c.equals("EXPIRATION_TS") || c.equals("STRDONE_TS") || c.equals("END_TS")
					|| c.equals("STARTTS") || c.equals("ENDTS") || c.equals("STARTTIME") || c.equals("ENDTIME")
					|| c.equals("PLAYDATE") || c.equals("WARRANTY_DATE") || c.equals("ACTIVATION_DATE")
					|| c.equals("PENDINGTS")  || c.equals("FROMTS") || c.equals("TOTS")
					) {
				// These fixed column names are loaded as DATE, and dtcols makes addLine cut
				// fractional seconds so that the values fit the format.
				fh.write(" DATE 'YYYY-MM-DD HH24:MI:SS' ");
				dtcols[i] = true;
				tscols[i] = false;
				encloseStrings[i] = false;
			} else if (c.startsWith("VALUE") && isAConfigurationDataStage(destination)) {
				// VALUE* columns of configuration stages are enclosed and passed through a SQL
				// REPLACE on the field.
				fh.write(" OPTIONALLY ENCLOSED BY \""+encloseString+"\" \"REPLACE(:value, '^n', '\\n')\" ");
				tscols[i] = false;
				encloseStrings[i] = true;
			} else if (c.equals("TITLE") || c.equals("DESCRIPTION") || c.equals("EPISODEDESCR") || c.equals("EPISODETITLE") || c.equals("EVNT_USERCATEGORY")) {
				fh.write(" CHAR("+maxcharlen+") OPTIONALLY ENCLOSED BY \""+encloseString+"\" ");
				dtcols[i] = false;
				encloseStrings[i] = true;
			} else if (encloseColumns.size() >0 && encloseColumns.contains(c)) {
				fh.write(" CHAR("+maxcharlen+") OPTIONALLY ENCLOSED BY \""+encloseString+"\" ");
				dtcols[i] = false;
				encloseStrings[i] = true;
			} else if( destination.startsWith(BAWS) && c.equals("RATEDESCRIPTION")) {
				fh.write(" CHAR(2000) OPTIONALLY ENCLOSED BY \"" + encloseString + "\" ");
				dtcols[i] = false;
				encloseStrings[i] = true;
			} else if( destination.startsWith(BAWS) && c.equals("USAGETYPE")) {
			    fh.write(" CHAR(200) OPTIONALLY ENCLOSED BY \"" + encloseString + "\" ");
			    dtcols[i] = false;
			    encloseStrings[i] = true;
		    } else if ((BILL_AZURE.equals(destination) || BILL_GOOGLE_CLOUD.equals(destination) || destination.startsWith(BAWS))
					&& c.equals("LINEITEMID")) {
				fh.write(" CHAR(1000) OPTIONALLY ENCLOSED BY \""+encloseString+"\" ");
				dtcols[i] = false;
				encloseStrings[i] = true;
			} else if (((BILL_AZURE.equals(destination) || BILL_GOOGLE_CLOUD.equals(destination) 
					|| BILL_RESOURCE.equals(destination) || BILL_RESOURCE_TAG.equals(destination) || destination.startsWith(BAWS))
					&& c.equals("RESOURCEID"))) {
				fh.write(" CHAR("+maxcharlen+") OPTIONALLY ENCLOSED BY \""+encloseString+"\" ");
				dtcols[i] = false;
				encloseStrings[i] = true;
			} else if (BILL_RESOURCE.equals(destination) && c.equals("NAME")) {
				fh.write(" CHAR(250) OPTIONALLY ENCLOSED BY \""+encloseString+"\" ");
				dtcols[i] = false;
				encloseStrings[i] = true;
			} else if(coltypesmap.containsKey(c)){
				String type = coltypesmap.get(c);
				if(type != null){
					if(type.startsWith("TIMESTAMP")){
						fh.write(" TIMESTAMP 'YYYY-MM-DD HH24:MI:SS.FF' ");
						tscols[i] = false;
						dtcols[i] = false;
						encloseStrings[i] = false;
					}
					else if(type.startsWith("DATE")){
						fh.write(" DATE 'YYYY-MM-DD HH24:MI:SS' ");
						dtcols[i] = true;	
						tscols[i] = false;
						encloseStrings[i] = false;
					}
					else if(type.startsWith("CHAR") || type.startsWith("VARCHAR")){
						// The declared CHAR or VARCHAR type text is written as the sqlldr field
						// type, followed by the enclose clause.
						fh.write(" "+type+" OPTIONALLY ENCLOSED BY \""+encloseString+"\" ");
						dtcols[i] = false;	
						encloseStrings[i] = true;
					}
					else {
						dtcols[i] = false;
						tscols[i] = false;
						encloseStrings[i] = false;
					}
				}
				else
					log.warning("Type for column: " +  c + " is empty. Check ETL definition.", Log.INFO_LOG_LEVEL);
			} else {
				dtcols[i] = false;
				tscols[i] = false;
				encloseStrings[i] = false;
			}
		}
		// The generated sequence field is appended last, after all dataset columns.
		if(StringTools.notEmpty(sequenceColumn)){
			fh.write(",\n");
			//if this sequence does not exists, the loading process will fail
			fh.write(sequenceColumn + " \"" + destination.toUpperCase() + "_SQN.NEXTVAL\" ");
		}
		
		// Flushing leaves a complete header on disk even if no rows are added; every data row then
		// starts on its own line after BEGINDATA.
		fh.write(") \nBEGINDATA");
		fh.flush();
		
	    ColumnInfo inf = new ColumnInfo();
	    inf.skipcols =skipcols; 
	    inf.dtcols = dtcols;
	    inf.encloseStrings = encloseStrings; 
	    inf.tscols = tscols;
	    
		// The row count starts at 0; addLine increments it and startLoading treats 0 as an empty
		// dataset.
		colinfomap.put(handleridx, inf);
		rowstoload.put(handleridx, new Long(0l));
		return handleridx;
	}
	
	/**
	 * Replaces the handler's row count that startLoading checks and returns.
	 */
	protected void setMaxLoadedRows(int handler, Long rows){
		rowstoload.remove(handler);
		rowstoload.put(handler, rows);
	}
	
	@Override
	public void addLine(String[] row, int handler) throws IOException {
		
		// Must run before closeHandlers, which clears the writer map, and the row may not be
		// longer than the column list given to createHandler.
		BufferedWriter fh = filehandlermap.get(handler);
	
		int k = 0;
		boolean written = true;
		// The newline comes before each row, so the first row follows BEGINDATA and the file does
		// not end with an empty line.
		if (written) fh.write("\n");
		written = false;
		
		ColumnInfo inf = colinfomap.get(handler);
	    boolean[] skipcols = inf.skipcols; 
	    boolean[] dtcols = inf.dtcols;
	    boolean[] tscols = inf.tscols;
	    boolean[] encloseStrings = inf.encloseStrings;
	    
		for (;k<row.length;k++){
			if(!skipcols[k]){
				// Values that StringTools.isEmptyWeb treats as empty become "", and the row array
				// passed in is changed in place.
				if (StringTools.isEmptyWeb(row[k])) row[k] = "".intern();
				if (written) fh.write(FIELD_TERMINATOR);
				// Enclose characters inside the value are doubled, so with "#" the value a#b
				// becomes #a##b# in the file.
				if (encloseStrings[k]) {
					fh.write(encloseString);
					row[k] = row[k].replaceAll(encloseString, encloseString+encloseString);
				}
				// A value shaped as yyyy-MM-dd HH:mm:ss with one to three fraction digits loses
				// the dot and the fraction; values of other shapes are written unchanged.
				if (tscols[k] && row[k].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}")) {
					String ts = row[k].substring(0, row[k].indexOf("."));
					fh.write(ts);
				} else if (dtcols[k] && row[k].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}")) {
					String ts = row[k].substring(0, row[k].indexOf("."));
					fh.write(ts);
				} else {
					fh.write(row[k]);
				}
				written = true;
				if (encloseStrings[k]) fh.write(encloseString);
			}
		}
		
		// Counts rows written to this handler; startLoading uses the count to detect an empty
		// dataset and returns it when sqlldr succeeds.
		rowstoload.put(handler, rowstoload.get(handler)+1);

	}

	@Override
	public void closeHandlers() throws IOException {
		// Tries to close every writer, then rethrows only the last IOException seen.
		IOException toLaunch = null;
		for (BufferedWriter w : filehandlermap.values()){
			try{
				w.flush();
				w.close();
			}
			catch(IOException e){
				//continue closing remaining writers
				toLaunch = e;
			}
		}
			
		// Only writers are forgotten; the other per-handler maps stay for startLoading.
		filehandlermap.clear();
		
		if(toLaunch != null){
			throw toLaunch; 
		}
	}

	@Override
	public long startLoading(int handler, String ignore) throws IOException, InterruptedException {
		
	    // An empty handler returns 0 without running sqlldr; the warning is suppressed by "IGNORE"
	    // or by a dataset name starting with "TRUNCATE:".
	    if (rowstoload.get(handler) == 0) {
	    	if (ignore == null || !ignore.equals("IGNORE")) {
	    		String dsnm = conf.getProperty("general.dataset.name");
	    		if (dsnm == null || !dsnm.startsWith("TRUNCATE:")) 
	            log.warning("OracleCTLL: Dataset is empty", Log.INFO_LOG_LEVEL);
	    	}
	        return 0;
	    }
	    
	    log.put("OracleCTLL: Dataset size is " + rowstoload.get(handler)+" -- destination table: "+destinationmap.get(handler),Log.INFO_LOG_LEVEL); 
		
	    boolean removeCtlFilesAfterImport = false;
	    // Only the value "true", in any case, enables deleting the control file after a successful
	    // import.
	    String remctl = conf.getPropertyForMod(modindex, PROP_REMOVE_CTL_FILE_AFTER_OK_IMPORT);
	    if(!StringTools.isEmpty(remctl) && remctl.equalsIgnoreCase(Boolean.TRUE.toString())){
	    	log.put("Removing CTL files after successfully data import.");
	    	removeCtlFilesAfterImport = true;
	    }
		
		String name = ctlmap.get(handler);
		String usr = conf.getPropertyForMod(modindex, "load.MODINDEX.oracle.user");
		String pwd = conf.getPropertyForMod(modindex, "load.MODINDEX.oracle.password");
		String sid = conf.getPropertyForMod(modindex, "load.MODINDEX.oracle.service");
		
		//INTERNAL LOADER - credentials taken from the environment
		String dsloc =  conf.getPropertyForMod(modindex, "load.MODINDEX.oracle.location");
		// With location INTERNAL, user, password and service come from environment variables; an
		// empty DBPWD falls back to SECDBPWD decoded by the configured crypto utility.
		if ("INTERNAL".equals(dsloc)) { //override
			usr = System.getenv("DBUSR");
			pwd = System.getenv("DBPWD");
			if (StringTools.isEmpty(pwd)) {
				pwd = System.getenv("SECDBPWD");
				pwd = conf.getCryptoUtil().decodeString(pwd);
			}
			sid = System.getenv("DBSID");
		}
		
		// Arguments are user@service, the control file and a log file named after the control file
		// plus ".log".
		String[] cmd = new String[4];
		String ctlFile = "";
		// FOR OS DEPENDENCY
		if(EnvConfig.OS().equals("WIN")){
			ctlFile = EnvConfig.convertCygnusDirToWinDir(name);
			cmd[0] = "sqlldr.exe";
		}
		else{
			ctlFile = name;
			cmd[0] = "sqlldr";
		}		
		
		cmd[1] = usr+"@"+sid;
		cmd[2] = "control=" +ctlFile;
		cmd[3] = "log="+ctlFile + ".log";
	
		// The logged command replaces the user with XXX and leaves out the password, which is
		// never part of cmd.
		String cmdLine = cmd[0]+" XXX@"+sid+" "+cmd[2]+" "+cmd[3];
		log.put("Executing SQLLOADER. ControlFile="+ctlFile +" LogFile="+ctlFile+".log",Log.INFO_LOG_LEVEL);
    	log.put("Command ["+cmdLine+"]", Log.VERBOSE_LOG_LEVEL);
		
    	if (!simulate) {
    		long starttime = System.currentTimeMillis();
    		// The password is handed to SysUtils.executeLogging separately from the argument
    		// array; any exit code other than 0 is treated as a failure and leads to parsing the
    		// sqlldr log.
    		int res = SysUtils.executeLogging(cmd, pwd, log);
    		if (res != 0) {
    			dataLoaded = false;
    			
                // If the log cannot be opened, in stays null, the loop below is skipped and every
                // counter keeps its initial value.
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new FileReader(ctlFile+".log"));
                } catch (FileNotFoundException e) {
                    log.err("Cannot open output file"+ctlFile+".log");
                }
    			
    			HashMap<String,Integer> oracle_errors = new HashMap<String,Integer>();
    			// -1 means the matching summary line was not found in the log; the two not-loaded
    			// counters start at 0 so that they are reported only when present.
    			Integer num_loaded = new Integer(-1);
    			Integer num_notloaded_null = new Integer(0);
    			Integer num_notloaded_dataerrors = new Integer(0);
    			Integer num_skipped = new Integer(-1); //Total logical records skipped
    			Integer num_read = new Integer(-1); //Total logical records read
    			Integer num_rejected = new Integer(-1); //Total logical records rejected
    			Integer num_discarded = new Integer(-1); //Total logical records discarded
        		boolean nonDataDependentError = false;
    			
                String line = in != null ? in.readLine() : null;
                Pattern pOra = Pattern.compile("\\s*ORA-(\\d{5})");
                Pattern pRes = Pattern.compile("\\s*(\\d+) Rows successfully loaded");
                Pattern pAllNull = Pattern.compile("\\s+(\\d+) Rows not loaded because all fields were null");
                Pattern pDataErrors = Pattern.compile("\\s+(\\d+) Rows not loaded due to data errors");
                Pattern pSkipped = Pattern.compile("Total logical records skipped:\\s+(\\d+)");
                Pattern pRead = Pattern.compile("Total logical records read:\\s+(\\d+)");
                Pattern pRej = Pattern.compile("Total logical records rejected:\\s+(\\d+)");
                Pattern pDisc = Pattern.compile("Total logical records discarded:\\s+(\\d+)");
    			while(line!=null)
    			{      				
    				if (StringTools.isEmpty(line))
    				{
    					line = in.readLine();
    			    	continue;
    				}
    				// Counts ORA codes per five-digit code; for example, three lines with
    				// ORA-00001 leave "00001" mapped to 3.
    				if (line.startsWith("ORA-"))
    				{
    					Matcher matcher = pOra.matcher(line);
    					while( matcher.find()) {
    						String result = matcher.group(1);
    			    		if (result != null) {
    			    			Integer count = 1;
                				// First occurrence counts 1
                				if (oracle_errors.get(result) == null) {
                				    oracle_errors.put(result, count);
                				    continue;
                				}
                				// subsequent occurences => increment counter
                				count = oracle_errors.get(result);
                				count++;
                				oracle_errors.put(result, count);
			    			}
    					}
    				}
    				else if(line.trim().startsWith("SQL*Loader-605")){
    					
    					//some non data dependent problem
    		        	setErrorStatus(true);
    		        	// Errors of this kind set the error status and add a database-status hint
    		        	// to the final error message.
    		        	nonDataDependentError = true;
    		        	
    		        	log.err("Loader: SQL*Loader-605 - Non-data dependent ORACLE error occurred. Check database " +
    							"availability and instance status." , ETLErrorCode.ETL_FAIL_BCO_DATA_LOAD);
    				}
    				else if(line.trim().startsWith("SQL*Loader-70")){
    		    				
    		    		setErrorStatus(true);
    		    		nonDataDependentError = true;
    		    		
    		           	log.err("Loader: SQL*Loader-70x: ORACLE SQL*Loader fatal error occurred. Check database " +
        							"availability and instance status." , ETLErrorCode.ETL_FAIL_BCO_DATA_LOAD);
    				}
    				else
    				{
    					// Each summary line is matched against the patterns in order, and the
    					// first pattern that matches stores its number.
    					Matcher matcher = null;
    					if((matcher = pRes.matcher(line)).find()){
    						if (matcher.group(1) != null) 				
    						{											
    							num_loaded = Integer.parseInt(matcher.group(1));
    						}
    					}
    					else if((matcher = pAllNull.matcher(line)).find()){
    						if (matcher.group(1) != null) 				
    						{											
    							num_notloaded_null = Integer.parseInt(matcher.group(1)); 
    						}
    					}
    					else if((matcher = pDataErrors.matcher(line)).find()){  
    						if (matcher.group(1) != null) 				
    						{											
    							num_notloaded_dataerrors = Integer.parseInt(matcher.group(1));
    						}
    					}
    					else if((matcher = pSkipped.matcher(line)).find()){  
    						if (matcher.group(1) != null) 				
    						{											
    							num_skipped = Integer.parseInt(matcher.group(1));
    						}
    					}
    					else if((matcher = pRead.matcher(line)).find()){   
    						if (matcher.group(1) != null) 				
    						{											
    							num_read = Integer.parseInt(matcher.group(1));
    						}
    					}
    					else if((matcher = pRej.matcher(line)).find()){   
    						if (matcher.group(1) != null) 				
    						{											
    							num_rejected = Integer.parseInt(matcher.group(1));
    						}
    					}
    					else if((matcher = pDisc.matcher(line)).find()){   
    						if (matcher.group(1) != null) 				
    						{											
    							num_discarded = Integer.parseInt(matcher.group(1));
    						}
    					}
    						
    				}
    				
    				line = in.readLine();
    			}
    			if (in != null) {
    				in.close();
    			}
    			
    			String dsname = conf.getProperty("general.dataset.name");
    			log.warning("Loader - dataset "+ dsname +" - Rows in dataset: " + rowstoload.get(handler), Log.INFO_LOG_LEVEL);
    			log.warning("Loader - dataset "+ dsname +" - Rows read from ctl_file: "+ num_read, Log.INFO_LOG_LEVEL);
    			log.warning("Loader - dataset "+ dsname +" - Rows loaded in Oracle: "+ num_loaded, Log.INFO_LOG_LEVEL);
    			// The returned row count becomes the loaded count from the log, for example 950 of
    			// 1000 rows, or -1 if that line was missing.
    			rowstoload.put(handler, (long)num_loaded.intValue()) ; // Override current data size
    			if (num_notloaded_dataerrors > 0)
    			{
    				ETLErrorCode errorCode = ETLErrorCode.ETL_WARN_SOME_DATA_DISCARDED;
    				
    				log.warning("Loader - dataset "+ dsname +" - Not Loaded because of data errors: "+ num_notloaded_dataerrors, errorCode);
    			}
    			if (num_notloaded_null > 0)
    			{
    				ETLErrorCode errorCode = ETLErrorCode.ETL_WARN_SOME_DATA_DISCARDED;
    				
    				log.warning("Loader - dataset "+ dsname +" - Not Loaded because of all null fields: "+ num_notloaded_null, errorCode);
    			}
    			if (num_skipped > 0)
    			{
    				log.put("Loader - dataset "+ dsname +" - Logical records skipped: "+ num_skipped, Log.INFO_LOG_LEVEL);
    			}
    			if (num_rejected > 0)
    			{
    				log.put("Loader - dataset "+ dsname +" - Logical records rejected: "+ num_rejected, Log.INFO_LOG_LEVEL);
    			}
    			if (num_discarded > 0)
    			{
    				log.put("Loader - dataset "+ dsname +" - Logical records discarded: "+ num_discarded, Log.INFO_LOG_LEVEL);
    			}
    			
    			Integer value = null;
				// Each ORA code is logged with its count; code 14400 also sets the error status
				// and marks the failure as not data-dependent.
				for (String colkey : oracle_errors.keySet()) {
					value = oracle_errors.get(colkey);
					if ("00001".equals(colkey)) {
				    	log.err("Loader - dataset "+ dsname +" - " + "[ORA-00001] Unique constraints violations count : " + value,
				    			ETLErrorCode.ETL_ERROR_LOADING_DATA_TO_BCO_DB);
					} else if ("01400".equals(colkey)) {
				    	log.err("Loader - dataset "+ dsname +" - " + "[ORA-01400] Null values count :" + value,
				    			ETLErrorCode.ETL_ERROR_LOADING_DATA_TO_BCO_DB);
					} else if ("01841".equals(colkey) || "01843".equals(colkey) || "01847".equals(colkey) ||
	                        "01850".equals(colkey) || "01851".equals(colkey) || "01852".equals(colkey)) {
				    	log.err("Loader - dataset "+ dsname +" - " + "[ORA-" + colkey + "] Wrong date format count: " + value,
				    			ETLErrorCode.ETL_ERROR_LOADING_DATA_TO_BCO_DB);
					} else if ("14400".equals(colkey)) {
				    	log.err("Loader - dataset "+ dsname +" - " + "[ORA-" + colkey + "] Inserted partition key does not map to any partition. Check database status and run Database Space Manager task.",
				    	        ETLErrorCode.DB_PARTITIONING);
				    	setErrorStatus(true);
				    	nonDataDependentError = true;    				
				    } else {
					    log.err("Loader - dataset "+ dsname +" - " + "[ORA-" + colkey + "] count: " + value,
					    		ETLErrorCode.ETL_ERROR_LOADING_DATA_TO_BCO_DB);
					}
				}

                // For example, 5 rejected records and 5 ORA-00001 occurrences with the flag on are
                // logged as duplicates only; if no ORA-00001 was seen, the comparison with null is
                // false and the error path runs.
                if (!StringTools.isEmpty(ignore_uc_violations) &&
                		Boolean.TRUE.toString().equalsIgnoreCase(ignore_uc_violations) &&
    					num_rejected.equals(oracle_errors.get("00001"))) {
    				log.put("Load completed with exit code " + res + "(" + num_rejected + " duplicated rows)", Log.INFO_LOG_LEVEL);
    			} else {
    				String logline = "Load completed with exit code " + res + ". Check " + ctlFile + ".log for additional " +
							"details.";
        			String badfile = getBadFileIfAny(ctlFile);
        			if(badfile != null){
        				logline += " Rejected samples are stored in "+badfile+" file.";
        			}
    				log.err(logline, Log.INFO_LOG_LEVEL);
    				if (nonDataDependentError){
            			log.err("Errors are not data-dependent. Check database status.", Log.INFO_LOG_LEVEL);
        			}
    			}
    		} else {
    		    // Elapsed time uses integer division, so 150000 ms is reported as 2 min.
    		    log.put("Load completed successfully - exit code: " + res + 
    		    		" - load executed in " + (System.currentTimeMillis() - starttime)/(1000*60) + " min" ,Log.INFO_LOG_LEVEL);
    		    dataLoaded = true;
    		    
    		    // The result of File.delete is ignored; the load has already succeeded.
    		    if(removeCtlFilesAfterImport){
    		        try{
    		        	File todel = new File(ctlFile);
    		        	todel.delete();
    		        }
    		        catch(Exception e){
    		        	//never mind.. fire and forget approach - the data are correctly loaded
    		        }
    		    }
    		}
    	} else {
    		log.put("Simulation mode, SQLLOADER not executed",Log.INFO_LOG_LEVEL);
    		dataLoaded = false;
    	}
    	// Reports the files left for inspection: the control file unless removal is configured,
    	// the sqlldr log if present, and the .bad file when data was not loaded.
    	ArrayList<String> outfiles = new ArrayList<String>(3);
		if(!removeCtlFilesAfterImport) //true by default
    		outfiles.add(ctlFile);
		File tf  = new File(ctlFile+".log");
    	if(tf.exists())
    		outfiles.add(ctlFile+".log");
    	
    	if(!dataLoaded){
    		//some fails - check sqlldr discarded 
    		String badfile = getBadFileIfAny(ctlFile);
    		if(badfile != null){
    			outfiles.add(badfile);
    		}
    	}
    	
		log.output("[" + loadername + "] " + StringTools.join(outfiles, ";"),Log.INFO_LOG_LEVEL);
    	return rowstoload.get(handler);
	}

    /**
     * Removes every ".ctl" from the path and appends ".bad"; for example, /tmp/x.ctl gives
     * /tmp/x.bad, returned only if that file exists.
     */
    private static String getBadFileIfAny(String ctlFile) {
	String badfile = ctlFile.replace(".ctl", "") + ".bad";
	File tf = new File(badfile);
	if(tf.exists())
		return badfile;
	return null;
    }

	/**
	 * Runs the full handler sequence for one dataset and returns the count from startLoading;
	 * closeHandlers closes all open writers, including those of any earlier handler still open.
	 */
	@Override
	protected long loadInternal(DataSet data, String name, String optignore, boolean disablepartialcommit) throws Exception {
        int handler = createHandler(data.getName(), data.getColumns(),
                data.getColumnTypesMap(), name, data.size(), disablepartialcommit);
        for (int i = 0; i < data.size(); i++) {
            String[] row = data.getRow(i);
            addLine(row, handler);
        }
        closeHandlers();
        return startLoading(handler, optignore);
	}
	
	/**
	 * This method return the loading success status
	 * @return indicate the status of the loading process
	 */
	protected boolean dataHasBeenLoaded(){
		// True only after the most recent startLoading run ended with exit code 0 outside
		// simulation.
		return dataLoaded;
	}
	
	private void setEscapeChar(){
		// setup delimiter...
		encloseString = conf.getProperty("load.string.enclose.char");
		// An empty property falls back to "#".
		if(StringTools.isEmpty(encloseString))
			encloseString = STRING_TERMINATOR;
	}
	
	/**
	 * Refreshes simulation, enclose character and per-module settings before each handler is
	 * created.
	 */
	private void loadConf(){
	    setSimulation();
	    
		setEscapeChar();
		ignore_uc_violations = conf.getPropertyForMod(modindex, "load.MODINDEX.ignore.uniqueconstraint");
		
		String encloseprt = conf.getPropertyForMod(modindex, PROP_ENCLOSE_STRING);
		
		encloseColumns = new ArrayList<String>();
		
		if(!StringTools.isEmpty(encloseprt)){
			// For example, "title;name" gives TITLE and NAME, and empty entries between separators
			// are dropped.
			String[] encloseEntries = encloseprt.split(";");
			for(String entry : encloseEntries){
				if(!StringTools.isEmpty(entry))
					encloseColumns.add(entry.toUpperCase());
			}
		}
		
		maxcharlen = conf.getPropertyForMod(modindex, PROP_CHAR_LEN);
		if(StringTools.isEmpty(maxcharlen))
			maxcharlen = MAX_CHAR_LEN;
		
		String optimizedOptions = conf.getPropertyForMod(modindex, PROP_OPTIMIZED_OPTIONS);
		// Only the value "false", in any case, switches to the smaller OPTIONS line; nothing in
		// this class switches it back.
		if(!StringTools.isEmpty(optimizedOptions) && 
				Boolean.FALSE.toString().equalsIgnoreCase(optimizedOptions))
		    enableOptimizedLoadOptions = false;
	}
	
	/**
	 * Per-handler flags indexed like the column array given to createHandler: skipped columns,
	 * date and timestamp columns whose fraction is cut, and enclosed columns.
	 */
	private class ColumnInfo{
		public boolean[] skipcols;
		public boolean[] dtcols;
		public boolean[] tscols;
		public boolean[] encloseStrings;
	}
	
}
