/*
 * Wraps one JDBC connection, or a SQLite connection opened through SQLiteHelper, together with a
 * single current prepared statement and a transaction status flag that the execute methods share.
 * A typical call order is connect, optionally beginTransaction, then prepare, the set*Param
 * methods and one execute method, and finally endTransaction and disconnect. Each connected
 * instance is registered in a static map so that releaseAll can close every open connection at
 * once. Query results are copied into a DataSet of string rows, or the caller reads a ResultSet
 * row by row and closes it with closeCurrentStatement(rs). Helpers also read table metadata, check
 * that SQL starts as a read-only query and classify constraint-violation exceptions.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.common.remote.SQLiteHelper;
import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.etl.util.CryptoUtil;
import com.lorvitec.cpit.etl.util.DateUtil;
import com.lorvitec.cpit.util.text.StringTools;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PSQLException;

/**
 * Utility class helping to connect to a standard JDBC database, query and
 * execute SQL
 */
public class DBInterface {

	/**
	 * Rows fetched per round trip, applied in prepare only when the database type is POSTGRES.
	 */
	private static final int PREDEFINED_FETCH_SIZE = 50;
	/**
	 * SQLSTATE matched by isSqlConstraintViolation for any SQLException; the Postgres code below
	 * is checked only for PSQLException.
	 */
	public static final String SQLSTATE_INTEGRITYCONSTRAINVIOLATION = "23000";
	public static final String SQLSTATE_INTEGRITYCONSTRAINVIOLATION_PG = "23505";
	private static final int TRAN_OK = 0;
	private static final int TRAN_ERR = -1;
	/**
	 * Both the dburl value and the INSTANCEMAP key used for a Connection handed in by the caller.
	 */
	public static final String EXTERNAL_DB_CONNECTION = "EXTERNAL_CONNECTION";
	/**
	 * A driver or URL equal to this text, ignoring case, makes connect read its settings from
	 * environment variables.
	 */
	public static final String BCO_INTERNAL_CONNECTION = "INTERNAL";
	public static final String POSTGRESDRV = "org.postgresql.Driver";
	public static final String ORADRV = "oracle.jdbc.driver.OracleDriver";
	public static final String MYSQLDRV = "com.mysql.jdbc.Driver";
	public static final String ODBCDRV = "sun.jdbc.odbc.JdbcOdbcDriver";
	public static final String MSSQLSRVDRV = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String NATIVEMSACCESS = "com.hxtt.sql.access.AccessDriver";
	public static final String DB2DRV = "com.ibm.db2.jcc.DB2Driver";
	public static final String JTDSDRV="net.sourceforge.jtds.jdbc.Driver";
	
	/**
	 * URL and driver prefixes tested with startsWith or contains: MYSQL picks column labels in
	 * executeQuery, SQLITE selects the SQLiteHelper path, POSTGRES selects the Postgres driver for
	 * the internal connection.
	 */
	public static final String MYSQL = "jdbc:mysql";
	public static final String SQLITE = "jdbc:sqlite:";
	public static final String MSSQL = "jdbc:sqlserver:";
	public static final String HXTT_NATIVE = "jdbc:access:";
	public static final String POSTGRES = "jdbc:postgresql:";
	
	/**
	 * Static registry of connected instances. Entries are added by connect and removed by
	 * disconnect, and releaseAll walks it.
	 */
	private static Map<String, DBInterface> INSTANCEMAP = new HashMap<String, DBInterface>();
	

		/**
		 * Set by connect from the driver class name or the connection class; UNKNOWN until a
		 * connection is made.
		 */
		public enum DatabaseType {
		ORACLE, MYSQL, MSSQL, POSTGRES, SQLITE, HXTT, DB2, JTDS, OTHER_JDBC, UNKNOWN
	}

	/**
	 * Counter for instance identifiers, incremented after every successful driver-based connect.
	 */
	private static int INSTANCE_BASE_ID=0;
	private static char INSTANCE_SEPARATOR= '#';
	
	
	protected LoggingHelper log = new LoggingHelper(null);
	/**
	 * TRAN_OK or TRAN_ERR. Failed executes set TRAN_ERR, which makes executeUpdate and
	 * executeBatch skip work and makes endTransaction roll back. beginTransaction and
	 * endTransaction reset it to TRAN_OK.
	 */
	private int transtatus;
	private String dburl;
	private String driver;
	private String dbusr;
	private String dbpwd;
	private boolean loggingon;
	private SQLiteHelper sqh;
	private Connection conn;
	private DateUtil dateUtil = null;
	private boolean isExternalConnection = false;
	/**
	 * The only current statement. prepare closes the previous one, and most execute methods close
	 * it when they finish, so each execution needs a new prepare.
	 */
	private PreparedStatement stmt;
	/**
	 * Overwritten by executeUpdate, but executeBatch adds every batch count to the current value.
	 */
	private long affectedrecord;
	private DatabaseType databaseType = DatabaseType.UNKNOWN;
	private String instanceId;

	public DBInterface() {
		transtatus = TRAN_OK;
		loggingon = true;
		affectedrecord = 0;
	}

	public void setLoggingHelper(LoggingHelper l) {
		this.log = l;
	}

	public void disableLogging() {
		this.loggingon = false;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public boolean hasExternallyProvidedDatabaseConnection() {
		return this.isExternalConnection;
	}

	
	/**
	 * Exceptions from individual disconnects are swallowed, so one failing connection does not
	 * stop the others from being released.
	 */
	public static void releaseAll(){
		// A copy of the keys, as disconnect removes the instance from the map.
		Iterator<String> it = new ArrayList<String>(INSTANCEMAP.keySet()).iterator();
		while(it.hasNext()){
			DBInterface inst = INSTANCEMAP.get(it.next());
			try {
				inst.disconnect();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Reopens with the stored driver, URL and credentials. Connections supplied by the caller, and
	 * instances that never connected through a URL, are left untouched.
	 */
	public void reconnect() throws Exception {
		if (!this.isExternalConnection && !StringTools.isEmpty(this.dburl)) {
			disconnect();
			connect(this.driver, this.dburl, this.dbusr, this.dbpwd);
		}
	}

	public void connectInternally() throws Exception {
		connect(BCO_INTERNAL_CONNECTION, null, null, null);
	}

	/**
	 * Opens a connection and stores its settings only on success. A failed attempt throws, and the
	 * previous connection fields stay as they were.
	 */
	public void connect(String driver, String dburl, String dbusr, String dbpwd) throws Exception {
		if (StringTools.isEmpty(driver))
			throw new Exception("Please specify JDBC driver");

		/*
		 * If driver is internal then all conn data must be retrieved from the
		 * environment
		 */
		if (driver.equalsIgnoreCase(BCO_INTERNAL_CONNECTION) || ((dburl!=null && dburl.equalsIgnoreCase(BCO_INTERNAL_CONNECTION)))){
				// On the internal path, arguments passed for user and password are ignored: DBUSR
				// gives the user, SECDBPWD a CryptoUtil-encoded password, and DBPWD a plain
				// fallback used only when SECDBPWD is empty.
				dbusr=System.getenv("DBUSR");

			// Retrieve secure password
			dbpwd = System.getenv("SECDBPWD");
			if (StringTools.notEmpty(dbpwd)) {
				CryptoUtil crypto = new CryptoUtil();
				dbpwd = crypto.decodeString(dbpwd);
			}
			else {
				// default to plain environment pwd
				dbpwd = System.getenv("DBPWD");
			}
			dburl = System.getenv("JDBURL");
			if (StringTools.isEmpty(dburl))
				throw new Exception("JDBURL is not set: no URL for the " + BCO_INTERNAL_CONNECTION + " connection");

			if (StringTools.isEmpty(dbusr))
				log.warning("Empty password in database connection.",
						Log.INFO_LOG_LEVEL);

			// The internal connection supports two drivers: a JDBURL containing jdbc:postgresql:
			// selects the Postgres driver, and any other URL selects the Oracle driver.
			if (dburl.contains(POSTGRES))
				driver = POSTGRESDRV;
			else
				driver = ORADRV;

		}
		
		Connection conn = null;
		// SQLite is chosen by the driver text, not the URL, and the prefix is removed from the URL
		// to give the helper a path; for example, driver jdbc:sqlite: with URL
		// jdbc:sqlite:/data/etl.db opens /data/etl.db.
		if (driver.contains(DBInterface.SQLITE)) {
			String dburltemp = dburl.replace(DBInterface.SQLITE, "");
			sqh = new SQLiteHelper(dburltemp, true);
			if (sqh == null)
				throw new Exception("Cannot connect to SQLite DB");
			conn = sqh.getConnection();
		} else {

			try {
				
				// Loading the class by name registers the driver with DriverManager before the
				// connection is requested.
				Class.forName(driver);
				
				conn = DriverManager.getConnection(dburl, dbusr, dbpwd);
				
			} catch (Exception e){
				// The stack trace is matched against known error codes only to log a readable
				// message; the original exception is always rethrown.
				ErrorCode ec = ETLErrorCode.detectErrorFromErrorString(StringTools.getStacktrace(e));
				if (ec!=null)
					log.err(ETLErrorCode.provideHumanReadableMessageForErrorCode(ec,e),ec);
				throw e;
			}
		}

		if (conn == null) {
			disconnect();
			throw new Exception("Can't connect to database" + dburl
					+ ". Reason: ");
		} else {
			if (conn != null && loggingon)
				log.put("DBInterface: connected to " + dburl, Log.VERBOSE_LOG_LEVEL);
			this.driver = driver;
			this.dburl = dburl;
			this.conn = conn;
			this.dbusr = dbusr;
			this.dbpwd = dbpwd;
			// The type is resolved from the driver that was actually used, so the internal path
			// reports POSTGRES or ORACLE.
			this.databaseType = resolveDatabaseType(this.driver);
			this.instanceId = getInstanceConnectionIdentifier(this.dburl);
			INSTANCEMAP.put(this.instanceId, this);
			INSTANCE_BASE_ID++;
		}
	}

	private String getInstanceConnectionIdentifier(String url) {
		return INSTANCE_BASE_ID+INSTANCE_SEPARATOR+dburl;
	}

	/**
	 * Apart from the SQLite substring test, this needs an exact match, ignoring case, against one
	 * of the driver constants; any other class name, including a valid JDBC driver, gives
	 * OTHER_JDBC.
	 */
	private DatabaseType resolveDatabaseType(String driver) {

		if (driver.contains(SQLITE))
			return DatabaseType.SQLITE;
		
		if (POSTGRESDRV.equalsIgnoreCase(driver))
			return DatabaseType.POSTGRES;
		else if (ORADRV.equalsIgnoreCase(driver))
			return DatabaseType.ORACLE;
		else if (MYSQLDRV.equalsIgnoreCase(driver))
			return DatabaseType.MYSQL;
		else if (NATIVEMSACCESS.equalsIgnoreCase(driver))
			return DatabaseType.HXTT;
		else if (MSSQLSRVDRV.equalsIgnoreCase(driver))
			return DatabaseType.MSSQL;
		else if (DB2DRV.equalsIgnoreCase(driver))
			return DatabaseType.DB2;
		else if (JTDSDRV.equalsIgnoreCase(driver))
			return DatabaseType.JTDS;
		
		return DatabaseType.OTHER_JDBC;
	}

	/**
	 * Adopts a caller-owned connection. disconnect will not close it, and reconnect does nothing
	 * for it. The driver class name, when given, takes precedence over the connection's class for
	 * detecting the type.
	 */
	public void connect(Connection iconn,String driverClass) throws Exception {
		dburl = EXTERNAL_DB_CONNECTION;
		this.conn = iconn;
		this.isExternalConnection = true;
		// Every external connection uses the same key, so a later external connect replaces the
		// earlier entry in the map.
		INSTANCEMAP.put(EXTERNAL_DB_CONNECTION, this);
		if (StringTools.notEmpty(driverClass))
			this.databaseType = getDatabaseTypeBasedOnProvidedConnection(driverClass);
		else
			this.databaseType = getDatabaseTypeBasedOnProvidedConnection(iconn);
	}

	public void connect(Connection iconn) throws Exception {
		connect(iconn, null);
	}

	/**
	 * The first matching substring wins, in the order shown, and the match is case-sensitive; for
	 * example, org.postgresql.Driver gives POSTGRES, and a name containing none of these texts
	 * gives UNKNOWN.
	 */
	private static DatabaseType getDatabaseTypeBasedOnProvidedConnection(
			String className) {
		if (className!=null) {
			
			if (className.contains("postgres"))
				return DatabaseType.POSTGRES;
			if (className.contains("oracle"))
				return DatabaseType.ORACLE;
			if (className.contains("sqlite"))
				return DatabaseType.SQLITE;
			if (className.contains("mysql"))
				return DatabaseType.MYSQL;
			if (className.contains("jtds"))
				return DatabaseType.JTDS;
			if (className.contains("db2"))
				return DatabaseType.DB2;
			if (className.contains("mssql"))
				return DatabaseType.MSSQL;
			if (className.contains("hxtt"))
				return DatabaseType.HXTT;
		}
		return DatabaseType.UNKNOWN;
	}

	private static DatabaseType getDatabaseTypeBasedOnProvidedConnection(
			Connection conn) {
		if (conn != null) {
			// The class name is lowercased here, so mixed-case implementation class names still
			// match the lowercase texts.
			String className = conn.getClass().getCanonicalName().toLowerCase();
			return getDatabaseTypeBasedOnProvidedConnection(className);
		}
		return DatabaseType.UNKNOWN;
	}

	public void disconnect() {

		// Caller-owned connections stay open. Only connections opened by connect are closed,
		// SQLite ones through their helper.
		if (!isExternalConnection) {
			if (sqh != null) {
				this.conn = null;
				sqh.closeConnection();
			} else if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.err("DBInterface: disconnection error from url "
							+ this.dburl + ". Error: "
							+ StringTools.getStacktrace(e));
				}
				this.conn = null;
			}
		} 
		
		// Runs for both kinds of connection, so releaseAll does not meet the same instance twice.
		INSTANCEMAP.remove(this.instanceId);
	}

	public Connection getConnHandler() {
		return this.conn;
	}

	/**
	 * A failure to prepare is logged and not thrown, so callers find out only when a later setter
	 * or execute call fails.
	 */
	public void prepare(String sql) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
		}
		PreparedStatement sth = null;
		try {
			// Only a lowercase or uppercase "call " prefix is recognized; such SQL is wrapped in
			// JDBC escape braces, for example call p(?) becomes {call p(?)}, and prepared as a
			// CallableStatement.
			if (sql.startsWith("call ") || sql.startsWith("CALL ")) {
				sth = conn.prepareCall("{" + sql + "}");
			} else {
				sth = conn.prepareStatement(sql);
				if (getDatabaseType() == DatabaseType.POSTGRES)
					sth.setFetchSize(PREDEFINED_FETCH_SIZE);
			}

			if (sth != null) {
				stmt = sth;
				log.put("DBInterface: statement prepared [" + sql + "]", Log.VERBOSE_LOG_LEVEL);
			}
		} catch (SQLException e) {
			log.err("DBInterface: Cannot prepare statement [" + sql + "]",
					Log.INFO_LOG_LEVEL);
			log.err(e);
		}
	}

	/**
	 * Needs a statement prepared with a call prefix, because stmt is cast to CallableStatement.
	 * Returns -1 when execution fails and logs the error without rethrowing it. Unlike
	 * executeUpdate, it runs even when the transaction status is already TRAN_ERR.
	 */
	public int executeUpdateIntReturn(int i) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before execute");
		if (loggingon)
			log.put("DBInterface: setIntOutParam " + i, 3);
		int out = -1;
		((CallableStatement) stmt).registerOutParameter(i, Types.INTEGER);
		try {
			stmt.execute();
			out = (Integer) ((CallableStatement) stmt).getObject(i);
			transtatus = TRAN_OK;
		} catch (SQLException e) {
			log.err(e);
			transtatus = TRAN_ERR;
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
		return out;
	}
	
	public BigDecimal executeUpdateNumericReturn(int i) throws Exception {
		return executeUpdateNumericReturn(i,true);
	}

	/**
	 * With catchException false, the SQLException is rethrown after TRAN_ERR is recorded and the
	 * statement is closed in finally; with true, the caller gets -1.
	 */
	public BigDecimal executeUpdateNumericReturn(int i,
			boolean catchException) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before execute");
		if (loggingon)
			log.put("DBInterface: setIntOutParam " + i, 3);
		BigDecimal out = new BigDecimal(-1);
		
		((CallableStatement) stmt).registerOutParameter(i, Types.NUMERIC);
		try {
			stmt.execute();
			out = (BigDecimal) ((CallableStatement) stmt).getObject(i);
			transtatus = TRAN_OK;
		} catch (SQLException e) {
			transtatus = TRAN_ERR;
			if (catchException == true) {
				log.err(e);
			} else
				throw e;
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
		return out;
	}
	
	/**
	 * Generic form of the two methods above: returntype is a java.sql.Types code, and the
	 * unchecked cast trusts the caller to choose E to match that type. Returns null when an error
	 * is caught.
	 */
	public <E> E executeUpdateGenericReturn(int i, int returntype,
			boolean catchException) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before execute");
		if (loggingon)
			log.put("DBInterface: setIntOutParam " + i, 3);
		
		E out = null;
		
		((CallableStatement) stmt).registerOutParameter(i, returntype);
		try {
			stmt.execute();
			out = (E) ((CallableStatement) stmt).getObject(i);
			transtatus = TRAN_OK;
		} catch (SQLException e) {
			transtatus = TRAN_ERR;
			if (catchException == true) {
				log.err(e);
			} else
				throw e;
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
		return out;
	}

	public void setIntParam(int i, int va) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before setParam");
		if (loggingon)
			log.put("DBInterface: setIntParam " + i + "=" + va,
					Log.VERBOSE_LOG_LEVEL);
		stmt.setInt(i, va);
	}
 

	public void setLongParam(int i, long va) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before setParam");
		if (loggingon)
			log.put("DBInterface: setLongParam " + i + "=" + va,
					Log.VERBOSE_LOG_LEVEL);
		stmt.setLong(i, va);
	}

	public void setDoubleParam(int i, double va) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before setParam");
		if (loggingon)
			log.put("DBInterface: setDoubleParam " + i + "=" + va,
					Log.VERBOSE_LOG_LEVEL);
		stmt.setDouble(i, va);
	}

	/**
	 * An overloaded version of numerical setter method
	 * 
	 * @param i
	 * @param va
	 * @throws Exception
	 */
	public void setNumParam(int i, Number va) throws Exception {
		// Every setter throws when prepare has not yet produced a statement, or when the last
		// prepare failed.
		if (stmt == null)
			throw new Exception("DBInterface: No statement prepared before setParam");
		if (loggingon)
			log.put("DBInterface: setIntParam " + i + "=" + va,
					3);
		// Going through toString keeps the decimal text, so a Double 0.1 binds as exactly 0.1 and
		// not its binary expansion. A null value binds SQL NULL with type NUMERIC.
		if (va!=null){
			BigDecimal valBD = new BigDecimal(va.toString());
			stmt.setBigDecimal(i, valBD);	
		} else
			stmt.setNull(i, Types.NUMERIC); 
	}

	public void setStringParam(int i, String val) throws Exception {
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before setParam");
		// A null value is logged as empty text but bound as SQL NULL.
		if (loggingon)
			log.put("DBInterface: setStringParam " + i + "="
					+ ((val != null) ? val : ""), Log.VERBOSE_LOG_LEVEL);
		
		stmt.setString(i, val);
	}

	/**
	 * Null or empty text binds a null timestamp. Other text is parsed by a DateUtil created on
	 * first use and then reused, and text that cannot be parsed throws.
	 */
	public void setTSParam(int i, String va) throws Exception {
		Timestamp t = null;
		if (StringTools.notEmpty(va)) {
			if (dateUtil == null) {
				dateUtil = new DateUtil("en");
			}
			Date d = dateUtil.readTimestampReturnObject(va);
			if (d == null) {
				throw new Exception("DBInterface: Invalid format for timestamp "
						+ va);
			}
			if (stmt == null)
				throw new Exception(
						"DBInterface: No statement prepared before setParam");
			if (loggingon)
				log.put("DBInterface: setTSParam " + i + "="
						+ ((va != null) ? va : ""), Log.VERBOSE_LOG_LEVEL);

			t = new Timestamp(d.getTime());
		}
		stmt.setTimestamp(i, t);

	}

	public void setReadOnly() throws SQLException {
		if (conn != null) {
			conn.setReadOnly(Boolean.TRUE);
		}
	}

	/**
	 * A row limit of -1 means no limit.
	 */
	public DataSet executeQuery() throws Exception {
		return executeQuery(-1, false);
	}

	public DataSet executeQuery(int rowlimit) throws Exception {
		return executeQuery(rowlimit, false);
	}

	/**
	 * Execute the query
	 * 
	 * @param rowlimit
	 * @param skipresaltset
	 * @return the DataSet
	 * @throws Exception
	 */
	public DataSet executeQuery(int rowlimit, boolean skipresaltset)
			throws Exception {
		// Every value is read with getString, so the DataSet holds text only, and the statement is
		// closed in finally whether the query succeeds or fails.
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before execute");
		if (loggingon)
			log.put("DBInterface: Executing statement ", Log.VERBOSE_LOG_LEVEL);
		DataSet res = new DataSet();
		try {
			ResultSet rs = stmt.executeQuery();
			// Returns null after running the query, without reading columns or rows.
			if (skipresaltset)
				return null;
			ResultSetMetaData md = rs.getMetaData();
			int cc = md.getColumnCount();
			String[] cnames = new String[cc];
			// MySQL reports aliases through getColumnLabel, so a query with "SELECT a AS x" gives
			// column x there, while other drivers use getColumnName.
			for (int i = 1; i <= cc; i++) {
				if (dburl != null && dburl.startsWith(MYSQL))
					cnames[i - 1] = md.getColumnLabel(i);
				else
					cnames[i - 1] = md.getColumnName(i);
			}
			res.setColumns(cnames);
			int i = 0;
			// The limit is tested before rs.next, so no extra row is fetched. With rowlimit 3 and
			// ten rows available, rows 0 to 2 are copied and the loop stops at i = 3. A limit of
			// 0, or any negative value other than -1, gives no rows.
			while ((rowlimit == -1 || i < rowlimit) && rs.next()) {
				String[] row = new String[cc];
				for (int c = 1; c <= cc; c++)
					row[c - 1] = rs.getString(c);
				res.addRow(row);
				i++;
			}
			rs.close();
		} finally {
			stmt.close();
		}
		return res;
	}

	/*
	 * execute the query in result set oriented mode
	 * 
	 * always use this method in combination with closeCurrentStatement() so
	 * that the result set is properly closed
	 * 
	 * @return the ResultSet reference
	 * 
	 * @throws SQLException
	 * 
	 * @throws Exception
	 */
	public ResultSet executeQueryInResultSetMode() throws SQLException,
			Exception {

		// Leaves the statement and result set open; the caller reads rows, for example through
		// getRowFromResultSet, and then calls closeCurrentStatement(rs).
		if (stmt == null)
			throw new Exception(
					"DBInterface: No statement prepared before execute");
		if (loggingon)
			log.put("DBInterface: Executing statement ", Log.DEBUG_LOG_LEVEL);
		
		return stmt.executeQuery();

	}

	/**
	 * Read the next row of a result set
	 * @param rs
	 * @return the row values, or null when the result set is exhausted
	 * @throws SQLException
	 */
	public String[] getRowFromResultSet(ResultSet rs) throws SQLException {
		// The cursor advances one row per call, and the metadata is read again each time to size
		// the array.
		if (rs.next()) {
			ResultSetMetaData md = rs.getMetaData();
			int cc = md.getColumnCount();
			String[] row = new String[cc];
			for (int c = 1; c <= cc; c++)
				row[c - 1] = rs.getString(c);
			return row;
		}
		return null;
	}

	public void closeCurrentStatement() {
		try {
			if (stmt != null && !stmt.isClosed())
				stmt.close();
		} catch (SQLException e) {
			log.err(StringTools.getStacktrace(e), Log.VERBOSE_LOG_LEVEL);
		}
	}

	/**
	 * The result set is closed first, and a failure there is logged so that closing the statement
	 * is still attempted.
	 */
	public void closeCurrentStatement(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException es) {
			log.err(StringTools.getStacktrace(es), Log.VERBOSE_LOG_LEVEL);
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			log.err(StringTools.getStacktrace(e), Log.VERBOSE_LOG_LEVEL);
		}
	}

	/*
	 * execute current statement and return status
	 * 
	 * @return 0 if execution ok -1 if transaction error
	 * 
	 * @throws Exception
	 */
	public int executeUpdate() throws Exception {
		return executeUpdate(true);
	}

	/**
	 * With logexception false, the SQLException propagates after TRAN_ERR is set; otherwise it is
	 * logged and -1 is returned. The statement stays open, so it can be run again with new
	 * parameters.
	 */
	public int executeUpdate(boolean logexception) throws Exception {
		if (stmt == null)
			throw new Exception("No connection active in begintransaction");

		// Once any statement has failed, later updates are skipped until beginTransaction or
		// endTransaction resets the status.
		if (transtatus == TRAN_ERR) {
			if (loggingon)
				log.put("DBInterface: Bad transaction, statement not executed",
						2);
			return TRAN_ERR;
		}

		try {
			affectedrecord = stmt.executeUpdate();
			transtatus = TRAN_OK;
		} catch (SQLException e) {
			transtatus = TRAN_ERR;
			if (logexception == false) {
				throw e;
			} else {
				log.err(e);
			}
		}
		return transtatus;
	}

	/**
	 * adds a set of parameters to this PreparedStatement object's batch of
	 * commands.
	 * 
	 * @throws Exception
	 */
	public void addBatch() throws Exception {
		if (stmt == null)
			throw new Exception("No connection active within transaction");
		try {
			stmt.addBatch();
			transtatus = TRAN_OK;
		} catch (SQLException e) {
			log.err(e);
			transtatus = TRAN_ERR;
		}
	}

	/**
	 * submits a batch of commands to the database for execution
	 * 
	 * @return 0 if execution ok -1 if transaction error
	 * @throws Exception
	 */
	public int executeBatch() throws Exception {
		// On success the row counts of the batch are added to getAffectedRows.
		if (stmt == null)
			throw new Exception("No connection active within transaction");
		if (transtatus == TRAN_ERR) {
			if (loggingon)
				log.put("DBInterface: Bad transaction, statement not executed",
						2);
			return TRAN_ERR;
		}

		try {
			int[] retval = stmt.executeBatch();
			for (int i : retval) {
				affectedrecord += i;
			}
			transtatus = TRAN_OK;
		} catch (SQLException e) {
			log.err(e);
			transtatus = TRAN_ERR;
		}
		return transtatus;
	}

	public long getAffectedRows() {
		return affectedrecord;
	}
	
	
	/**
	 * getPKFields
	 * 
	 * @param table
	 * @return List<String>
	 * @throws SQLException
	 */
	public List<String> getPKFields(String table) throws SQLException {
		ResultSet rs = null;
		DatabaseMetaData meta = conn.getMetaData();
		// Null catalog and schema leave those out of the search, so only the table name pattern
		// selects the rows.
		rs = meta.getPrimaryKeys(null, null, table);
		List<String> pks = new ArrayList<String>();
		while (rs.next()) {
			String columnName = rs.getString("COLUMN_NAME");
			pks.add(columnName);
		}
		rs.close();
		return pks;
	}
	
	public List<String> getTableColumns(String tablename) throws SQLException{
        List<String> columns = new ArrayList<String>();
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet resultSet = meta.getColumns(null,
        		null,
        		tablename, null);
        while(resultSet.next()){
            columns.add(resultSet.getString("COLUMN_NAME"));
        }
        resultSet.close();
        return columns;
    }


	/**
	 * Needs an open connection. Any current statement is closed, so prepare must be called after
	 * this.
	 */
	public void beginTransaction() throws Exception {

		if (conn == null)
			throw new Exception("No connection active in begintransaction");
		transtatus = TRAN_OK;
		// With autocommit off, every statement stays pending until endTransaction commits or rolls
		// back.
		conn.setAutoCommit(false);
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
		}

	}

	/*
	 * commit the current transaction, or roll it back if a statement failed,
	 * then restore auto commit
	 * 
	 * @throws Exception
	 */
	public void endTransaction() throws Exception {
		if (conn == null)
			throw new Exception("No connection active in endtransaction");
		// Any failure recorded since the transaction began causes a rollback. Errors raised by the
		// rollback itself are ignored, while errors from commit propagate to the caller.
		if (transtatus == TRAN_ERR) {
			log.warning("DBInterface: ROLLBACK ", Log.DEBUG_LOG_LEVEL);
			try {
				conn.rollback();
			} catch (Exception e) {
			}

		} else {
			if (loggingon)
				log.put("DBInterface: COMMIT ", Log.DEBUG_LOG_LEVEL);
			conn.commit();
		}
		// Autocommit is restored and the status reset, so statements prepared afterwards run and
		// commit one at a time.
		conn.setAutoCommit(true);
		transtatus = TRAN_OK;

		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
		}

	}

	public void rollback() throws SQLException {
		if (conn != null) {
			conn.rollback();
		}
	}

	/**
	 * Change the current database to dbname. Used for various mySQL
	 * @param dbname
	 * @throws Exception 
	 */
	public void useDatabase(String dbname) throws Exception {
		// Uses its own short-lived Statement, so the current prepared statement is unaffected.
		if (conn == null)
			throw new Exception("No connection");
		log.put("Changing used database into "+dbname,Log.INFO_LOG_LEVEL);
				Statement stmt;
			stmt = conn.createStatement();
			// The name is inserted into the SQL text exactly as given.
			stmt.execute("use " + dbname);
		stmt.close();
	}

	/**
	 * Retrieves the list of <code>ColumnMetadata</code> definitions for the
	 * destination table specified as parameter
	 * 
	 * @param destinationTable
	 * @return an list of <code>ColumnMetadata</code> columns describing the data
	 *         structure of the destination table
	 * @throws SQLException
	 */
	public List<ColumnMetadata> extractTableColumnMetadata(String destinationTable) throws SQLException{
		return extractTableColumnMetadata(this.conn,destinationTable);
	}
	
	/**
	 * Reads column metadata from the connection passed in, not necessarily the one held by this
	 * instance; the table name is passed as a pattern with no catalog or schema filter.
	 */
	public List<ColumnMetadata> extractTableColumnMetadata(Connection conn,String destinationTable) throws SQLException {
		
		List<ColumnMetadata> dtcol = new ArrayList<ColumnMetadata>();

		DatabaseMetaData meta;
		meta = conn.getMetaData();
		ResultSet resultSet = meta.getColumns(null, null, destinationTable,
				null);
		while (resultSet.next()) {
			ColumnMetadata c = new ColumnMetadata();
			c.columnName = resultSet.getString("COLUMN_NAME");
			c.columnType = ColumnMetadata.ColumnType.assignColumnType(resultSet.getString("TYPE_NAME"));
			c.columnSize = resultSet.getLong("COLUMN_SIZE");
			// "NULLABLE"	int	=> can you insert null in this column
			int nullable = resultSet.getInt("NULLABLE");

			// Only columnNullable counts as nullable, so columns whose nullability is unknown are
			// treated as NOT NULL.
			if (nullable == DatabaseMetaData.columnNullable)
				c.isNullable = true;
			else
				c.isNullable = false;

			dtcol.add(c);
		}
		resultSet.close();
		return dtcol;

	}
	
	/**
	 * Returns false for null. Otherwise the statement is accepted only if it starts, after
	 * optional whitespace and parentheses, with SELECT or WITH followed by whitespace.
	 */
	public  boolean validateReadOnlyStatement(String query) {
		if (query!=null){
			try {
	            // Line breaks become spaces and the text is uppercased before matching, so matching
	            // ignores case.
	            query=query.replaceAll("\n"," ");
	            query=query.replaceAll("\r"," "); 
	            query=query.toUpperCase().trim();
	            // With DOTALL and line breaks already turned into spaces, the trailing .* covers
	            // the whole query. For example, "(select 1)" passes, "UPDATE t SET a=1" fails, and
	            // "SELECT*FROM t" fails because no whitespace follows SELECT.
	            Pattern READONLY_CHECK_PATTERN = Pattern.compile("^(\\s|\\()*(SELECT|WITH)(\\s)+.*",Pattern.DOTALL);
	            Matcher roMatcher = READONLY_CHECK_PATTERN.matcher(query);
	            if (!roMatcher.matches()) 
	                 return false; // Reject statement
	         } catch (Exception e){
	        	 // If matching throws, a simpler test runs: parentheses are removed and only the
	        	 // SELECT or WITH prefix is checked.
	        	 log.err("Error validating query. Reason: " + StringTools.getStacktrace(e), Log.VERBOSE_LOG_LEVEL);
	        	 try {
		        	 query=query.replaceAll("\\(","");
		        	 query=query.replaceAll("\\)","");
		        	 query=query.toUpperCase().trim();
		        	 if ( query.startsWith("SELECT") || 
		        			 query.startsWith("WITH")
		        		)
		        		 return true;
		        	 else 
		        		 return false;
	        	 } catch (Exception ei) {
	        		
	        		log.err("Error validating query. Reason: " + StringTools.getStacktrace(e), Log.VERBOSE_LOG_LEVEL);
	        		return true;  
	        	 }
	         }
	         return true;
		} else 
			return false;

	}

	
	/**
	 * Recognizes a violation by any one of three signals: the generic SQLSTATE, the JDBC
	 * integrity-violation subclass, or the Postgres unique-violation SQLSTATE on a PSQLException.
	 */
	public static boolean isSqlConstraintViolation(Exception e) {
		boolean violation = false;
		if (e instanceof SQLException && 
				DBInterface.SQLSTATE_INTEGRITYCONSTRAINVIOLATION.equalsIgnoreCase(((SQLException) e).getSQLState()))
			violation = true;
		else if (e instanceof SQLIntegrityConstraintViolationException) 
			violation = true;
		else if (e instanceof PSQLException && 
				SQLSTATE_INTEGRITYCONSTRAINVIOLATION_PG.equalsIgnoreCase(((PSQLException)e).getSQLState()) )
			violation = true;
		// Catches duplicate-key errors whose SQLSTATE is missing or differs, for example when the
		// database error is wrapped inside another exception, by searching the Postgres message
		// text.
		if (!violation) {
			// Fall back to detecting a duplicate key message in the stack trace
			String trace = StringTools.getStacktrace(e);
			if (trace != null && trace.contains("duplicate key value violates"))
				violation = true;
		}
		return violation;
	}

}
