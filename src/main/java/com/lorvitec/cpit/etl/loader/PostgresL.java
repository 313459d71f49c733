package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.ColumnMetadata;
import com.lorvitec.cpit.etl.ColumnMetadata.ColumnType;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.ETLErrorCode;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.util.math.MathTools;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.tomcat.dbcp.dbcp2.DelegatingConnection;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;

public class PostgresL extends InternalBCOLoader {
	
	
	
	/**
	 * Used both to quote fields in the control file and in the COPY QUOTE clause, so the two
	 * always agree.
	 */
	public static final char QUOTE_CHAR='"';
	
	/** Suffix to be used to build the control file name */
	private static final String PSQL_SUFFIX = ".psql";
	
	/** Suffix to be used to build the bad control file name */
	private static final String BAD_SUFFIX = ".bad";
	
	/** Name of the loader used in the output */	
	private static final String LOADER_NAME = "[PostgresL]";
	
	/**
	 * When dataset name begins with the TRUNCATE string, a table truncation is expected. The expected dataset name is TRUNCATE:<table to truncate>
	 */
	public static final String BEHAVIOUR_SEPARATOR=":";
	public static final String APPEND_BEHAVIOUR_S="APPEND";
	public static final String APPEND_BEHAVIOUR=APPEND_BEHAVIOUR_S+BEHAVIOUR_SEPARATOR;
	public static final String UPDATE_BEHAVIOUR="UPDATE"+BEHAVIOUR_SEPARATOR;
	public static final String DELETE_BEHAVIOUR="DELETE"+BEHAVIOUR_SEPARATOR;
	public static final String TRUNCATE_BEHAVIOUR="TRUNCATE"+BEHAVIOUR_SEPARATOR;

	
	/** Database location api */
	private final String PROP_PGLDBLOC = "load.MODINDEX.pg.url";

	/** Database user api */
	private final String PROP_PGLOUSR = "load.MODINDEX.pg.user";

	/** Database password api */
	private final String PROP_PGLOPWD = "load.MODINDEX.pg.password";
	
	/** Prop retry load api */
	private final String PROP_PGRETRYL = "load.MODINDEX.pg.retry.load";

	
	/**
	 * Database connection used by the loader
	 */
	private DBInterface dbif;
	
	// Flag that tells if data has been loaded
	protected boolean dataLoaded=false;
	
	// Flag enables reloading to discover bad samples
	private boolean reloadSamplesInCaseOfError=true;
	
	/**
	 * Store destination table information
	 */
	private class InternalDatabaseTableInfo{
		/**
		 * Control file writer for this handler. associatedBadFile stays null until a row is
		 * rejected.
		 */
		public BufferedWriter fileHandler=null;
		public BufferedWriter associatedBadFile=null;
		public String destinationTable;
		public String[] destinationTableColumns;
		public ColumnMetadata[] columnInfo;
		public String ctl;
		
		public Long rowsToLoad;
		
		public void incrementRowsToLoad(){
			rowsToLoad++;
		}
		
	}
	
	/**
	 * Last assigned handler index
	 */
	private int handleridx=0;
	
	/**
	 * Maps handler ids to their table info. Entries are never removed.
	 */
	private Map<Integer, InternalDatabaseTableInfo> databaseInfoHandler = new HashMap<Integer, PostgresL.InternalDatabaseTableInfo>();
	
	private ArrayList<DBInterface> connectionToClose = new ArrayList<DBInterface>();
	
	
	@Override
	public void load(DataSet data) throws Exception{
		// load configurable parameters
		setSimulation();
		
		// Get audit info
		AuditUtil audit= conf.getAuditUtil();

		// Gets data file name
		String name=conf.getPropertyForMod(modindex,"load.MODINDEX.filename");		
		String todo=conf.getPropertyForMod(modindex,"general.options.onemptydataset");
		String dsname=data.getName();
		
		if(StringTools.isEmpty(name)){
			log.err(LOADER_NAME+": Aborting load, load file name not specified", Log.INFO_LOG_LEVEL);
			return;
		}else if(StringTools.isEmpty(dsname)){
			log.err(LOADER_NAME+": No dataset name specified. Skip dataset.", Log.INFO_LOG_LEVEL);
			return;
		}else if(evalIgnore(data)){
			log.put(LOADER_NAME+": Dataset "+data.getName()+" has been ignored",Log.VERBOSE_LOG_LEVEL);
			return;
		}
		
		// When dynamic behaviour is enabled
		// behaviour is inserted within the dataset name
		String cstbehave = conf.getProperty("extract.sql.cstbehave");
		// When the dataset name has no behaviour prefix and extract.sql.cstbehave is set to
		// something other than APPEND, that value is upper-cased and prepended. For example,
		// cstbehave "truncate" with dataset "T1" becomes "TRUNCATE:T1".
		if(	!dsname.startsWith(TRUNCATE_BEHAVIOUR) &&
			!dsname.startsWith(UPDATE_BEHAVIOUR) &&
			!dsname.startsWith(DELETE_BEHAVIOUR) &&
			!dsname.startsWith(APPEND_BEHAVIOUR) &&
			StringTools.notEmpty(cstbehave) && !cstbehave.toUpperCase().startsWith(APPEND_BEHAVIOUR_S)){
			if(	!dsname.startsWith(TRUNCATE_BEHAVIOUR) &&
				!dsname.startsWith(DELETE_BEHAVIOUR) &&
				!dsname.startsWith(UPDATE_BEHAVIOUR)){
				cstbehave = cstbehave.toUpperCase();
				if(!APPEND_BEHAVIOUR_S.equals(cstbehave)) dsname=cstbehave+BEHAVIOUR_SEPARATOR+dsname;
			}
		}
		
		/* Understanding behaviour commands in dataset name */
		if(dsname.startsWith(TRUNCATE_BEHAVIOUR)){
			// load handling truncate data
			int idx = dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			// The table name is whatever follows the last ':'. For example, "TRUNCATE:DELETE:t"
			// yields "t".
			dsname = dsname.substring(idx,dsname.length());
			// Now running query	
			String sql="TRUNCATE TABLE "+dsname;
			if(!simulate){
				log.put(LOADER_NAME+": executing TRUNCATE on table "+dsname,Log.INFO_LOG_LEVEL);
				log.put(LOADER_NAME+": query: "+sql, Log.VERBOSE_LOG_LEVEL);
				dbif=getBCOInternalDatabaseConnection();
				if(dbif != null){
					dbif.prepare(sql);					
					dbif.executeUpdate();
				}
			}else{
				log.put(LOADER_NAME+": executing TRUNCATE in simulation mode on table "+dsname,Log.INFO_LOG_LEVEL);
			}
		}else
		if(dsname.startsWith(DELETE_BEHAVIOUR)){
			int idx = dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			dsname = dsname.substring(idx,dsname.length());
			if(data != null && data.size() == 0){return;}
			// Every dataset column becomes an equality condition. For columns id,sent this gives
			// "DELETE FROM t WHERE id=? AND sent=?", run once per row.
			String sql="DELETE FROM "+dsname;
			String where=" WHERE ";
			String[] cols = data.getColumns();
			boolean first = true;
			for(int i=0; i<cols.length; i++){
				if(!first) where+=" AND ";
				// id=? or, eg, send=?
				where+=cols[i]+"=?";
				first=false;
			}
			sql+=where;
			
			if(!simulate){
				log.put(LOADER_NAME+": executing DELETE on table "+dsname,Log.INFO_LOG_LEVEL);
				DBInterface dbif=getBCOInternalDatabaseConnection();
				if(dbif==null) return;
				// Returns null when a dataset column is missing from the table, in which case
				// nothing is deleted.
				ColumnMetadata[] colMetadata = detectColumnTypes(dsname, data.getColumns(), dbif);
				if(colMetadata != null){
					int partialc=0;
					dbif.beginTransaction();
					try {
						if(dbif != null){
							long deleted=0;
							for(int y=0; y<data.size(); y++){
								String[] row = data.getRow(y);
								dbif.prepare(sql);
								for(int z=0; z<cols.length; z++){
									log.put(LOADER_NAME+": setting query param: "+cols[z]+"="+row[z], Log.DEBUG_LOG_LEVEL);
									setBindingParamBasedOnTableMetadata(dbif, colMetadata[z], z+1, row[z]);
								}
								// A failing row is logged and skipped so the remaining rows are
								// still processed.
								try{
									dbif.executeUpdate();
									deleted+=dbif.getAffectedRows();
								}catch(Exception e){									
									log.err(e);
								}
								if(partialc > PARTIAL_COMMIT){
									partialc=0;
									dbif.getConnHandler().commit();
								}
							}
							if(audit!=null)audit.auditLoadedRows("CUSTOM_DELETE", deleted);
							log.put(LOADER_NAME+": deleted "+deleted+" rows from table "+dsname, Log.INFO_LOG_LEVEL);
						}
						
					}finally{
						dbif.endTransaction();
					}
				}	
				// a connection opened from load.N.pg.url is closed here, as no COPY follows
				if(connectionToClose.remove(dbif)) dbif.disconnect();
			}else{
				log.put(LOADER_NAME+": executing DELETE in simulation mode on table "+dsname,Log.INFO_LOG_LEVEL);
			}
		}else
		if(dsname.startsWith(UPDATE_BEHAVIOUR)){
			// load handling replace data
			int idx = dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
			dsname = dsname.substring(idx,dsname.length());
			String p = conf.getProperty("load.cst.updater.parallelism");
			if(StringTools.notEmpty(p)){
				updaterParallelism = Integer.parseInt(p);
				/** Max number of connections to be used for parallel update processing */
				if(updaterParallelism > 1) connections = new ArrayBlockingQueue<DBInterface>(updaterParallelism);
				log.put("[ParallelUpdater] Using parallelism: "+updaterParallelism,Log.INFO_LOG_LEVEL);
			}
			// receive a list of elements to use as columns in the where clause and a list of elements to use as columns in the update clause
			String dscols[]=data.getColumns();
			DataSet toadd = new DataSet(dsname);
			toadd.setColumns(dscols);
			DBInterface dbi=getBCOInternalDatabaseConnection();
			if(dbi==null) return;
			// The key lookup is tried with the upper-case table name first, then the lower-case
			// one.
			List<String> colpk = dbi.getPKFields(dsname.toUpperCase());
			if(colpk==null||colpk.size()==0) colpk = dbi.getPKFields(dsname.toLowerCase());
			log.put("Table "+dsname+" PKs: "+StringTools.join(colpk.toArray(new String[0]), ";"),Log.INFO_LOG_LEVEL);

			Map<String, Integer> pk = new HashMap<String, Integer>();
			Map<String, Integer> updatec = new HashMap<String, Integer>();
			// Key columns start at -1 and take the dataset column index when the names match,
			// compared in upper case.
			for(String pkcol:colpk)pk.put(pkcol.toUpperCase(), -1);
			int i=0;
			for(String dscolcol:dscols){
				dscolcol=dscolcol.toUpperCase();
				if(pk.containsKey(dscolcol))pk.put(dscolcol, i);
				else updatec.put(dscolcol, i);
				i++;
			}
			if(pk.isEmpty() || pk.containsValue(-1)){
				log.err(LOADER_NAME+": Table "+dsname+" has no primary key or the dataset lacks a key column. Skip dataset.", Log.INFO_LOG_LEVEL);
				return;
			}
			
			// SET and WHERE placeholders are built in the same loops that fill paramidxar, so the
			// bind order always matches the SQL text. For columns ID,NAME,VAL with key ID this
			// gives "UPDATE t SET NAME=?, VAL=? WHERE ID=? " (SET order follows HashMap iteration)
			// and paramidxar [1,2,0].
			List<Integer> paramidxar = new ArrayList<Integer>();
			List<Integer> keys=new ArrayList<Integer>();
			
			// Assemble query
			String sql="UPDATE "+dsname+" SET ";
			int size=updatec.keySet().size();
			i=0;
			for(String key:updatec.keySet()){
				sql+=key+"=?";
				if(i<size-1) sql+=", ";
				paramidxar.add(updatec.get(key));
				i++;
			}
			sql+=" WHERE ";
			size=pk.keySet().size();
			i=0;
			for(String key:pk.keySet()){				
				sql+=key+"=? ";
				if(i<size-1) sql+="AND ";
				
				keys.add(pk.get(key));
				paramidxar.add(pk.get(key));
				i++;
			}
			
			ColumnMetadata[] colMetadata = detectColumnTypes(dsname, dscols, dbi);
			if(colMetadata != null){
				log.put("Starting with update procedure...",Log.INFO_LOG_LEVEL);
				log.put("Executing update statement: "+sql, Log.VERBOSE_LOG_LEVEL);
				
				// create a pool executor with module specific parallelism
				int executedupdates=0, toinsert=0;
				if(updaterParallelism > 1 && !simulate){
					executedupdates=parallelUpdater(updaterParallelism, data,
							toadd, sql, colMetadata, paramidxar, keys);
					toinsert=toadd.size();
				}else{
					long ptime=System.currentTimeMillis();
					int executed=0;
					int partialc=0;
					dbi.beginTransaction();
					dbi.prepare(sql);
					for(i=0; i<data.size(); i++){
						executed++;
						// notify progress
						if((System.currentTimeMillis()-ptime) > (5*60*1000)){
							log.put(String.format("Update process - processed "+executed+" rows - completion: %.2f%%", (((double)i/(double)data.size())*100d)));
							ptime=System.currentTimeMillis();
						}
						String[] dsrow = data.getRow(i);
						// performing parameter binding
						int paramIndex=1;
						for(Integer par:paramidxar){
							setBindingParamBasedOnTableMetadata(dbi, colMetadata[par], paramIndex, dsrow[par]);
							paramIndex++;
						}
						// performing binding - execute update
						if(dbi.executeUpdate() == 0){
							if(dbi.getAffectedRows()==0){
								// The execution returned no rows - so I want to add new record
								toadd.addRow(dsrow);
								toinsert++;
							}else{
								executedupdates=(int)(executedupdates+dbi.getAffectedRows());
								partialc=(int)(partialc+dbi.getAffectedRows());
							}
						}else{
							log.err("Error executing update",Log.INFO_LOG_LEVEL);
						}
						// force commit
						if(partialc > PARTIAL_COMMIT && !simulate){
							partialc=0;
							dbi.getConnHandler().commit();
						}
					}
					// In simulation mode the pending updates are rolled back before the
					// transaction ends.
					if(simulate) dbi.rollback(); // simulation mode: discard the updates
					dbi.endTransaction();
				}
				String retlogstr="Updated "+executedupdates+" rows.";
				if(audit!=null)audit.auditLoadedRows("CUSTOM_UPDATE", executedupdates);
				if(toinsert>0) retlogstr+=" Now inserting "+toinsert+" rows.";
				log.put(retlogstr,Log.INFO_LOG_LEVEL);
				if(toinsert==0) return;
				data=null;
				// The rows that matched nothing are inserted through the normal file and COPY
				// path.
				long loadedrows = loadInternal(toadd, name, todo, false);
				if(audit!=null)audit.auditLoadedRows("CUSTOM", loadedrows);
			}
		}else {
			// An empty dataset is skipped, with a warning unless general.options.onemptydataset is
			// IGNORE.
			if(data == null || data.size() == 0){
				if(todo==null || !todo.equals("IGNORE")) log.warning(LOADER_NAME+": Dataset is empty",Log.INFO_LOG_LEVEL);				
				return;
			}
			// I want to force table name update!
			if(dsname.startsWith(APPEND_BEHAVIOUR)){
				int idx = dsname.lastIndexOf(BEHAVIOUR_SEPARATOR)+1;
				dsname = dsname.substring(idx,dsname.length()).toUpperCase();
				data.setName(dsname);
			}
			long loadedrows = loadInternal(data, name, todo, false);
			if(audit!=null)audit.auditLoadedRows("CUSTOM", loadedrows);
		}
	}
	
	/**
	 * Gets database connection
	 * @return
	 */
	private DBInterface getBCOInternalDatabaseConnection(){
		String url=conf.getPropertyForMod(modindex, "load.MODINDEX.pg.url");
		// "INTERNAL" or an empty URL reuses the shared connection from conf. That connection is
		// not added to connectionToClose, so it is never disconnected here.
		if("INTERNAL".equals(url)||StringTools.isEmpty(url)){
			log.put(LOADER_NAME+": Using internal BCO database connection", Log.VERBOSE_LOG_LEVEL);
			return conf.getDBInterface();
		}
		return getNewBCODatabaseConnection();
	}
	
	/**
	 * Gets pg database connection
	 * @return
	 */
	private DBInterface getNewBCODatabaseConnection(){
		DBInterface dbif = new DBInterface();
		String url=conf.getPropertyForMod(modindex, PROP_PGLDBLOC);
		if(!"INTERNAL".equals(url) && !StringTools.isEmpty(url)){
		// Connect to the specified database
			String user = conf.getPropertyForMod(modindex,PROP_PGLOUSR);
			String pass = conf.getPropertyForMod(modindex,PROP_PGLOPWD);
		
			try {
				dbif.connect("org.postgresql.Driver",url,user,pass);
				log.put(LOADER_NAME+": Created a new database connection to "+url+" with user "+user, Log.VERBOSE_LOG_LEVEL);
				// Only connections opened from an explicit URL are tracked. startLoading
				// disconnects them when no external connection is provided, DELETE its own.
				connectionToClose.add(dbif);
				return dbif;
			}catch (Exception e) {
				log.err(LOADER_NAME+": Cannot perform connection to database "+url+" with user "+user+ "- Reason: "+StringTools.getStacktrace(e), ETLErrorCode.ETL_FAIL_WRONG_DB_CONN_PARAM);
				// Returns null on failure, and callers must check for it.
				return null;
			}
		}
		// Connect to the internal database
		try {
			dbif.connect("org.postgresql.Driver","INTERNAL",null,null);
			log.put(LOADER_NAME+": Got internal db connection", Log.VERBOSE_LOG_LEVEL);
			return dbif;
		}catch (Exception e) {
			log.err(LOADER_NAME+": Cannot perform connection to internal database - Reason: "+StringTools.getStacktrace(e), ETLErrorCode.ETL_FAIL_WRONG_DB_CONN_PARAM);
			return null;
		}
	}
	
	@Override
	public int createHandler(String destination, String[] cols, String fname, int size, boolean disablepartialcommit) throws IOException{
		return createHandler(destination, cols, null, fname, size, disablepartialcommit);		
	}
	
	@Override
	public int createHandler(String destination, String[] cols, Map<String,String> coltypesmap, String fname, int size, boolean disablepartialcommit) throws IOException{
		loadConf();
		// Handler ids start at 1 and grow by one with every call.
		handleridx++;
		
		InternalDatabaseTableInfo infoObj = new InternalDatabaseTableInfo();
		// The control file is fname + ".psql" and any bad file is that name + ".bad". For example,
		// "out" gives "out.psql" and "out.psql.bad".
		infoObj.ctl=fname+PSQL_SUFFIX;
		// FileWriter overwrites an existing file with the same name.
		infoObj.fileHandler = new BufferedWriter(new FileWriter(infoObj.ctl));
		infoObj.destinationTable=destination;
		infoObj.destinationTableColumns=cols;
		
		// Must be set before addLine calls incrementRowsToLoad, because a null Long would fail on
		// unboxing.
		infoObj.rowsToLoad= new Long(0);
		
		// Extract table column types from metadata because fields are
		// written differently depending on their type
		try {
			// columnInfo stays null when a dataset column is missing from the table.
			infoObj.columnInfo=detectColumnTypes(destination, cols, dbif);		
		} catch (SQLException e) {			
			log.err(LOADER_NAME+": Cannot detect column types: "+StringTools.getStacktrace(e));
		}
		
		// Write table name to dataset
		infoObj.fileHandler.write("#DESTINATION: "+destination+"\n");
		infoObj.fileHandler.flush();
		
		// And put in info
		databaseInfoHandler.put(handleridx, infoObj);
		
		return handleridx;
	}	
	
	/**
	 * Detect table column types starting from table name and table column
	 * array definition
	 * @param table
	 * @param columnArrayRef
	 * @return
	 * @throws SQLException 
	 */
	private ColumnMetadata[] detectColumnTypes(String table, String[] columnArrayRef, DBInterface dbif) throws SQLException{
		// Matching is case-insensitive: the table name and the column names on both sides are
		// lower-cased.
		table=table.toLowerCase();
		ColumnMetadata[] columnInforFound =new ColumnMetadata[columnArrayRef.length];
		HashMap<String, Integer> clHash = new HashMap<String, Integer>(columnArrayRef.length);
		HashSet<String> detectedColumns = new HashSet<String>();
		
		int i=0;
		for(String cl: columnArrayRef){			
			clHash.put(cl.toLowerCase(), i);			
			i++;
		}
			
		List<ColumnMetadata> metadata = dbif.extractTableColumnMetadata(table);
		for( ColumnMetadata c: metadata){
			String colName=c.columnName.toLowerCase();
			if(clHash.containsKey(colName)){
				detectedColumns.add(colName);
				int idx=clHash.get(colName);
				columnInforFound[idx] = c;
				log.put(LOADER_NAME+": Table ["+table+"][col:"+c.columnName+"][type:"+c.columnType+"]", Log.DEBUG_LOG_LEVEL);
			}
		}
		
		// A null slot means a dataset column has no match in the table metadata.
		boolean hasnullref=false;
		for (ColumnMetadata meta:columnInforFound){
			if(meta==null){
				hasnullref=true;
				break;
			}
		}
		// stop if a dataset column is missing in the destination table
		if(hasnullref){
			for(String colindataset:clHash.keySet()){
				if(!detectedColumns.contains(colindataset)){
					log.err("Detected a column defined in dataset but not available in destination table. " +
							"Missing column "+colindataset+" for table "+table+" - stopping dataset population");
					setErrorStatus(true);
					// Callers get null and the loader's error status is set.
					return null;
				}
			}
		}
		clHash=null;
		detectedColumns=null;
		
		return columnInforFound;
	}
	
	protected void setMaxLoadedRows(int handler, Long rows){
		databaseInfoHandler.get(handler).rowsToLoad=rows;		
	}
	
	/**
	 * Quotes elements in file
	 * @param field
	 * @param destinationLine
	 */
	private static void quoting(String field, StringBuilder destinationLine){
		destinationLine.append(QUOTE_CHAR).append(field).append(QUOTE_CHAR);
	}
	
	
	private static void createCSVLine(String[] line, 
							   ColumnMetadata[] metadata, 
							   StringBuilder destinationLine) throws MalformedInputRowExcpetion{
		
		if(destinationLine == null) destinationLine = new StringBuilder();
		
		for(int i=0; i<line.length; i++){
			
			// If the field is null there's no particular check to preform in case
			// null fields are allowed
			if(StringTools.notEmpty(line[i])){
				
				
				// Numbers are written unquoted and must pass MathTools.isNumber, otherwise the row
				// is rejected.
				if(metadata[i].columnType == ColumnType.NUMERIC){
					// Return if this is not a number - malformed string detected					
					if(!MathTools.isNumber(line[i])) throw new MalformedInputRowExcpetion("Malformed input data ("+line[i]+"), expected "+metadata[i].columnType+":"+metadata[i].columnName);
					destinationLine.append(line[i]);
				}else
				
				// quote and escape field if string type
				if((metadata[i].columnType == ColumnType.VARCHAR || 
					metadata[i].columnType == ColumnType.CHAR) && 
					metadata[i].columnSize > 0){
					
					// Return if string is longer than max column length
					if(line[i].length() > metadata[i].columnSize){
						throw new MalformedInputRowExcpetion("Malformed input data ("+line[i]+"), expected "+metadata[i].columnType+":"+metadata[i].columnName);
					}
					
					// Doubling quotes follows CSV escaping: a"b is written as "a""b". line[i] is
					// replaced in place, so the caller's row array keeps the escaped value.
					if(StringTools.notEmpty(line[i])) line[i]=line[i].replaceAll("\"", "\"\"");
					quoting(line[i], destinationLine);
					
				}else
				if(metadata[i].columnType == ColumnType.TIMESTAMP || 
						metadata[i].columnType == ColumnType.DATE){					
					// 2009-07-15 12:00:00
					// 2010-07-21 09:36:00.009
					if(line[i].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") || 
							line[i].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}")){
						quoting(line[i], destinationLine);
					}else{
						// return on malformed input
						throw new MalformedInputRowExcpetion("Malformed input data ("+line[i]+"), expected "+metadata[i].columnType+":"+metadata[i].columnName);
					}
					
				}else quoting(line[i].replaceAll("\"", "\"\""), destinationLine);
				
			}else{
				
				// Return if the field is not nullable and I'm inserting a null
				if(!metadata[i].isNullable) throw new MalformedInputRowExcpetion("Null value, expected not nullable "+metadata[i].columnType+":"+metadata[i].columnName);
				// if the field is null I don't populate the output destination string
				// (needed to allow autoincrement primary keys -- and aligned to
				// behaviour of other loaders)
			}
			
			if(i+1!=line.length) destinationLine.append(",");			
		}
	
		// Injects line terminator
		destinationLine.append("\n");
	}
	
	/**
	 * Binds a parameter according to the column type
	 * @param dbi
	 * @param colMetadata
	 * @param idx
	 * @param paramToBind
	 * @throws Exception
	 */
	@Override
	protected void setBindingParamBasedOnTableMetadata(DBInterface dbi, ColumnMetadata colMetadata, Integer idx, Object paramToBind) throws Exception{
		// Numeric values are parsed as double. A non-numeric string fails with
		// NumberFormatException, and an empty one is bound as null.
		if(colMetadata.columnType == ColumnType.NUMERIC){
			Double val=null;
			String v = (String) paramToBind;
			if(StringTools.notEmpty(v)){
				val=Double.parseDouble(v);
				dbi.setDoubleParam(idx, val);
			}else{
				dbi.setNumParam(idx,val);
			}
			
		}else
		if(colMetadata.columnType == ColumnType.VARCHAR || 
		   colMetadata.columnType == ColumnType.CHAR){
			// maximum element size is not checked here
			dbi.setStringParam(idx, (String)paramToBind);
		}else
		if(colMetadata.columnType == ColumnType.TIMESTAMP || 
			colMetadata.columnType == ColumnType.DATE){
			dbi.setTSParam(idx, (String)paramToBind);
			
		}else{
			// The parameter is left unbound for other column types.
			log.warning("Unsupported bind parameter - "+colMetadata.columnType, Log.VERBOSE_LOG_LEVEL);
			return;
		}
	}	
	
	/**
	 * Same layout as createCSVLine but with no validation, so rows the loader rejected can still
	 * be written out.
	 */
	private static void createCSVLineForBadFile(String[] line, 
							   ColumnMetadata[] metadata, 
							   StringBuilder destinationLine){
		
		if(destinationLine == null) destinationLine = new StringBuilder();
		
		for(int i=0; i<line.length; i++){
			
			// Empty fields are left empty in the output line
			if(StringTools.notEmpty(line[i])){
				
				
				if(metadata[i].columnType == ColumnType.NUMERIC){
					destinationLine.append(line[i]);
				}else
				
				// quote and escape field if string type
				if((metadata[i].columnType == ColumnType.VARCHAR || 
					metadata[i].columnType == ColumnType.CHAR) && 
					metadata[i].columnSize > 0){
					if(StringTools.notEmpty(line[i])) line[i]=line[i].replaceAll("\"", "\"\"");
					quoting(line[i], destinationLine);
					
				}else quoting(line[i].replaceAll("\"", "\"\""), destinationLine);
			}
			
			if(i+1!=line.length) destinationLine.append(",");			
		}
	
		// Injects line terminator
		destinationLine.append("\n");
	}
	
			
	/**
	 * The cause is held only in rootCause. getMessage() returns null because no message is passed
	 * to Exception.
	 */
	public static class MalformedInputRowExcpetion extends Exception{

		private static final long serialVersionUID = 1L;

		private String rootCause;

		public MalformedInputRowExcpetion(String cause){
			rootCause=cause;
		}

		public String getRootCause(){
			return rootCause;
		}

	}	



	/** 
	 * Adds a line to a file tracked with the specified handler
	 * @param row
	 * @param handler
	 * @throws IOException 
	 */
	@Override
	public void addLine(String[] row, int handler) throws IOException {				
		InternalDatabaseTableInfo ifdbdata = databaseInfoHandler.get(handler);
		// No column types (error already logged): the dataset is not populated
		if(ifdbdata.columnInfo==null) return;
		StringBuilder destinationLine= new StringBuilder();
		try{
			// Rejected rows are not counted in rowsToLoad and go to the bad file instead.
			createCSVLine(row, ifdbdata.columnInfo, destinationLine);
			ifdbdata.fileHandler.write(destinationLine.toString());
			ifdbdata.incrementRowsToLoad();			
		}catch(MalformedInputRowExcpetion e){
			// add element to bad log file
			log.put("Dropped malformed. Cause: "+e.getRootCause()+". Row: "+StringTools.join(row, ";"), Log.DEBUG_LOG_LEVEL);
			storeBadSampleInBadFile(row, ifdbdata);			
		}
	}
	
	
	/**
	 * Enables storing bad sample to bad file
	 * @param row
	 * @param ifdbdata
	 */
	private void storeBadSampleInBadFile(String[] row, InternalDatabaseTableInfo ifdbdata){
		// Open bad destination file if not already opened
		if(ifdbdata.associatedBadFile == null){
			try {
				// The bad file is opened on the first rejected row. If opening fails, that row is
				// dropped and the next rejected row tries again.
				ifdbdata.associatedBadFile= new BufferedWriter(
						new FileWriter(new File(ifdbdata.ctl+BAD_SUFFIX)));
				
				if(ifdbdata.destinationTableColumns!=null){
					// Header lines start with '#', like the control file.
					ifdbdata.associatedBadFile.write("#TABLE: "+ifdbdata.destinationTable+"\n#Columns: "+
							StringTools.join(ifdbdata.destinationTableColumns, ";")+"\n");					
				}
				
			} catch (IOException e) {
				log.err("Error opening bad file "+ifdbdata.ctl+BAD_SUFFIX+": "+e.getLocalizedMessage());
				log.err(StringTools.getStacktrace(e),Log.VERBOSE_LOG_LEVEL);				
				return;
			}
		}
		
		// Append bad sample
		if(ifdbdata.associatedBadFile!=null){
			
			try{
				StringBuilder line = new StringBuilder();
				try{
					createCSVLineForBadFile(row, 
							ifdbdata.columnInfo, line);
				}catch(Exception e){ // formatting failed
					// dump the raw row
					line.append(StringTools.join(row, ","));					
				}
				ifdbdata.associatedBadFile.write(line.toString());				
			}catch(IOException e1){		
				log.err("Error saving line to bad file: "+e1.getLocalizedMessage());
				log.err(StringTools.getStacktrace(e1),Log.VERBOSE_LOG_LEVEL);				
			}			
		}
		
	} 


	/** 
	 * Closes readers
	 * @throws IOException 
	 */
	@Override
	public void closeHandlers() throws IOException {
		// Closes every handler ever created. Writers closed on an earlier call fail on flush, and
		// that error is ignored.
		for(InternalDatabaseTableInfo ifdbdata:databaseInfoHandler.values()){
			try{
				ifdbdata.fileHandler.flush();
				ifdbdata.fileHandler.close();
				if(ifdbdata.associatedBadFile!=null){ 
					ifdbdata.associatedBadFile.flush();
					ifdbdata.associatedBadFile.close();
				}
				
			}catch(IOException e){
				// ignored
			}	
		}
	}
	
	
	/**
	 * Read lines from file and spool them using postgres copy
	 * @param conn
	 * @param fileName
	 * @param destinationTable
	 * @param destinationColumns
	 * @throws IOException
	 * @throws SQLException 
	 */
	private long loadFromFileAndPerformCopy(Connection conn, String fileName, 
											String destinationTable, String[] destinationColumns) throws IOException, SQLException{
		// When load.MODINDEX.pg.retry.load is "true", per-line resubmission is turned off and a
		// failed batch is dropped whole.
		String loadIncaseofErr = conf.getPropertyForMod(modindex, PROP_PGRETRYL);
		if(StringTools.notEmpty(loadIncaseofErr) && Boolean.TRUE.toString().equalsIgnoreCase(loadIncaseofErr)){
			reloadSamplesInCaseOfError = false;
			log.put("Disabling reloading of samples in case of discovered errors");
		}			
		BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
		
		CopyManager copyM = new CopyManager((BaseConnection) conn);
		long parsedLines=0;
		try{
			// COPY reads CSV with comma delimiter and QUOTE_CHAR, with the column list in the same
			// order the fields were written, so this must stay in step with createCSVLine.
			String copyquery="COPY "+destinationTable+" ("+StringTools.join(destinationColumns, ",")+") FROM STDIN WITH CSV DELIMITER ',' QUOTE '"+QUOTE_CHAR+"' ";
		    String line = null;
		    int loadedLines=0;
		    StringBuilder toAdd=new StringBuilder();
		    while((line = reader.readLine()) != null){
		    	// Only header lines start with '#'. Data lines never do, because every field is a
		    	// bare number, empty, or starts with a double quote.
		    	if(line.startsWith("#")) continue;
		    	toAdd.append(line).append("\n");
		    	loadedLines++;
		    	// parsedLines counts lines read from the file, including lines the server later
		    	// rejects, and this is the value returned as loaded rows.
		    	parsedLines++;
		    	// Lines are sent in batches of 2001 (the check is > 2000). Each batch is a
		    	// separate copyIn call, so batches already sent are not affected by a later
		    	// failure.
		    	if(loadedLines > BATCH_SIZE){
		    		loadedLines=0;		    		
		    		try{
		    			StringReader rdr = new StringReader(toAdd.toString());
		    			copyM.copyIn(copyquery, rdr);
		    			rdr.close();
		    			toAdd = new StringBuilder();
		    		}catch(PSQLException e){
		    			String stacktrace = StringTools.getStacktrace(e);
		    			log.err("Error on copy submission: "+stacktrace);
			    		// Checks for errors that stop the import
		    			boolean breakimport = _evaluatePGError(stacktrace);
			    		if(breakimport) break;		    			
			    		if(!reloadSamplesInCaseOfError){
			    			toAdd = new StringBuilder();
			    			continue;
			    		}
			    		// Re-sending the failed batch one line at a time loses only the lines the
			    		// server rejects, not the whole batch.
			    		breakimport = resubmitSamplesForCopy(toAdd, copyquery, copyM);
			    		toAdd = new StringBuilder();
			    		if(breakimport) break;
		    		}
		    	}
		    }
		    if(loadedLines > 0){ // submit remaining lines
		    	loadedLines=0;		    		
	    		try{
	    			StringReader rdr = new StringReader(toAdd.toString());
	    			copyM.copyIn(copyquery, rdr);
	    			rdr.close();
	    		}catch(Exception e){
	    			String stacktrace = StringTools.getStacktrace(e);
	    			log.err("Error on copy submission: "+stacktrace);
		    		// Checks for errors that stop the import
	    			boolean breakimport = _evaluatePGError(stacktrace);
		    		if(!reloadSamplesInCaseOfError || breakimport) return parsedLines;
		    		resubmitSamplesForCopy(toAdd, copyquery, copyM);
	    		}
	    	}
		    toAdd=null;
		}finally{
			reader.close();
		}
		return parsedLines;
	}
	
	/**
	 * Submits samples line by line for bulk loading postgres - this is done to discover
	 * bad samples to implement a sort of bad file
	 * @param readToAdd
	 * @param query
	 * @param copyM
	 * @return
	 */
	private boolean resubmitSamplesForCopy(StringBuilder readToAdd, String query, CopyManager copyM){
		// Try again, one line at a time, to isolate the failing lines
		log.put("Detected error. Reloading batch...",Log.VERBOSE_LOG_LEVEL);		
		// Each newline-separated piece is sent as one record, so this relies on no field holding a
		// newline.
		String byLine[] = readToAdd.toString().split("\n");
		boolean breakimport = false;
		for(String line: byLine){
			try{
				StringReader rdr = new StringReader(line+"\n");
    			copyM.copyIn(query, rdr);
    			rdr.close();
			}catch(Exception e){
				String stacktrace = StringTools.getStacktrace(e);
    			log.err("Error on copy submission: "+stacktrace);
    			breakimport = _evaluatePGError(stacktrace);
				if(breakimport) break;
			}
		}
		return breakimport;
	}
	
	
	/**
	 * Verify postgres error and return control flag
	 **/
	private boolean _evaluatePGError(String stackTrace){
		// empty stack handler
		if(stackTrace != null){
			// converting to lowercase
			stackTrace=stackTrace.toLowerCase();
			// Errors are classified by text found in the lower-cased stack trace. Only the two
			// families below are fatal and set the error status; anything else is logged and
			// loading goes on. A null trace returns false.
			if(stackTrace.contains("no space left") || stackTrace.contains("could not extend")){
				setErrorStatus(true);
				log.err("Loader: error saving data to database. Database reports a no space left on device error. Error: ["+
						stackTrace+"]", ETLErrorCode.ETL_NO_SPACE_LEFT);
				return true;
			}else
			if(stackTrace.contains("out of partition") || stackTrace.contains("does not fit existing partitions")){
				setErrorStatus(true);
				log.err("Loader: Inserted partition key does not map to any partition. Check database status " +
						"and run Database Space Manager task. Error: ["+stackTrace+"]", ETLErrorCode.DB_PARTITIONING);
				return true;
			}else{
				// not fatal: only log the error
				log.err("Loader: error saving data to database. Error: ["+stackTrace+"]");
			}
		}
		return false;
	}



	/** 
	 * Performs actual copy ops
	 * @param handler
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	@Override
	public long startLoading(int handler, String ignore) throws IOException, InterruptedException {
		InternalDatabaseTableInfo dbInfo = databaseInfoHandler.get(handler);
		long parsedLines=0;
		// With no accepted rows no COPY runs and 0 is returned. The empty-dataset warning is
		// skipped for TRUNCATE datasets and when the ignore option is IGNORE.
		if(dbInfo.rowsToLoad==0){
			/* If the missed data file is empty, does nothing */
			if(ignore==null || !ignore.equals("IGNORE")){
				// Dataset empty -- logged only once
				// if the ignore tag is not specified
				// I don't have to log alerts if the dataset is empty and I'm a table truncate
				// behaviour
				String dsnm= conf.getProperty("general.dataset.name");
				if(dsnm!=null&&dsnm.startsWith(TRUNCATE_BEHAVIOUR)){
					return 0;
				}
				log.warning(LOADER_NAME+": Dataset is empty",Log.INFO_LOG_LEVEL);
				// Report the bad sample file, if any
				if(dbInfo.associatedBadFile!=null){
					String badFileName=dbInfo.ctl+BAD_SUFFIX;
					File badF = new File(badFileName);					
					if(badF.exists()){
						log.err(LOADER_NAME+" detected bad samples loaded by etl. See "+badFileName+" file for additional details - destination table: "+dbInfo.destinationTable);
						log.output(LOADER_NAME+" "+badFileName,Log.INFO_LOG_LEVEL);
					}
				}				
			}
			return 0;
		}else{
			// Logged every time something has been loaded
			// so normal data streams can be detected.
			log.put(LOADER_NAME+": Dataset size is "+dbInfo.rowsToLoad+" - destination table: "+dbInfo.destinationTable, Log.INFO_LOG_LEVEL);
		}
		String name = dbInfo.ctl;
		try{
			Connection conn;
			if(!conf.hasExternallyProvidedDatabaseConnection()){
				DBInterface dbif = getNewBCODatabaseConnection();
				conn = dbif.getConnHandler();
			}else{
				// Get externally provided database connection
				DBInterface dbif = conf.getDBInterface();
				Connection dcon=dbif.getConnHandler();
				
				// CopyManager needs the driver's own BaseConnection (see the cast in
				// loadFromFileAndPerformCopy), so the pooled DBCP wrapper is unwrapped to its
				// innermost delegate before use.
				conn = ((DelegatingConnection)dcon).getInnermostDelegate();
			}
			if(!simulate){
				long starttime=System.currentTimeMillis();
	    		parsedLines=loadFromFileAndPerformCopy(conn, name, dbInfo.destinationTable, dbInfo.destinationTableColumns);
	    		// Minutes use integer division, so 90 seconds is logged as 1 min.
	    		log.put(LOADER_NAME+": Load completed successfully. Loaded "+parsedLines+" rows in "+((System.currentTimeMillis()-starttime)/(60000))+" min",Log.INFO_LOG_LEVEL);
	    		
	    	}else{
	    		log.put(LOADER_NAME+": Simulation mode, database loading not executed");
	    		dataLoaded=false;
	    	}
			
		}catch(SQLException e){
			setErrorStatus(true);
			log.err(LOADER_NAME+": Detected error during data loading: "+StringTools.getStacktrace(e));
		}finally{
			// Disconnects every connection opened through getNewBCODatabaseConnection, whether or
			// not the COPY succeeded.
			if(!conf.hasExternallyProvidedDatabaseConnection()){
				for(DBInterface dbif: connectionToClose){
					dbif.disconnect();
				}
				// the next dataset opens a connection of its own
				if(connectionToClose.contains(this.dbif)) this.dbif=null;
				connectionToClose.clear();
			}
		}
		// The output lists the control file, plus the bad file when rejected rows were written.
		ArrayList<String> outfiles= new ArrayList<String>(1);
		outfiles.add(name);
		if(dbInfo.associatedBadFile!=null){
			String badFileName=name+BAD_SUFFIX;
			File badF = new File(badFileName);
			if(badF.exists()){
				outfiles.add(badFileName);
				log.err(LOADER_NAME+" detected bad samples loaded by etl. See "+badFileName+" file for additional details.");
			}
		}
		
		log.output(LOADER_NAME+" "+StringTools.join(outfiles, ";"), Log.INFO_LOG_LEVEL);

		return parsedLines;
		
	}


	@Override
	protected long loadInternal(DataSet data, String name, String optignore, boolean disablepartialcommit)
			throws Exception {
		
		if(dbif==null)dbif=getBCOInternalDatabaseConnection();		
		int handler = createHandler(data.getName(), data.getColumns(), data.getColumnTypesMap(), name, data.size(), disablepartialcommit);
		
		for(int i=0; i<data.size(); i++){
			String[] row=data.getRow(i);		
			addLine(row, handler);
		}
		// Closing flushes the control file before COPY reads it back, so this must come before
		// startLoading.
		closeHandlers();
		return startLoading(handler, optignore);
	}
	
	/**
	 * Tells if dataset has been loaded
	 * @return
	 */
	protected boolean dataHasBeenLoaded(){
		return dataLoaded;
	}
	
	/**
	 * Loads configurable properties
	 */
	private void loadConf() {
		setSimulation();

		// Ensures dbif is set before createHandler calls detectColumnTypes.
		if(dbif==null)dbif=getBCOInternalDatabaseConnection();
	}
}
