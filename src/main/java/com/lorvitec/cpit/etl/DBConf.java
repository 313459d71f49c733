/*
 * Holds the configuration and state of one ETL task in a relational database and performs every
 * database read and write the task needs. A connect method must run first: it picks the driver and
 * QueryFactory from the URL and sets dbif, which every other method uses. loadConf then fills the
 * inherited property store in this order: source ids, table names, global conf properties,
 * run-configuration properties (connection-based ones included), multi-valued properties, and
 * finally the identifier properties, so later sources override earlier ones. Lookup catalogs,
 * object tables, status rows, object-relation transactions, objects, entities, lookup entries,
 * metrics, buffer tables and log lines are then read or written through the same DBInterface. The
 * isInSimulation flag set while loading makes many write methods only log, and
 * updateStatusOnSuccess decides whether updateStatus writes at once or keeps the status in
 * savedStatus until alignSavedStatus.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.error.ErrorCode;
import com.lorvitec.cpit.etl.metric.profile.MetricProfileChecker;
import com.lorvitec.cpit.etl.query.OracleQueryFactory;
import com.lorvitec.cpit.etl.query.PostgreSQLQueryFactory;
import com.lorvitec.cpit.etl.query.QueryFactory;
import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.etl.util.SysUtils;
import com.lorvitec.cpit.util.lookup.EntLookupEntry;
import com.lorvitec.cpit.util.lookup.LKLongMap;
import com.lorvitec.cpit.util.lookup.LookupHelper;
import com.lorvitec.cpit.util.lookup.LookupInfo;
import com.lorvitec.cpit.util.lookup.LookupType;
import com.lorvitec.cpit.util.text.SeparatedStringBuffer;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.util.wh.MetricLevel;
import com.lorvitec.util.ConnectionUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/*
 * La configuracion se obtiene desde la base de datos.
 * 
 * El proceso de ETL tiene un identificador de tarea, que está asociado con una
 * configuración de etl (run configuration), la cual especifica el origen de
 * datos y las tablas de lookup de las entidades. El estado (último contador
 * leído y cuándo fue actualizado) se maneja en la tabla DS_STATUS.
 * 
 * Las propiedades de ETL se cargan en memoria desde la base de datos al
 * principio de la tarea.
 * 
 * @properties: general.log.db.max.rows: nro de filas de log máximo (Valor
 * default = 200000) general.simulation: booleano (1 o true) - modo de
 * simulación extract.lastcounter.shared: el último contador se comparte con el
 * shared lookup general.rollback.status.on.error: el estado se guarda solo al
 * final de la ejecución
 */
public class DBConf extends Conf {
	private static final String _ONE = "1";
	private static final String _MINUS_ONE = "-1";
	/**
	 * Subset id that changeObjTransactionStatus treats as no subset: only this exact value selects
	 * the statement without a subset parameter.
	 */
	public static final String EMPTY_SUBSET = "-1";
	/**
	 * Entity type name that insertDef uses for APP entities when the caller gives no type name.
	 */
	private final static String APPL_TYPE_GENERIC = "gen";

	/**
	 * Supplies the SQL text for most statements; it is null until a connect method calls
	 * instantiateQueryFactory.
	 */
	private QueryFactory qf;

	/**
	 * Default cap on rows written by insertLog; loadConf replaces it with general.log.db.max.rows
	 * when that value parses as an integer.
	 */
	private final static int MAX_DB_LOGGED_ROWS = 200000;

	/**
	 * insertObject starts from this value and keeps it when the stored procedure returns null, and
	 * compares against it to log and audit a failed creation.
	 */
	public static final int OBJECT_CREATION_ERROR = -1;
	/**
	 * insertObject returns this without touching the database when the entity id is null or the
	 * sub-object name is empty.
	 */
	public static final int OBJECT_SKIP_LOADING = -2;

	/**
	 * Single database wrapper shared by every query here; set by connect() or connect(Connection),
	 * so calling anything else first fails on a null reference.
	 */
	private DBInterface dbif;
	/**
	 * Status that updateStatus keeps back while updateStatusOnSuccess is true; getStatus returns
	 * it instead of reading the database, and alignSavedStatus writes it.
	 */
	private DSStatus savedStatus;

	/**
	 * Id of the source whose lookup this source shares, read by loadConf; stays null when connect
	 * cleared it and no sharing source is configured.
	 */
	private String sharedlookup;
	/**
	 * Set from extract.lastcounter.shared; together with a non-empty sharedlookup it makes status
	 * reads and writes use the shared source id in place of srcid.
	 */
	private boolean sharedLastCounter;
	/**
	 * True when the caller supplied the connection; disconnect then leaves it open, because the
	 * caller owns it.
	 */
	private boolean hasExternalDBConnection;

	/**
	 * Holds a JDBC URL in the first constructor; the second constructor derives it from the driver
	 * name, and there it only serves to choose the query factory.
	 */
	private String dbconfurl;
	private String dbconfuser;
	private String dbconfpwd;
	private String drv;

	/**
	 * logLimit is the row cap, loggedLines counts insertLog calls, and maxLogReached turns further
	 * database logging off once the limit notice has been written.
	 */
	private int logLimit;
	private int loggedLines;
	private boolean maxLogReached;

	/**
	 * When true, updateStatus only caches the status; when false it writes DS_STATUS at once;
	 * general.rollback.status.on.error switches it in loadConf.
	 */
	private boolean updateStatusOnSuccess;

	/**
	 * Lookup catalog kept across calls by cachingLookupInformation; extractCachedLookupInformation
	 * hands it back only for a matching type.
	 */
	private LookupInfo cachedLookup = null;

	/**
	 * Metric profile checkers keyed by the structure id followed by the profile id, e.g. "SYS" and
	 * 12 give "SYS12"; created on first use and closed by releasingLookupCache.
	 */
	private HashMap<String, MetricProfileChecker> metricProfileCached = null;

	/**
	 * Stores the credentials only: no connection is opened until connect() runs, which builds the
	 * query factory and then the DBInterface.
	 */
	public DBConf(String dbconfurl, String dbconfuser, String dbconfpwd, String taskid, String runconfid)
			throws Exception {
		super(taskid, runconfid);
		this.updateStatusOnSuccess = Boolean.TRUE;
		this.dbconfurl = dbconfurl;
		this.dbconfuser = dbconfuser;
		this.dbconfpwd = dbconfpwd;
		this.logLimit = MAX_DB_LOGGED_ROWS;
		this.loggedLines = 0;
		this.maxLogReached = false;
		this.sharedLastCounter = false;
		this.hasExternalDBConnection = false;
	}

	/**
	 * Wraps a connection the caller already opened and connects at once; user and password stay
	 * empty because no login is made here.
	 */
	public DBConf(Connection iconn, String driver, String taskid, String srcid, String runconfid, String schedulerid,
			String componentid) throws Exception {
		super(taskid, runconfid);
		this.updateStatusOnSuccess = Boolean.TRUE;
		this.srcid = srcid;
		this.schedulerid = schedulerid;
		this.componentid = componentid;
		// derivare una url in base al drivername in minuscolo
		this.dbconfurl = "";
		// Maps the lowercased driver name to a URL prefix that instantiateQueryFactory can
		// recognise, e.g. "org.postgresql.Driver" becomes "jdbc:postgresql:" and selects the
		// PostgreSQL factory; for oracle the driver class name is stored, which matches none of
		// the factory checks and leaves the Oracle default, and an unmatched name leaves the empty
		// string.
		if (driver != null) {
			driver = driver.toLowerCase();
			if (driver.contains("oracle")) {
				this.dbconfurl = "oracle.jdbc.driver.OracleDriver";
			} else if (driver.contains("mysql")) {
				this.dbconfurl = "jdbc:mysql";
			} else if (driver.contains("sqlite")) {
				this.dbconfurl = "jdbc:sqlite:";
			} else if (driver.contains("sqlserver")) {
				this.dbconfurl = "jdbc:sqlserver:";
			} else if (driver.contains("postgres")) {
				this.dbconfurl = "jdbc:postgresql:";
			}
		}
		this.dbconfuser = "";
		this.dbconfpwd = "";
		this.logLimit = MAX_DB_LOGGED_ROWS;
		this.loggedLines = 0;
		this.maxLogReached = false;
		this.sharedLastCounter = false;

		// connect(Connection) also marks the connection as external, so disconnect will not close
		// it.
		connect(iconn);
	}

	/**
	 * Reaches the DBInterface only if it already exists, so calling this before connect only sets
	 * the local helper.
	 */
	public void setLoggingHelper(LoggingHelper helper) {
		this.log = helper;
		if (this.dbif != null) {
			this.dbif.setLoggingHelper(helper);
		}
	}

	@Override
	public void connect() throws Exception {
		// The factory step must come first because it also sets drv, which initDBInterface passes
		// when opening the connection.
		instantiateQueryFactory();

		this.dbif = initDBInterface();
		// Cleared on every connect; loadConf sets it again when a sharing source is configured.
		sharedlookup = null;
	}

	/**
	 * Opens a new DBInterface from the stored URL, user and password, using the drv chosen by
	 * instantiateQueryFactory, with the interface's own logging turned off.
	 */
	public DBInterface initDBInterface() throws Exception {
		DBInterface db;
		db = new DBInterface();
		db.disableLogging();
		db.connect(drv, dbconfurl, dbconfuser, dbconfpwd);
		return db;
	}

	public void connect(Connection iconn) throws Exception {
		sharedlookup = null;
		this.hasExternalDBConnection = true;

		instantiateQueryFactory();

		// With a null connection dbif keeps whatever it held before, which is null right after
		// construction.
		if (iconn != null) {
			this.dbif = new DBInterface();
			this.dbif.disableLogging();
			this.dbif.connect(iconn, drv);
		}
	}

	/**
	 * Oracle is the default driver and factory; the URL is matched by substring, so a
	 * "jdbc:sqlite:" URL sets drv to that prefix while still building an OracleQueryFactory, and a
	 * "jdbc:postgresql:" URL switches both driver class and factory. Other code compares drv with
	 * "jdbc:sqlite:" to decide how timestamps are bound.
	 */
	protected void instantiateQueryFactory() {
		drv = "oracle.jdbc.driver.OracleDriver";
		qf = new OracleQueryFactory();
		if (dbconfurl != null && dbconfurl.indexOf("jdbc:sqlite:") != -1) {
			drv = "jdbc:sqlite:";
			qf = new OracleQueryFactory();
		} else if (dbconfurl != null && dbconfurl.indexOf("jdbc:postgresql:") != -1) {
			drv = "org.postgresql.Driver";
			qf = new PostgreSQLQueryFactory();
		}
	}

	protected String getDriver() {
		return drv;
	}

	public QueryFactory getQueryFactory() {
		return qf;
	}

	/**
	 * Returns the shared lookup source id as a string, or null when none is set; callers test it
	 * with StringTools.notEmpty or isEmpty.
	 */
	public String hasSharedLookup() {
		return sharedlookup;
	}

	public boolean hasSharedLastCounter() {
		return sharedLastCounter;
	}

	public DBInterface getDBInterface() {
		return this.dbif;
	}

	/**
	 * Null when no DBInterface has been set yet.
	 */
	public DBInterface.DatabaseType connectedDatabaseType() {
		if (this.dbif != null) {
			return this.dbif.getDatabaseType();
		} else {
			return null;
		}
	}

	public boolean hasExternallyProvidedDatabaseConnection() {
		return this.hasExternalDBConnection;
	}

	protected boolean isUpdateStatusOnSuccess() {
		return updateStatusOnSuccess;
	}

	/**
	 * Reads the source, scheduler and component ids for taskid, which must parse as an integer.
	 * When the query returns no row the three fields keep their previous values and only an error
	 * is logged.
	 */
	private void loadSourceId() throws Exception {
		DataSet retval = null;
		this.dbif.prepare(this.qf.getSourceIdentifier());
		this.dbif.setIntParam(1, Integer.parseInt(taskid));
		retval = this.dbif.executeQuery();
		String retrow[] = retval.getRow(0);
		if (retrow != null) {
			srcid = retrow[0];
			schedulerid = retrow[1];
			componentid = retrow[2];
			log.put("Using lookup identifier " + srcid + " - on scheduler " + schedulerid, Log.VERBOSE_LOG_LEVEL);
		} else {
			log.err("No lookup identifier selected");
		}
		retval.clear();
	}

	/**
	 * Se agregan las propiedades desde la colección a los atributos de conf.
	 * Usar estas con precaución en caso de sustitución de alguna información
	 * de configuración definida por default.
	 * 
	 * @param p
	 *            properties a agregar
	 * @throws Exception
	 */
	public void loadConf(Properties p) throws Exception {
		// cargamos los nombres de las tablas
		loadTabNames();
		// cargamos props definidas en el cpit_conf
		loadConfProps();

		// cargamos el identificador del shared lookup
		this.dbif.prepare(this.qf.getSelectSharedLookup());
		// This variant does not call loadSourceId, so srcid must already hold an integer string,
		// as the second constructor sets it.
		this.dbif.setIntParam(1, Integer.parseInt(this.srcid));
		DataSet datasrc = this.dbif.executeQuery();
		String row[] = datasrc.getRow(0);
		if (!StringTools.isEmpty(row[0])) {
			this.sharedlookup = row[0];
			log.put("Using shared lookup identifier: " + this.sharedlookup, Log.INFO_LOG_LEVEL);
		} else {
			log.put("Using lookup identifier: " + this.srcid, Log.INFO_LOG_LEVEL);
		}
		datasrc.clear();

		// properties de tipo *.ptok.0 (posición 0):
		// cargar todas la props completando todos los tokens ptok.#
		ArrayList<String> tokenizedQ = new ArrayList<String>();
		// Every entry of p is copied into the configuration; general.simulation equal to "1" or
		// "true" in any case turns simulation on.
		for (Object k : p.keySet()) {
			String key = (String) k;
			String val = p.getProperty(key);

			// seteamos parámetro como válido
			this.setProperty(key, val);
			if ("general.simulation".equals(k)
					&& ("1".equals(val) || Boolean.TRUE.toString().equalsIgnoreCase(val))) {
				this.isInSimulation = 1;
			}

			// chequear propiedades de token
			if (key.endsWith(".ptok.0")) {
				key = key.replaceAll(".ptok.0", "");
				if (!tokenizedQ.contains(key)) {
					tokenizedQ.add(key);
				}
			}
		}
		// adaptar las que son no-atómicas
		if (tokenizedQ.size() > 0) {
			// getTokenizedProperty rebuilds the full value from the ptok parts; this runs after
			// the loop so all parts are already stored.
			for (String ptk : tokenizedQ) {
				this.setProperty(ptk, this.getTokenizedProperty(ptk));
			}
		}
		// setear las props por default de los identificadores
		this.setProperty("general.task.id", taskid);
		this.setProperty("general.source.id", srcid);
		this.setProperty("general.source.code", taskid);
		if (this.schedulerid != null)
			this.setProperty("general.scheduler.id", schedulerid);
		if (this.componentid != null)
			this.setProperty("general.component.id", componentid);
	}

	/**
	 * Se cargan las props definidas en cpit_conf. Se hace esto al principio para
	 * que las de etl sean las que tengan mayor peso (las de run-conf se cargan
	 * despues).
	 */
	private void loadConfProps() {
		// Any failure is caught and logged at verbose level, so missing conf properties do not
		// stop the task; since this runs before the run-configuration properties, those override
		// these on equal keys.
		try {
			DataSet retval = null;
			this.dbif.prepare(this.qf.getConfProps());
			retval = this.dbif.executeQuery();
			for (int i = 0; i < retval.size(); i++) {
				String[] row = retval.getRow(i);
				this.setConfigurationProperty(row[0], row[1]);
			}
			retval.clear();
		} catch (Exception e) {
			this.log.put("Error extracting conf_props", Log.VERBOSE_LOG_LEVEL);
		}
	}

	/**
	 * Se hace la carga de la configuración del etl, desde la base de datos.
	 * 
	 */
	@Override
	public void loadConf() throws Exception {

		// Order matters: loadSourceId must run first because the shared lookup query below needs
		// srcid, and loadConfProps runs before loadSourceConf so run-configuration values
		// overwrite the global ones.
		loadSourceId();
		loadTabNames();

		// taskid must be an integer string; new Integer throws NumberFormatException otherwise.
		Integer taskidval = new Integer(taskid);
		Integer srcidval = null;
		if (StringTools.notEmpty(srcid)) {
			srcidval = new Integer(srcid);
		}

		DataSet retval = null;

		// se extraen las props de la cpit_conf
		loadConfProps();

		// Without a run configuration id, the task's active one is read from the task property set
		// table; if no row comes back runconfid keeps its empty value.
		if (StringTools.isEmpty(runconfid)) {
			this.dbif.prepare(this.qf.getSelectTaskpsetidFromTaskPset());
			this.dbif.setIntParam(1, taskidval);
			retval = this.dbif.executeQuery();
			String retrow[] = retval.getRow(0);
			if (retrow != null) {
				runconfid = retrow[0];
			}
			log.put("Received undefined run configuration identifier. Load active run configuration: " + runconfid, Log.VERBOSE_LOG_LEVEL);
		} else {
			log.put("Received run configuration identifier: " + runconfid, Log.VERBOSE_LOG_LEVEL);
		}

		// loading shared lookup content
		// only if exists
		DataSet datasrc = null;
		String row[] = null;
		// The shared lookup is queried only when a source id is known; otherwise sharedlookup
		// keeps the null set by connect.
		if (srcidval != null) {
			this.dbif.prepare(this.qf.getSelectSharedLookup());
			this.dbif.setIntParam(1, srcidval);
			datasrc = this.dbif.executeQuery();
			row = datasrc.getRow(0);
			if (!StringTools.isEmpty(row[0])) {
				this.sharedlookup = row[0];
				log.put("Using shared lookup identifier: " + this.sharedlookup, Log.INFO_LOG_LEVEL);
			} else {
				log.put("Using lookup identifier: " + this.srcid, Log.INFO_LOG_LEVEL);
			}
			datasrc.clear();
		} else {
			log.put("No lookup identifier", Log.INFO_LOG_LEVEL);
		}
		// check if it is shared config or not
		boolean is_shconf = false;
		// The run configuration counts as shared only when the query returns exactly the string
		// "true".
		this.dbif.prepare(this.qf.getSelectSharedConfiguration());
		this.dbif.setIntParam(1, new Integer(runconfid));
		datasrc = this.dbif.executeQuery();
		row = datasrc.getRow(0);
		if (row != null && "true".equals(row[0])) {
			is_shconf = true;
		}
		datasrc.clear();

		// sharedlookup, Identifier of the runconf that shares the PSET
		if (is_shconf && sharedlookup != null && !"".equals(sharedlookup) && !"0".equals(sharedlookup)) {
			loadSourceConf(sharedlookup);
		}
		loadSourceConf(runconfid);

		// Identifier properties go in after the run configuration so they override same-named
		// entries; scheduler and component ids are set even when null here.
		this.setProperty("general.task.id", taskid);
		if (StringTools.notEmpty(srcid)) {
			this.setProperty("general.source.id", srcid);
		}
		this.setProperty("general.source.code", taskid);
		this.setProperty("general.scheduler.id", schedulerid);
		this.setProperty("general.component.id", componentid);

		// verifying if exist limit lines log
		String maxRow = this.getProperty("general.log.db.max.rows");
		// A value that does not parse as an integer falls back to 200000 rows; an empty value
		// keeps the current limit.
		if (StringTools.notEmpty(maxRow)) {
			try {
				this.logLimit = Integer.parseInt(maxRow);
			} catch (Exception e) {
				this.logLimit = MAX_DB_LOGGED_ROWS;
			}
		}

		// Reset before checking, and only the exact lowercase "true" enables the shared last
		// counter.
		this.sharedLastCounter = false;
		if (this.getProperty("extract.lastcounter.shared") != null
				&& "true".equals(this.getProperty("extract.lastcounter.shared"))) {
			this.sharedLastCounter = true;
		}

		String rollbackonerror = getProperty("general.rollback.status.on.error");
		// Only "true" or "false" in any case change the mode; any other non-empty value keeps the
		// current setting, which is true unless changed.
		if (StringTools.notEmpty(rollbackonerror)) {
			if (Boolean.TRUE.toString().equalsIgnoreCase(rollbackonerror)) {
				updateStatusOnSuccess = Boolean.TRUE;
			} else if (Boolean.FALSE.toString().equalsIgnoreCase(rollbackonerror)) {
				updateStatusOnSuccess = Boolean.FALSE;
			}
		}

		evalTabNames();
	}

	/**
	 * Carga de las propiedades y realiza mapping interno para filtrar las
	 * queries de extracción
	 * 
	 * @param source
	 *            string srcid
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	private void loadSourceConf(String source) throws NumberFormatException, Exception {
		// source is a run configuration id and must be an integer string; it is bound in the
		// property and connection queries below, while the multi-valued query further down uses
		// taskid instead.
		Integer sourceinteger = new Integer(source);

		DataSet props = null;
		// Plain properties are fetched here but applied only after the connection block, so
		// run-configuration entries override translated connection values on equal keys.
		this.dbif.prepare(this.qf.getGetFromTaskProps());
		this.dbif.setIntParam(1, sourceinteger);
		props = this.dbif.executeQuery();

		/* START CONNECTION MANAGEMENT */
		this.dbif.prepare(this.qf.getTaskPsetPropsValue());
		this.dbif.setIntParam(1, sourceinteger);
		this.dbif.setStringParam(2, "extract.connection.id");
		DataSet connectionidDS = this.dbif.executeQuery();

		// When the run configuration names an extract.connection.id, the connection's type and
		// stored properties are read and ConnectionUtil translates them into ETL property names
		// such as extract.database.url; otherwise connection settings are expected among the
		// run-configuration properties.
		if (connectionidDS.size() > 0) { // ETL based on connection
			Integer connectionid = Integer.parseInt(connectionidDS.getRow(0)[0]);
			log.put("[DBConf] ETL based on connection with connectionid:" + connectionid.toString(), Log.DEBUG_LOG_LEVEL);

			this.dbif.prepare(this.qf.getConnectionType());
			this.dbif.setIntParam(1, connectionid);
			DataSet connectionTypeDS = this.dbif.executeQuery();
			String connectionType = connectionTypeDS.getRow(0)[0];
			log.put("[DBConf] Connection type:" + connectionType, Log.DEBUG_LOG_LEVEL);

			this.dbif.prepare(this.qf.getConnectionProps());
			this.dbif.setIntParam(1, connectionid);
			DataSet connectionPropsDS = this.dbif.executeQuery();
			Properties connectionProps = new Properties();
			for (int i = 0; i < connectionPropsDS.size(); ++i) {
				String[] prop = connectionPropsDS.getRow(i);
				connectionProps.setProperty(prop[0], prop[1]);
			}

			Properties translatedProps = ConnectionUtil.getTranslatedConnectionProperties(connectionProps,
					connectionid, connectionType);
			for (Enumeration<?> e = translatedProps.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				this.setProperty(key, translatedProps.getProperty(key));
			}

			log.put("[DBConf] Connection properties set; connection URL=" + translatedProps.get("extract.database.url"),
					Log.DEBUG_LOG_LEVEL);
		} else {
			log.put("[DBConf] The connection properties are stored in the ETL run configuration", Log.DEBUG_LOG_LEVEL);
		}

		/* END CONNECTION MANAGEMENT */

		int rownumber = props.size();
		// An empty property set is only a warning; loading goes on with the multi-valued
		// properties.
		if (rownumber <= 0) {
			log.warning("[DBConf] loaded 0 props for source=" + source, Log.INFO_LOG_LEVEL);
		}

		ArrayList<String> tokenizedQ = new ArrayList<>();
		for (int i = 0; i < rownumber; ++i) {
			String[] row = props.getRow(i);
			setProperty(row[0], row[1]);
			// Unlike loadConf(Properties), only "1" or the exact lowercase "true" turn simulation
			// on here.
			if ("general.simulation".equals(row[0]) && ("1".equals(row[1]) || "true".equals(row[1]))) {
				this.isInSimulation = 1;
			}

			// chequear propiedades de token
			if (row[0].endsWith(".ptok.0")) {
				row[0] = row[0].replaceAll(".ptok.0", "");
				if (!tokenizedQ.contains(row[0])) {
					tokenizedQ.add(row[0]);
				}
			}
		}
		// adaptar las que son no-atómicas
		if (tokenizedQ.size() > 0) {
			for (String p : tokenizedQ) {
				this.setProperty(p, this.getTokenizedProperty(p));
			}
		}

		// load multiple key/pair values
		String selectFromTaskPropMulti = "SELECT TASK_PROPS_MULTI.name, TASK_PROPS_MULTI.value "
				+ "FROM TASK_PROPS_MULTI " + "WHERE TASK_PROPS_MULTI.taskid = ? "
				+ "AND TASK_PROPS_MULTI.NAME NOT LIKE '#%' "
				+ "ORDER BY TASK_PROPS_MULTI.name, TASK_PROPS_MULTI.position ASC";

		// Multi-valued properties are read per task, skip names starting with #, and come ordered
		// by name and position so values of one name are appended in position order.
		this.dbif.prepare(selectFromTaskPropMulti);
		this.dbif.setIntParam(1, new Integer(taskid));
		DataSet retval = this.dbif.executeQuery();
		rownumber = retval.size();
		for (int i = 0; i < rownumber; ++i) {
			String[] retrow = retval.getRow(i);
			// Each value is appended to the current property with a ; separator: existing "a" plus
			// row "b" gives "a;b", and existing "a;" plus "b" also gives "a;b"; rows with a null
			// name or value are skipped.
			String value = getProperty(retrow[0]);

			this.log.put("[DBconf] Task multi prop: " + retrow[0] + " -> " + retrow[1], 20);

			if (retrow[1] != null && retrow[0] != null) {
				if (StringTools.notEmpty(value)) {
					if (value.endsWith(";")) {
						this.setProperty(retrow[0], value + retrow[1]);
					} else {
						this.setProperty(retrow[0], value + ";" + retrow[1]);
					}
				} else {
					this.setProperty(retrow[0], retrow[1]);
				}
			}
		}

		props.clear();
		retval.clear();
	}

	/**
	 * Carga los nombres de las tablas para los cálculos de contadores
	 * 
	 * @throws Exception
	 */
	private void loadTabNames() throws Exception {
		// Requires a DBInterface. For each dataset row, column 0 keys both maps: tabnames gets
		// column 2 with a _RAW suffix (e.g. "ABC" becomes "ABC_RAW") and tabcodemap gets column 1.
		if (this.dbif != null) {
			this.dbif.prepare(this.qf.getGetDatasetTableInfo());
			DataSet ret = this.dbif.executeQuery();
			if (ret != null && ret.size() > 0) {
				int r = ret.size();
				for (int i = 0; i < r; ++i) {
					String[] row = ret.getRow(i);
					this.tabnames.put(row[0], row[2] + "_RAW");
					this.tabcodemap.put(row[0], row[1]);
				}
				ret.clear();
			}
		} else {
			throw new Exception("DBInterface not initialized.");
		}
	}

	/**
	 * Obtener el estado de un task y devolver true o false
	 * 
	 * @return boolean value
	 * @throws Exception
	 */
	@Override
	public boolean isEnabled() throws Exception {
		// The first value is taken before the DataSet is cleared; the task is enabled only when
		// that value is exactly "1", any other value gives false.
		DataSet res = null;
		this.dbif.prepare(this.qf.getIsTAskEnabled());
		this.dbif.setIntParam(1, Integer.parseInt(this.taskid));
		res = this.dbif.executeQuery();
		String row[] = res.getRow(0);
		res.clear();
		if ("1".equals(row[0])) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Extrae las tablas de lookup y de propiedades - type SYS, WKLD o APP
	 * loadSharedCatalog: indica si cargar en memoria tambien el catalogo
	 * compartido
	 */
	@Override
	public LookupInfo extractLookupTable(String type, boolean loadSharedCatalog) throws Exception {
		return extractLookupTableAndTypes(type, loadSharedCatalog);
	}

	public LookupInfo extractLookupTableAndTypes(String type, boolean loadSharedCatalog) throws Exception {
		String sql = null;
		String sqlshared = null;
		String sqlGetEntTypes = null;
		// type is uppercased and trimmed so " sys" matches the prefix checks below; a prefix other
		// than SYS, WKL or APP leaves all three queries null.
		type = type.toUpperCase().trim();

		// Optional list of numeric entity type ids; one ? is built per id (three ids give "?,?,?")
		// and the ids are bound after the source parameters of each query.
		String[] entTypeFilter = this.getPropertyArray("lookup.filter.entity.type.in");
		SeparatedStringBuffer filteringCon = null;

		if (entTypeFilter != null && entTypeFilter.length > 0) {
			filteringCon = new SeparatedStringBuffer(",");
			for (int i = 0; i < entTypeFilter.length; i++) {
				filteringCon.append("?");
			}
			log.put("[Lookup] Applying lookup filtering on " + StringTools.join(entTypeFilter, ";"), Log.INFO_LOG_LEVEL);
		}

		// types maps type id to type name; ownmap and sharedmap map a lowercase "field#value" key
		// to the entities and status ids carrying that lookup; entityTypes caches each entity's
		// type name.
		HashMap<String, String> types = new HashMap<String, String>();

		HashMap<String, LKLongMap> ownmap = new HashMap<String, LKLongMap>();
		// Lookup keys per entity, filled only from this source's own rows, not from shared or
		// child sources.
		Map<Long, HashSet<String>> ownlooktabByEntityId = new HashMap<Long, HashSet<String>>();
		HashMap<String, LKLongMap> sharedmap = new HashMap<String, LKLongMap>();
		HashMap<Long, String> entityTypes = new HashMap<Long, String>();

		log.put("Extracting lookup tables for structure id: " + type, Log.VERBOSE_LOG_LEVEL);

		// check children if any
		String sqlGetChildLookup = "select srcid from datasource where srcidsharelookup=?";

		// создаем запрос в зависимости от типа объекта
		if (type.startsWith("SYS")) {
			// Each structure joins its own definition table; the own query binds the source id,
			// while the shared query excludes this source and binds the sharing group id, and the
			// type filter is appended to both.
			sql = "select e.lookupfield, e.lookupvalue, e.id, s.statusid, s.systypeid"
					+ " from v_ent_lookup e, sys_def s where e.id=s.sysid and e.structureid='SYS' and e.srcid=?";

			// select shared lookups (values provided from other sources - but
			// same sharing group
			// and precedence is given to the private lookup)
			sqlshared = "select e.lookupfield, e.lookupvalue, e.id, s.statusid, s.systypeid"
					+ " from v_ent_lookup e, sys_def s where e.id=s.sysid and e.structureid='SYS' and e.srcid!=? and e.srcidsharelookup=?";

			sqlGetEntTypes = "select systypeid, enttypenm from sys_type";

			if (entTypeFilter != null && entTypeFilter.length > 0) {
				sql += " and s.systypeid in (" + filteringCon.toString() + ")";
				sqlshared += " and s.systypeid in (" + filteringCon.toString() + ")";
			}
		}
		if (type.startsWith("WKL")) {
			sql = "select e.lookupfield, e.lookupvalue, e.id, s.statusid, s.wkldtypeid"
					+ " from v_ent_lookup e, wkld_def s where e.id=s.wkldid and e.structureid='WKLD' and e.srcid=?";
			sqlshared = "select e.lookupfield, e.lookupvalue, e.id, s.statusid, s.wkldtypeid"
					+ " from v_ent_lookup e, wkld_def s where e.id=s.wkldid and e.structureid='WKLD' and e.srcid!=? and e.srcidsharelookup=?";
			sqlGetEntTypes = "select wkldtypeid, enttypenm from wkld_type";
			if (entTypeFilter != null && entTypeFilter.length > 0) {
				sql += " and s.wkldtypeid in (" + filteringCon.toString() + ")";
				sqlshared += " and s.wkldtypeid in (" + filteringCon.toString() + ")";
			}
		}
		if (type.startsWith("APP")) {
			sql = "select e.lookupfield, e.lookupvalue, e.id, s.statusid, s.appltypeid"
					+ " from v_ent_lookup e, app_def s where e.id=s.appid and e.structureid='APP' and e.srcid=?";
			sqlshared = "select e.lookupfield, e.lookupvalue, e.id, s.statusid, s.appltypeid"
					+ " from v_ent_lookup e, app_def s where e.id=s.appid and e.structureid='APP' and e.srcid!=? and e.srcidsharelookup=?";
			sqlGetEntTypes = "select appltypeid, enttypenm from appl_type";
			if (entTypeFilter != null && entTypeFilter.length > 0) {
				sql += " and s.appltypeid in (" + filteringCon.toString() + ")";
				sqlshared += " and s.appltypeid in (" + filteringCon.toString() + ")";
			}
		}
		ResultSet res = null;
		// Type names are read first, outside the lookup transaction; rows with an empty name are
		// skipped, so entities of such a type later get the empty type name.
		dbif.prepare(sqlGetEntTypes);

		String row[] = null;

		// precarico tipos de entidad
		try {
			res = dbif.executeQueryInResultSetMode();
			while ((row = dbif.getRowFromResultSet(res)) != null) {
				if (StringTools.notEmpty(row[1])) {
					types.put(row[0].intern(), row[1].intern());
				}
			}
		} finally {
			dbif.closeCurrentStatement(res);
			res = null;
		}

		// leer el lookup de la base de datos
		dbif.beginTransaction();

		// general.source.id must hold an integer, as loadConf sets it; the filter ids follow from
		// parameter 2.
		dbif.prepare(sql);
		dbif.setIntParam(1, this.getIntProperty("general.source.id"));
		if (entTypeFilter != null && entTypeFilter.length > 0) {
			int idx = 2;
			for (int i = 0; i < entTypeFilter.length; i++) {
				dbif.setIntParam(idx++, Integer.parseInt(entTypeFilter[i]));
			}
		}
		try {
			res = dbif.executeQueryInResultSetMode();

			// parseo los datos del rowset cargado y los almaceno en memoria
			Long entityId;
			String id;
			String k;
			LKLongMap imap;
			long extracted = 0;
			// The key joins lookup field and value with # and lowercases them, e.g. HOST and Srv1
			// give "host#srv1"; entities sharing one key accumulate in the same LKLongMap, which
			// is created only for a new key.
			while ((row = dbif.getRowFromResultSet(res)) != null) {
				try {
					id = row[2];
					k = row[0] + "#" + row[1];
					k = k.toLowerCase();
					imap = ownmap.get(k);
					if (imap == null) {
						// creo el objeto SOLO si no existe ninguna entrada con
						// la misma clave
						imap = new LKLongMap(1);
					}
					entityId = Long.parseLong(id);
					imap.putLong(entityId, LookupHelper.resolveStatusId(row[3]));
					ownmap.put(k, imap);

					// caching entity types by entity id
					if (!entityTypes.containsKey(entityId)) {
						if (types.containsKey(row[4])) {
							entityTypes.put(entityId, types.get(row[4]));
						} else {
							entityTypes.put(entityId, "".intern());
						}
					}

					if (!ownlooktabByEntityId.containsKey(entityId)) {
						// only entrys coming from the self lookup
						ownlooktabByEntityId.put(entityId, new HashSet<String>(1));
					}
					ownlooktabByEntityId.get(entityId).add(k);

					extracted++ ;
					if (log.isDebugLevel()) {
						log.put("Adding own entry -- " + k + " --- " + id, Log.DEBUG_LOG_LEVEL);
					}
				} catch(Exception e) {
					// A bad row, such as a non-numeric id, is logged with its content and skipped,
					// so one row cannot stop the whole load.
					log.err(
							"Error loading entry from private lookup. Extracted row: " + (row != null ? StringTools.join(row, ";")
									: "null") + StringTools.getStacktrace(e));
				}
			}

			log.put("Extracted " + extracted + " entries from own lookup table.", Log.VERBOSE_LOG_LEVEL);
		} finally {
			dbif.closeCurrentStatement(res);
			dbif.endTransaction();
			res = null;
		}

		// check if shared entries must be loaded from configured shared loookup table
		if (StringTools.notEmpty(hasSharedLookup()) && loadSharedCatalog) {
			// for each found entry load information into shared structure
			log.put("Lookup - Extracting shared lookup table of source " + hasSharedLookup(), Log.VERBOSE_LOG_LEVEL);
			// Shared entries come from the other sources of the sharing group only when this
			// source has a shared lookup and the caller asks for it; otherwise the else branch
			// loads the sources that share this source's lookup.
			dbif.beginTransaction();

			dbif.prepare(sqlshared);
			dbif.setIntParam(1, this.getIntProperty("general.source.id"));
			// Parameter order: this source id, then the sharing group id, then the type filter ids
			// from index 3.
			dbif.setIntParam(2, Integer.parseInt(hasSharedLookup()));
			if (entTypeFilter != null && entTypeFilter.length > 0) {
				int idx = 3;
				for (int i = 0; i < entTypeFilter.length; i++) {
					dbif.setIntParam(idx++, Integer.parseInt(entTypeFilter[i]));
				}
			}
			try {
				res = dbif.executeQueryInResultSetMode();

				// parseo los datos del rowset cargado y los almaceno en memoria
				Long entityId;
				String id;
				String k;
				LKLongMap imap;
				long extracted = 0;
				while ((row = dbif.getRowFromResultSet(res)) != null) {
					try {
						id = row[2];
						k = row[0] + "#" + row[1];
						k = k.toLowerCase();
						imap = sharedmap.get(k);
						if (imap == null) {
							// creo el objeto SOLO si no existe ninguna entrada
							// con la misma clave
							imap = new LKLongMap(1);
						}

						entityId = Long.parseLong(id);
						imap.putLong(entityId, LookupHelper.resolveStatusId(row[3]));
						sharedmap.put(k.toLowerCase(), imap);

						// caching entity types by entity id
						if (!entityTypes.containsKey(entityId)) {
							// An entity already typed from its own row keeps that type; shared
							// rows only fill entities not yet seen.
							if (types.containsKey(row[4])) {
								entityTypes.put(entityId, types.get(row[4]));
							} else {
								entityTypes.put(entityId, "".intern());
							}
						}

						extracted++ ;
						if (log.isDebugLevel()) {
							log.put("Adding shared entry -- " + k + " --- " + id, Log.DEBUG_LOG_LEVEL);
						}
					} catch(Exception e) {
						log.err(
								"Error loading entry from shared lookup. Extracted row: " + (row != null ? StringTools.join(
										row, ";") : "null") + StringTools.getStacktrace(e));
					}
				}
				log.put("Extracting " + extracted + " entries from shared lookup table.", Log.VERBOSE_LOG_LEVEL);
			} finally {
				dbif.closeCurrentStatement(res);
				dbif.endTransaction();
				res = null;
			}
		}// we need to load children table lookups instead
		else {// leggo anche le entry dei task che condividono il lookup
			// questi valori li metto invece nella lista del shared

			// check if a childs shares my lookup table
			DataSet childSources = null;
			// Finds child sources whose srcidsharelookup points at this source; their entries are
			// loaded into sharedmap below.
			try {
				dbif.beginTransaction();
				dbif.prepare(sqlGetChildLookup);
				dbif.setIntParam(1, this.getIntProperty("general.source.id"));
				childSources = dbif.executeQuery();
			} finally {
				dbif.endTransaction();
			}

			// for each found entry load information into shared structure
			if (childSources != null && childSources.size() > 0) {
				// если есть, то загружаем
				for (int i = 0; i < childSources.size(); i++) {
					String childRow[] = childSources.getRow(i);
					
					// Each child is read with the own-lookup query bound to the child's id and its
					// entries go into sharedmap; an error for one child is logged and the loop
					// moves to the next child.
					try {

						log.put("Lookup - Extracting lookup table of source " + childRow[0] + ""
								+ " -- same sharing group", Log.VERBOSE_LOG_LEVEL);
						dbif.beginTransaction();
						dbif.prepare(sql);
						dbif.setIntParam(1, Integer.parseInt(childRow[0]));
						if (entTypeFilter != null && entTypeFilter.length > 0) {
							int idx = 2;
							for (int ifilter = 0; ifilter < entTypeFilter.length; ifilter++) {
								dbif.setIntParam(idx++, Integer.parseInt(entTypeFilter[ifilter]));
							}
						}
						try {
							res = dbif.executeQueryInResultSetMode();

							// parseo los datos del rowset cargado y los
							// almaceno en memoria
							Long entityId;
							String id;
							String k;
							LKLongMap imap;
							long extracted = 0;
							while ((row = dbif.getRowFromResultSet(res)) != null) {
								try {
									id = row[2];
									k = row[0] + "#" + row[1];
									k = k.toLowerCase();
									imap = sharedmap.get(k);
									if (imap == null) {
										// creo el objeto SOLO si no existe
										// ninguna entrada con la misma clave
										imap = new LKLongMap(1);
									}

									entityId = Long.parseLong(id);
									imap.putLong(entityId, LookupHelper.resolveStatusId(row[3]));
									sharedmap.put(k.toLowerCase(), imap);

									// caching entity types by entity id
									if (!entityTypes.containsKey(entityId)) {
										if (types.containsKey(row[4])) {
											entityTypes.put(entityId, types.get(row[4]));
										} else {
											entityTypes.put(entityId, "".intern());
										}
									}

									if (log.isDebugLevel()) {
										log.put("Adding (sharing) entry -- " + k + " --- " + id, Log.DEBUG_LOG_LEVEL);
									}
									extracted++ ;
								} catch(Exception e) {
									log.err("Error loading entry from shared (opposite) lookup. Extracted row: "
											+ (row != null ? StringTools.join(row, ";") : "null") + StringTools
												.getStacktrace(e));
								}
							}
							log.put("Extracted " + extracted + " entries from sharing lookup table "
									+ childRow[0] + ".", Log.VERBOSE_LOG_LEVEL);
						} finally {
							dbif.closeCurrentStatement(res);
							dbif.endTransaction();
							res = null;
						}
					} catch(Exception e) {
						log.err(e);
					}
				}
			}
			childSources.clear();
		}

		// Own and shared entries are returned in separate maps; nothing here merges them.
		LookupInfo inf = new LookupInfo();
		inf.ownlookup = ownmap;
		inf.sharedlookup = sharedmap;
		inf.typemap = entityTypes;
		inf.type = type;
		inf.ownlooktabByEntityId = ownlooktabByEntityId;
		return inf;
	}

	/**
	 * Replaces any previous cached catalog; the maps are stored by reference as given.
	 */
	public void cachingLookupInformation(String type, HashMap<String, LKLongMap> own, HashMap<String, LKLongMap> shared, Map<Long, String> entType,
			Map<Long, HashSet<String>> ownByEntid) {
		this.cachedLookup = new LookupInfo();
		this.cachedLookup.ownlookup = own;
		this.cachedLookup.sharedlookup = shared;
		this.cachedLookup.typemap = entType;
		this.cachedLookup.type = type;
		this.cachedLookup.ownlooktabByEntityId = ownByEntid;
	}

	/**
	 * Returns the cache only when LookupInfo.hasSameType accepts the type; otherwise null, and the
	 * caller must extract the catalog again.
	 */
	public LookupInfo extractCachedLookupInformation(String type) {
		if (this.cachedLookup != null && this.cachedLookup.hasSameType(type)) {
			return this.cachedLookup;
		}
		return null;
	}

	public void cachingMetricProfileCatalog(String structureid, Integer profileId, MetricProfileChecker mtrChr) {
		if (this.metricProfileCached == null) {
			this.metricProfileCached = new HashMap<String, MetricProfileChecker>(3);
		}
		// The key is the plain concatenation, so a null profile id gives e.g. "SYSnull".
		this.metricProfileCached.put(structureid + profileId, mtrChr);
	}

	public MetricProfileChecker extractCachedMetricProfileInformation(String structureid, Integer profileId) {
		if (this.metricProfileCached != null) {
			return this.metricProfileCached.get(structureid + profileId);
		}
		return null;
	}

	/**
	 * Free all memory cached information
	 */
	public void releasingLookupCache() {
		// Drops the cached catalog's maps and closes every cached metric profile checker;
		// afterwards both extract methods return null until the caches are filled again.
		if (this.cachedLookup != null) {
			this.cachedLookup.ownlookup = null;
			this.cachedLookup.sharedlookup = null;
			this.cachedLookup.typemap = null;
			this.cachedLookup.type = null;
			this.cachedLookup = null;
		}
		if (this.metricProfileCached != null) {
			for (MetricProfileChecker checker : this.metricProfileCached.values()) {
				checker.close();
			}
			this.metricProfileCached = null;
		}
	}

	/*
	 * Modifico il tipo di una entità
	 */
	public void updateEntityType(String structureid, String id, String type) throws Exception {
		// Changes an entity's type by looking up the type id from its lowercased name; an empty
		// type name returns without any change.
		String sql = null;
		if (StringTools.isEmpty(type)) {
			return;
		}
		type = type.toLowerCase();

		// The EXISTS clause leaves the entity untouched when no type with that name exists,
		// instead of setting the type id to null; a structure other than SYS, WKL or APP leaves
		// sql null and nothing runs.
		structureid = structureid.toUpperCase().trim();
		if (structureid.startsWith("SYS")) {
			sql = "update sys_def set systypeid=(select systypeid from sys_type where enttypenm=?)"
					+ " where exists (select null from sys_type where enttypenm=?) and sysid=?";
		}
		if (structureid.startsWith("WKL")) {
			sql = "update wkld_def set wkldtypeid=(select wkldtypeid from wkld_type where enttypenm=?)"
					+ " where exists (select null from wkld_type where enttypenm=?) and wkldid=?";
		}
		if (structureid.startsWith("APP")) {
			sql = "update app_def set appltypeid=(select appltypeid from appl_type where enttypenm=?)"
					+ " where exists (select null from appl_type where enttypenm=?) and appid=?";
		}
		if (!StringTools.isEmpty(sql)) {
			log.put("Updating type for entity " + structureid + ":" + id + " to " + type, Log.VERBOSE_LOG_LEVEL);
			dbif.beginTransaction();
			try {
				dbif.prepare(sql);
				dbif.setStringParam(1, type);
				dbif.setStringParam(2, type);
				// id must be numeric; it is the entity's definition id.
				dbif.setLongParam(3, Long.parseLong(id));
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}
			// Auditing follows the update only when an audit helper is set.
			if (aut != null) {
				if (structureid.startsWith("SYS")) {
					aut.auditUpdatedSystem(id);
				}
				if (structureid.startsWith("WKL")) {
					aut.auditUpdatedWorkload(id);
				}
				if (structureid.startsWith("APP")) {
					aut.auditUpdatedApplication(id);
				}
			}
		}

	}

	/**
	 * Method used to avoid temporary oracle errors
	 * 
	 * @param type
	 * @param dsname
	 * @param srcid
	 * @param filteronid
	 * @return
	 * @throws Exception
	 */
	public DataSet loadObjectTable(String type, String dsname, String srcid, Long filteronid, Set<String> explicitMetricFilter)
			throws Exception {

		// Explicit metric names are uppercased into a new set so the IN filter compares uppercase
		// names.
		if (explicitMetricFilter != null && explicitMetricFilter.size() > 0) {
			// use all filters upper case
			explicitMetricFilter = explicitMetricFilter.stream().map(t -> t.toUpperCase()).collect(Collectors.toSet());
		}

		// With an entity id the query runs once; a full source load that fails is retried once
		// after a random pause.
		if (filteronid != null) {
			return loadObjectTableImplSingleIdxScan(type, dsname, srcid, filteronid, explicitMetricFilter);
		} else {
			try {
				return loadObjectTableImplSingleIdxScan(type, dsname, srcid, null, explicitMetricFilter);
			} catch(Exception e) {
				// The pause is random between 0 and 600000 ms, e.g. Math.random() of 0.25 waits
				// 150000 ms (150 s); a failure of the second attempt propagates.
				long time = (long) (Math.random() * 600000); // al massimo 10 min di sleep
				log.warning("Error extracting object lookup table - reattempt query in " + (time / 1000)
						+ "s - error: " + StringTools.getStacktrace(e), Log.VERBOSE_LOG_LEVEL);
				Thread.sleep(time);
				// second attempt
				return loadObjectTableImplSingleIdxScan(type, dsname, srcid, null, explicitMetricFilter);
			}
		}
	}

	/**
	 * Method used to force single INDEX_RS_ASC to avoid oracle temporary error
	 */
	private DataSet loadObjectTableImplSingleIdxScan(String type, String dsname, String srcid, Long filteronid,
			Set<String> explicitMetricFilter) throws Exception {

		// Without a dataset name there is nothing to filter on and null is returned.
		if (StringTools.isEmpty(dsname)) {
			return null;
		}

		// Location names are read on every call to turn each object's locationid into a name.
		Map<Integer, String> locations = loadLocationInfo();

		String sql = null;
		boolean isvertical = false;

		// Dataset names containing SYSDAT, WKLDAT or APPDAT are vertical: no dataset name is
		// bound, and the metric filter comes from explicitMetricFilter instead.
		if (dsname.contains("SYSDAT") || dsname.contains("WKLDAT") || dsname.contains("APPDAT")) {
			isvertical = true;
		}

		// Each branch normalises type (any WKL prefix becomes WKLD) so the output columns read
		// e.g. WKLDID and WKLDOBJID, and fills the id filter either for one entity or for all
		// entities in ent_first_lookup of the source.
		if (type.startsWith("SYS")) {
			type = "SYS";
			sql = "SELECT /*+ INDEX (obj sys_object_idx_1) */ obj.sysid, objname, subobjname, dssubobjname, locationid, sysobjid "
					+ "FROM SYS_OBJECT obj " + "WHERE 1=1 <<DSFILTER>> <<IDFILTER>>";

			String idfilter = "";
			// Only a positive id selects the single-entity filter; zero or a negative id falls
			// back to the source filter and binds srcid.
			if (filteronid != null && filteronid > 0) {
				idfilter = " AND obj.sysid = ? ";
			} else {
				idfilter = " AND EXISTS (SELECT /*+ INDEX_RS_ASC(e) */ NULL " + "FROM ent_first_lookup e "
						+ "WHERE e.structureid = 'SYS' " + "AND e.srcid = ? " + "AND obj.sysid = id) ";
			}
			sql = sql.replaceAll("<<IDFILTER>>", idfilter);
		}
		if (type.startsWith("WKL")) {
			type = "WKLD";
			sql = "SELECT /*+ INDEX (obj wkld_object_idx_1) */ obj.wkldid, objname, subobjname, dssubobjname, locationid, wkldobjid "
					+ "FROM WKLD_OBJECT obj " + "WHERE 1=1  <<DSFILTER>> <<IDFILTER>>";

			String idfilter = "";
			if (filteronid != null && filteronid > 0) {
				idfilter = " AND obj.wkldid = ? ";
			} else {
				idfilter = " AND EXISTS (SELECT /*+ INDEX_RS_ASC(e) */ NULL " + "FROM ent_first_lookup e "
						+ "WHERE e.structureid = 'WKLD' " + "AND e.srcid = ? " + "AND obj.wkldid = id) ";
			}
			sql = sql.replaceAll("<<IDFILTER>>", idfilter);
		}
		if (type.startsWith("APP")) {
			type = "APP";
			sql = "SELECT /*+ INDEX (obj app_object_idx_1) INDEX_RS_ASC(obj) */ obj.appid, objname, subobjname, dssubobjname, locationid, appobjid "
					+ "FROM APP_OBJECT obj " + "WHERE 1=1  <<DSFILTER>> <<IDFILTER>>";

			String idfilter = "";
			if (filteronid != null && filteronid > 0) {
				idfilter = " AND obj.appid = ? ";
			} else {
				idfilter = " AND EXISTS (SELECT /*+ INDEX_RS_ASC(e) */ NULL " + "FROM ent_first_lookup e "
						+ "WHERE e.structureid = 'APP' " + "AND e.srcid = ? " + "AND obj.appid = id) ";
			}
			sql = sql.replaceAll("<<IDFILTER>>", idfilter);
		}
		// A structure other than SYS, WKL or APP returns null.
		if (sql == null) {
			return null;
		}

		// ds filter and metric filter

		String metricfilter = "";
		boolean useExplicitMetricFilter = false;
		// Non-vertical datasets keep only objects whose name is a counter of the named dataset.
		if (!isvertical) {
			metricfilter = " AND EXISTS (SELECT NULL " + " FROM resource_counter r, dataset d "
					+ " WHERE r.datasetid = d.datasetid" + " AND d.name = ?"
					+ " AND obj.objname = r.resname) ";
		} else if (explicitMetricFilter != null && explicitMetricFilter.size() > 0) {
			// One placeholder per metric; binding below iterates the same unmodified set, so names
			// and placeholders line up.
			SeparatedStringBuffer placeholders = new SeparatedStringBuffer(",");
			explicitMetricFilter.forEach( t -> placeholders.append("?") );
			metricfilter = " AND objname IN (" + placeholders.toString()+") ";
			useExplicitMetricFilter = true;
			if (log.isDebugLevel()) {
				SeparatedStringBuffer metricsToLog = new SeparatedStringBuffer(",");
				explicitMetricFilter.forEach( t -> metricsToLog.append(t) );
				log.put("DBConf: filtering on metrics [" + metricsToLog.toString() + "]", Log.VERBOSE_LOG_LEVEL);
			}
		} else if (type.startsWith("SYS")) {
			// excludes the metrics of dataset 107
			metricfilter = " AND NOT EXISTS (select null from resource_counter rs where rs.datasetid=107 and rs.resname=obj.objname) ";
		}
		sql = sql.replaceAll("<<DSFILTER>>", metricfilter);

		log.put("DBConf: Extracting lookup table filtered by dataset name [" + sql + "] [" + dsname + "] ["
				+ srcid + "]", Log.DEBUG_LOG_LEVEL);

		// Seven fixed output columns; the query returns columns in another order, so values are
		// moved by position below.
		DataSet retv = new DataSet();
		retv.setColumns(buildFixedObjTableQueryOutputColumns(type));

		ResultSet res = null;
		dbif.prepare(sql);
		String[] row = null;

		try {
			// Parameters follow placeholder order: the dataset name or the metric list first, then
			// the entity id or the source id.
			int idx = 1;
			if (!isvertical) {
				dbif.setStringParam(idx++, dsname);
			} else if (useExplicitMetricFilter) {
				for(String mtr : explicitMetricFilter) {
					dbif.setStringParam(idx++, mtr);
				}
			}
			if (filteronid != null && filteronid > 0) {
				dbif.setLongParam(idx++, filteronid);
			} else {
				dbif.setIntParam(idx++, Integer.parseInt(srcid));
			}
			res = dbif.executeQueryInResultSetMode();
			while ((row = dbif.getRowFromResultSet(res)) != null) {
				String[] newrow = retv.newRow();
				newrow[0] = row[0];
				newrow[1] = row[1];
				newrow[2] = row[2];
				// An id missing from the location table becomes "UNKNOWN"; VALTYPE is filled with
				// "-1" on every row, and column 3 of the query becomes DSSUBOBJ.
				String location = locations.get(Integer.parseInt(row[4]));
				newrow[3] = location != null ? location : "UNKNOWN";
				newrow[4] = "-1";
				newrow[5] = row[3];
				newrow[6] = row[5];
				retv.addRow(newrow);
			}

			log.put("DBConf: Object table " + type + " has size " + retv.size(), Log.VERBOSE_LOG_LEVEL);
		} finally {
			if (res != null) {
				dbif.closeCurrentStatement(res);
				res = null;
			}
		}
		return retv;
	}

	/**
	 * Reads every location into a map from numeric id to name.
	 */
	private Map<Integer, String> loadLocationInfo() throws Exception {
		dbif.prepare("select locationid,name from location");
		DataSet locationData = dbif.executeQuery();
		Map<Integer, String> locations = new HashMap<Integer, String>();
		for (int i = 0; i < locationData.size(); i++) {
			String[] row = locationData.getRow(i);
			locations.put(Integer.parseInt(row[0]), row[1]);
		}
		return locations;
	}

	/**
	 * e.g. "SYS" gives SYSID, OBJNAME, SUBOBJNAME, LOCNAME, VALTYPE, DSSUBOBJ, SYSOBJID.
	 */
	private String[] buildFixedObjTableQueryOutputColumns(String structure) {
		List<String> cl = new ArrayList<String>();
		cl.add(String.format("%sID", structure));
		cl.add("OBJNAME");
		cl.add("SUBOBJNAME");
		cl.add("LOCNAME");
		cl.add("VALTYPE");
		cl.add("DSSUBOBJ");
		cl.add(String.format("%sOBJID", structure));
		return cl.toArray(new String[0]);
	}

	/*
	 * Consulta dell'ultima entry la base dati
	 */
	@Override
	public DSStatus getStatus() throws Exception {
		return getStatus(false);
	}

	public DSStatus getStatus(boolean forceExtractionFromDatabase) throws Exception {

		// With deferred writing the pending status is returned unless the caller forces a read, so
		// the run sees its own unsaved progress.
		if (updateStatusOnSuccess && savedStatus != null && !forceExtractionFromDatabase) {
			this.log.put("Getting status from cached value", Log.DEBUG_LOG_LEVEL);
			return savedStatus;
		}

		final String localsrcid;
		// With a shared last counter and a shared lookup, status is read under the shared source
		// id, so sharing sources use one set of counters.
		if (hasSharedLastCounter() && !StringTools.isEmpty(hasSharedLookup())) {
			localsrcid = sharedlookup;
		} else {
			localsrcid = srcid;
		}

		DSStatus status = null;
		// In simulation a status kept in memory by insertStatus or alignDSStatusTable is returned;
		// without one the database is read.
		if (this.isInSimulation == 1) {
			this.log.put("Simulation mode - get Status", Log.DEBUG_LOG_LEVEL);
			if (this.old_saved_simulation_status != null) {
				// recupero solo da memoria
				return this.old_saved_simulation_status;
			}
		}

		this.log.put("Getting status from DB", Log.DEBUG_LOG_LEVEL);
		status = new DSStatus();

		dbif.prepare(qf.getGetDsstatus());
		dbif.setIntParam(1, Integer.parseInt(localsrcid));
		DataSet res = dbif.executeQuery();
		int size = res.size();
		// Each row sets one table's last counter (column 2) and message (column 0), keyed by table
		// name (column 1); no rows returns null, not an empty status.
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				String[] row = res.getRow(i);
				status.setLastCntr(row[1], row[2]);
				status.setMsg(row[1], row[0]);
			}
			return status;
		} else {
			return null;
		}
	}

	@Override
	public void insertStatus(DSStatus status) throws Exception {
		// Writes a fresh status: one DS_STATUS row per lastcounter table, then a task status row
		// if the task has none yet.
		String[] tabs = status.getLastCntrTables();
		this.log.put("DBconf: " + "New DS_STATUS" + " SOURCE " + this.srcid, Log.INFO_LOG_LEVEL);

		// One timestamp is used for every row written in this call.
		String ts = SysUtils.dbdate(new Date());

		// Simulation only logs and keeps the status in memory for getStatus.
		if (this.isInSimulation == 1) {
			this.log.put("[Insert status] inserting new status for srcid = " + this.srcid, Log.INFO_LOG_LEVEL);
			if (tabs.length == 0) {
				this.log.put("[Insert status] leaving lastcounter as is.", Log.DEBUG_LOG_LEVEL);
			} else {
				for (int i = 0; i < tabs.length; ++i) {
					this.log.put("[Update status] setting " + tabs[i] + " for srcid = " + this.srcid + " - " + ts
							+ " - " + status.getMsg(tabs[i]) + " - " + status.getLastCntr(tabs[i]), Log.DEBUG_LOG_LEVEL);
				}
			}
			this.old_saved_simulation_status = status;
		} else {

			final String localsrcid;
			if (hasSharedLastCounter() && !StringTools.isEmpty(hasSharedLookup())) {
				localsrcid = sharedlookup;
			} else {
				localsrcid = srcid;
			}

			// All DS_STATUS inserts and the task status insert share one transaction; empty table
			// names are skipped.
			dbif.beginTransaction();
			try {
				dbif.prepare(this.qf.getInsertIntoDsStatus());
				for (int i = 0; i < tabs.length; ++i) {
					String tab = tabs[i];
					if (!StringTools.isEmpty(tab)) {

						// Table names longer than 150 chars are cut to 146 chars plus "...", 149 in
						// total, as alignDSStatusTable cuts them. For example, a 200-char name is
						// stored as 149 chars.
						if (!StringTools.isEmpty(tab) && tab.length() > 150) {
							tab = tab.substring(0, 146) + "...";
						}

						dbif.setIntParam(1, Integer.parseInt(localsrcid));
						// SQLite takes the timestamp as a string; every other driver gets a
						// timestamp parameter.
						if ("jdbc:sqlite:".equals(this.drv)) {
							dbif.setStringParam(2, ts);
						} else {
							dbif.setTSParam(2, ts);
						}
						dbif.setStringParam(3, status.getMsg(tab));
						dbif.setStringParam(4, status.getLastCntr(tab));
						dbif.setStringParam(5, tab);
						dbif.executeUpdate();
					}
				}

				// controllo per vedere se riempire anche il task status
				int taskid = Integer.parseInt(this.getProperty("general.task.id"));

				// The task id comes from general.task.id, which loadConf sets, through a local
				// that shadows the taskid field.
				dbif.prepare(qf.getSelectCountFromTaskStatus());
				dbif.setIntParam(1, taskid);
				DataSet res = dbif.executeQuery();
				// The task status row is inserted only when none exists for the task, using the
				// message of the first lastcounter table (of the general row "" when there is none).
				// All writes here share one transaction.
				if (res.getRow(0)[0].equals("0")) {
					dbif.prepare(qf.getInsertIntoTaskStatus());
					dbif.setIntParam(1, taskid);
					if ("jdbc:sqlite:".equals(this.drv)) {
						dbif.setStringParam(2, ts);
					} else {
						dbif.setTSParam(2, ts);
					}
					dbif.setStringParam(3, status.getMsg(tabs.length == 0 ? "" : tabs[0]));
					dbif.executeUpdate();
				}
			} finally {
				dbif.endTransaction();
			}
		}
	}

	/**
	 * Alinea la tabla dsstatus con los valores del status: inserta o actualiza
	 * una fila por cada tabla de lastcounter y elimina las filas a remover
	 * 
	 * @param status
	 * @throws Exception
	 */
	private void alignDSStatusTable(DSStatus status) throws Exception {
		 // A null status is ignored.
		 if(status==null){
			 return;
		 }

		String[] tabs = status.getLastCntrTables();
		String ts = SysUtils.dbdate(new Date());

		// Simulation logs what would be written and keeps the status in memory instead.
		if (this.isInSimulation == 1) {
			this.log.put("[DS update status] updating datasource status for srcid = " + this.srcid, Log.INFO_LOG_LEVEL);
			if (tabs.length == 0) {
				this.log.put("[Update status] leaving lastcounter as is.", Log.DEBUG_LOG_LEVEL);
			} else {
				for (int i = 0; i < tabs.length; ++i) {
					String tab = tabs[i];
					this.log.put("[Update status] setting " + tab + " for srcid = " + this.srcid + " - " + ts + " - "
							+ status.getMsg(tab) + " - " + status.getLastCntr(tab), Log.DEBUG_LOG_LEVEL);
				}
			}
			// mantenere el status
			this.old_saved_simulation_status = status;
		} else {

			final String localsrcid;
			if (hasSharedLastCounter() && !StringTools.isEmpty(hasSharedLookup())) {
				localsrcid = sharedlookup;
			} else {
				localsrcid = srcid;
			}
			// With no lastcounter tables only the general status row is updated, using the message
			// stored under the empty table name, with the source id bound as a string.
			if (tabs.length == 0) {
				dbif.beginTransaction();
				dbif.prepare(qf.getUpdateDsStatus());
				try {
					if ("jdbc:sqlite:".equals(drv)) {
						dbif.setStringParam(1, ts);
					} else {
						dbif.setTSParam(1, ts);
					}
					dbif.setStringParam(2, status.getMsg(""));
					dbif.setStringParam(3, localsrcid);
					dbif.executeUpdate();
				} finally {
					dbif.endTransaction();
				}
			}// end if
			else {
				// Each table is upserted: a count query decides between insert and update, all
				// inside one transaction with the removals below.
				Integer statusSrcid = Integer.parseInt(localsrcid);

				dbif.beginTransaction();

				try {

					for (int i = 0; i < tabs.length; i++) {
						String tab = tabs[i];
						if (!StringTools.isEmpty(tab)) {

							// Values are cut to fit: names over 150 chars to 149, messages over
							// 250 to 249, counters over 2000 to 1999; a 300-char message keeps 246
							// chars plus "...".
							if (tab.length() > 150) {
								tab = tab.substring(0, 146) + "...";
							}

							dbif.prepare(qf.getSelectDsstatusRows());
							dbif.setStringParam(1, tab);
							dbif.setIntParam(2, statusSrcid);
							DataSet res = dbif.executeQuery();
							String statusstr = status.getMsg(tab);
							String lastctr = status.getLastCntr(tab);
							if (StringTools.notEmpty(statusstr) && statusstr.length() > 250) {
								statusstr = statusstr.substring(0, 246) + "...";
							}
							if (StringTools.notEmpty(lastctr) && lastctr.length() > 2000) {
								lastctr = lastctr.substring(0, 1996) + "...";
							}
							// A first count value of "0" means no row exists yet for this table
							// and source.
							if (res.getRow(0)[0].equals("0")) {
								dbif.prepare(qf.getInsertStatusIntoDsstatus());
								if ("jdbc:sqlite:".equals(this.drv)) {
									dbif.setStringParam(1, ts);
								} else {
									dbif.setTSParam(1, ts);
								}
								dbif.setStringParam(2, statusstr);
								dbif.setStringParam(3, lastctr);
								dbif.setStringParam(4, tab);
								dbif.setIntParam(5, statusSrcid);
								dbif.executeUpdate();
							} else {
								dbif.prepare(qf.getUpdateDsStatusWithsrcidTable());
								if ("jdbc:sqlite:".equals(this.drv)) {
									dbif.setStringParam(1, ts);
								} else {
									dbif.setTSParam(1, ts);
								}
								dbif.setStringParam(2, statusstr);
								dbif.setStringParam(3, lastctr);
								dbif.setStringParam(4, tab);
								dbif.setIntParam(5, statusSrcid);
								dbif.executeUpdate();
							}
						}
					}// end for

					// Tables marked for removal are deleted in the same transaction, shortened the
					// same way so they match the stored names.
					HashSet<String> toRemove = status.getLastCounterToRemove();
					if (toRemove != null) {
						for(String lastctoremove : toRemove) {
							if (StringTools.isEmpty(lastctoremove)) {
								continue;
							}

							if (lastctoremove.length() > 150) {
								lastctoremove = lastctoremove.substring(0, 146) + "...";
							}
							dbif.prepare(qf.getDeleteFromDSStatus());
							dbif.setStringParam(1, lastctoremove);
							dbif.setIntParam(2, statusSrcid);
							dbif.executeUpdate();
						}
					}
				}// end try
				finally {
					dbif.endTransaction();
				}
			}
		}
	}

	/**
	 * With deferred writing the status only replaces savedStatus, so a run that stops before
	 * alignSavedStatus leaves the stored status unchanged.
	 */
	@Override
	public void updateStatus(DSStatus status) throws Exception {
		if (this.updateStatusOnSuccess) {
			this.savedStatus = status;
		} else {
			alignDSStatusTable(status);
		}
	}

	/**
	 * Writes the pending status when deferred writing is on; does nothing otherwise or when no
	 * status was recorded.
	 */
	protected void alignSavedStatus() throws Exception {
		if (this.updateStatusOnSuccess && this.savedStatus != null) {
			alignDSStatusTable(this.savedStatus);
		}
	}

	/**
	 * In simulation the type comes from the in-memory map that updateStatusType fills for this
	 * source.
	 */
	public String getStatusType() throws Exception {
		if (this.isInSimulation == 1) {
			String retval = generalSimulationStatusType.get(this.srcid);
			this.log.put("[Status type] Status type is " + retval, Log.INFO_LOG_LEVEL);
			return retval;
		}

		DataSet res = null;
		dbif.beginTransaction();
		try {
			dbif.prepare(qf.getDSStatusType());
			dbif.setStringParam(1, srcid);
			res = dbif.executeQuery();
		} finally {
			dbif.endTransaction();
		}
		// Returns the first column of the first row of the status type query, bound with srcid as
		// a string.
		String[] row = res.getRow(0);
		return row[0];
	}

	@Override
	public void updateStatusType(String type) throws Exception {
		// Simulation keeps the type in memory and still updates the task status row; otherwise
		// DS_STATUS and the task status are updated together in one transaction.
		String ts = SysUtils.dbdate(new Date());
		// Reads general.task.id into a local that shadows the taskid field.
		String taskid = this.getProperty("general.task.id");
		if (this.isInSimulation == 1) {
			this.log.put("[Status type] setting status type to " + type + " - ts = " + ts, Log.INFO_LOG_LEVEL);
			generalSimulationStatusType.put(this.srcid, type);
			dbif.beginTransaction();
			try {
				dbif.prepare(qf.getUpdateTaskStatus());
				if ("jdbc:sqlite:".equals(drv)) {
					dbif.setStringParam(1, ts);
				} else {
					dbif.setTSParam(1, ts);
				}
				dbif.setStringParam(2, type);
				dbif.setIntParam(3, Integer.parseInt(taskid));
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}
		} else {
			// update the last update in DS_STATUS TABLE
			dbif.beginTransaction();
			try {
				dbif.prepare(qf.getUpdateDsStatusType());
				if ("jdbc:sqlite:".equals(drv)) {
					dbif.setStringParam(1, ts);
				} else {
					dbif.setTSParam(1, ts);
				}
				dbif.setStringParam(2, type);
				dbif.setIntParam(3, Integer.parseInt(srcid));
				dbif.executeUpdate();

				dbif.prepare(qf.getUpdateTaskStatus());
				if ("jdbc:sqlite:".equals(drv)) {
					dbif.setStringParam(1, ts);
				} else {
					dbif.setTSParam(1, ts);
				}
				dbif.setStringParam(2, type);
				dbif.setIntParam(3, Integer.parseInt(taskid));
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}
		}
	}

	@Override
	public void disconnect() {
		// An externally supplied connection stays open for its owner.
		if (!this.hasExternalDBConnection) {
			dbif.disconnect();
		}
	}

	// mapping de eventos de auditoria
	@Override
	public void insertEventObjectLookup(String srcid, String srceventid, String objnm, String ds_objnm,
			String lookupfield, String lookupvalue) throws Exception {

		// Simulation only logs the event object.
		if (this.isInSimulation == 1) {
			this.log
					.put("[Event object lookup] Simulationg insertion of a new event object for lookup" + " source="
							+ srcid + "," + "sourceeventid=" + srceventid + ",," + "objnm=" + objnm + ",,"
							+ "dsobjnm=" + ds_objnm, 1);
		} else {
			dbif.beginTransaction();

			try {

				// The lookup field is uppercased before insertion; a null field is inserted as
				// null.
				if (lookupfield != null) {
					lookupfield = lookupfield.toUpperCase();

					this.log.put("DBConf: Inserting event object lookup " + srcid + "," + srceventid + ","
							+ objnm + "," + ds_objnm + "," + lookupfield + "," + lookupvalue, Log.VERBOSE_LOG_LEVEL);
				} else {
					this.log.put("DBConf: Inserting event object lookup " + srcid + "," + srceventid + ","
							+ objnm + "," + ds_objnm, Log.VERBOSE_LOG_LEVEL);
				}
				dbif
						.prepare("INSERT INTO EVENT_OBJECT_LOOKUP(srcid,srceventid,objname,srcreferredid,lookupfield,lookupvalue) values (?,?,?,?,?,?)");
				dbif.setStringParam(1, srcid);
				dbif.setStringParam(2, srceventid);
				dbif.setStringParam(3, objnm);
				dbif.setStringParam(4, ds_objnm);
				dbif.setStringParam(5, lookupfield);
				dbif.setStringParam(6, lookupvalue);
				try {
					dbif.executeUpdate(false);
				} catch (SQLException e) {
					// A constraint violation (an already existing mapping) is skipped. Any other
					// SQL error propagates.
					if(!DBInterface.isSqlConstraintViolation(e)){
						throw e;
					}else{
						log.put("Detected integrity violation, skip it",Log.DEBUG_LOG_LEVEL);
					}
				}
			} finally {
				dbif.endTransaction();
			}
		}
	}

	/**
	 * Reads the next id for the named table through the factory's sequence query; returns -1 when
	 * no row comes back.
	 */
	private long readSequence(String table) throws Exception {
		dbif.prepare(qf.readSequence());
		dbif.setStringParam(1, table);
		DataSet dRet = dbif.executeQuery();

		if (dRet != null && dRet.size() > 0) {
			String[] r = dRet.getRow(0);
			return Long.parseLong(r[0]);
		} else {
			return -1;
		}
	}

	/**
	 * Inserisce una nuova transazione in OBJ_REL_TRANSACTION
	 * 
	 * @param srcid
	 *            ID della sorgente del extractor
	 * @param status
	 *            Stato del processamento del trasformatore
	 * @param rowcount
	 *            numero di entradas procesadas
	 * @param insertts
	 *            timestamp de la inserzione
	 * @return id della transazione creata
	 * @throws Exception
	 */
	@Override
	public long insertObjRelTransaction(String srcid, String status, int rowcount, String insertts) throws Exception {
		// Simulation returns a random id from 0 to 4999 without touching the database.
		long objreltranid = -1;
		if (this.isInSimulation == 1) {
			// generar ID random
			objreltranid = (int) (Math.random() * 5000);
			this.log.put("[insertObjRelTransaction: Simulating new OBJREL transaction inserted as id "
					+ objreltranid, Log.INFO_LOG_LEVEL);
		} else {
			this.log.put("Inserting new OBJREL transaction for source " + srcid + " - rows: " + rowcount
					+ " - status: " + status, Log.INFO_LOG_LEVEL);
			dbif.beginTransaction();
			try {
				// The id is read inside the same transaction as the insert that uses it.
				objreltranid = readSequence("OBJ_REL_TRANSACTION");

				// execute insertion
				dbif.prepare(qf.insertObjrelTransaction());
				dbif.setNumParam(1, objreltranid);
				dbif.setNumParam(2, Integer.parseInt(srcid));
				dbif.setNumParam(3, Integer.parseInt(status));
				dbif.setIntParam(4, rowcount);
				// insertts fills both timestamp columns.
				dbif.setTSParam(5, insertts);
				dbif.setTSParam(6, insertts);
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}

			this.log.put("New transaction #" + objreltranid + " inserted", Log.INFO_LOG_LEVEL);
		}
		return objreltranid;
	}

	/**
	 * Inserisce una nuova transazione in OBJ_REL_TRANSACTION
	 * 
	 * 
	 * @param srcid
	 *            ID della sorgente del extractor
	 * @param status
	 *            Stato del processamento del trasformatore
	 * @param rowcount
	 *            numero di entradas procesadas
	 * @param insertts
	 *            timestamp de la inserzione
	 * @param subsetid
	 *            a subset identifier
	 * @return id della transazione creata
	 * @throws Exception
	 */
	@Override
	public long insertObjRelTransactionWithSubset(String srcid, String status, int rowcount, String insertts,
			String subsetid) throws Exception {
		// Same as insertObjRelTransaction, with the subset id as seventh parameter.
		long objreltranid = -1;
		if (this.isInSimulation == 1) {
			// generar ID random
			objreltranid = (int) (Math.random() * 5000);
			this.log.put("[insertObjRelTransaction: Simulating new OBJREL transaction inserted as id "
					+ objreltranid + " subset: " + subsetid, Log.INFO_LOG_LEVEL);
		} else {
			this.log.put("Inserting new OBJREL transaction for source " + srcid + " - rows: " + rowcount
					+ " - status: " + status + " - subset: " + subsetid, Log.INFO_LOG_LEVEL);
			dbif.beginTransaction();
			try {
				// read sequence
				objreltranid = readSequence("OBJ_REL_TRANSACTION");

				// execute insertion
				dbif.prepare(qf.insertObjrelTransactionWithSubset());
				dbif.setNumParam(1, objreltranid);
				dbif.setNumParam(2, Integer.parseInt(srcid));
				dbif.setNumParam(3, Integer.parseInt(status));
				dbif.setIntParam(4, rowcount);
				dbif.setTSParam(5, insertts);
				dbif.setTSParam(6, insertts);
				dbif.setStringParam(7, subsetid);
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}
			this.log.put("New transaction #" + objreltranid + " inserted", Log.INFO_LOG_LEVEL);
		}
		return objreltranid;
	}

	/**
	 * Aggiorna una transazione con el numero de filas leídas
	 * 
	 * @param objreltranid
	 *            id della transazione
	 * @param subsetid
	 *            a subset id
	 * @param rowcount
	 *            número de filas procesadas
	 * @throws Exception
	 */
	@Override
	public void updateObjRelTransactionRowCount(String objreltranid, String subsetid, int rowcount)
			throws Exception {
		if (this.isInSimulation == 1) {
			this.log.put("[updateObjRelTransaction: updating OBJREL transaction inserted as id "
					+ objreltranid + " with rowcount " + rowcount, Log.VERBOSE_LOG_LEVEL);
		} else {
			this.log.put("Updating OBJREL transaction rowcount for source " + this.srcid + " to "
					+ rowcount, Log.VERBOSE_LOG_LEVEL);
			// objreltranid must be numeric; an empty subset id picks the statement without a
			// subset.
			Long objreltran = Long.parseLong(objreltranid);
			dbif.beginTransaction();
			try {
				if (!StringTools.isEmpty(subsetid)) {
					dbif.prepare(qf.updateObjrelTransactionRowWithSubset());
					dbif.setNumParam(1, rowcount);
					dbif.setNumParam(2, objreltran);
					dbif.setStringParam(3, subsetid);
				} else {
					dbif.prepare(qf.updateObjrelTransactionRow());
					dbif.setNumParam(1, rowcount);
					dbif.setNumParam(2, objreltran);
				}
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}
		}
	}

	public void changeObjTransactionStatus(Long objreltranid, Integer trantype, String subsetid,
			Integer transactionStatus) throws Exception {
		if (this.isInSimulation == 1) {
			this.log.put("[changeObjTransactionStatus: updating OBJREL transaction inserted as id "
					+ objreltranid + " with status -1 ", Log.VERBOSE_LOG_LEVEL);
		} else {
			dbif.beginTransaction();
			try {
				// Only the "-1" marker selects the statement without a subset; any other value,
				// null included, is bound as the subset id.
				if (EMPTY_SUBSET.equals(subsetid)) {
					dbif.prepare(qf.setObjreltransactionRow());
					dbif.setNumParam(1, transactionStatus);
					dbif.setNumParam(2, trantype);
					dbif.setNumParam(3, objreltranid);
				} else {
					dbif.prepare(qf.setObjreltransactionRowWithSubset());
					dbif.setNumParam(1, transactionStatus);
					dbif.setNumParam(2, trantype);
					dbif.setNumParam(3, objreltranid);
					dbif.setStringParam(4, subsetid);
				}
				dbif.executeUpdate();
			} finally {
				dbif.endTransaction();
			}
		}
	}

	// FUNCIONES DE BASE DE DATOS
	@Override
	public void updatesubObject(String type, String objid, String subobjnm) throws Exception {
		// resv keeps -1 unless the stored procedure returns another value through its fourth
		// parameter.
		int resv = -1;

		if (this.isInSimulation == 1) {
			this.log.put("[SubObj update] " + "Simulate subobject update, type=" + type + ",objid=" + objid
					+ ",subobjnm=" + subobjnm, Log.INFO_LOG_LEVEL);
		} else {
			this.log.put("DBConf: Updating subobject " + type + "," + objid + "," + subobjnm, Log.INFO_LOG_LEVEL);
			dbif.beginTransaction();
			try {
				dbif.prepare("call etl_module.update_object_from_ds(?,?,?,?)");
				dbif.setStringParam(1, type);
				dbif.setNumParam(2, Long.parseLong(objid));
				dbif.setStringParam(3, subobjnm);
				resv = dbif.executeUpdateIntReturn(4);
			} finally {
				dbif.endTransaction();
			}
			// A -1 result is logged as a failure but not thrown.
			if (resv == -1) {
				this.log.err("DBConf: UpdatesubObject failed", Log.INFO_LOG_LEVEL);
			} else {
				this.log.put("DBConf: UpdatesubObject returned entid=" + resv, Log.VERBOSE_LOG_LEVEL);
			}
		}
	}

	/**
	 * Inserción de un objeto en base a sus datos
	 * 
	 * @param type
	 * @param entid
	 * @param objnm
	 * @param subobjnm
	 * @param locnm
	 * @param vtype
	 * @return
	 * @throws Exception
	 */
	public long insertObject(String type, String entid, String objnm, String subobjnm, String locnm, String vtype,
			String dssubobj) throws Exception {
		// entid must be numeric, as Long.parseLong throws otherwise; the call passes true as
		// catchExceptionInternally.
		return insertObject(type, Long.parseLong(entid), objnm, subobjnm, locnm, vtype, dssubobj, true);
	}

	@Override
	public long insertObject(String type, Long entid, String objnm, String subobjnm, String locnm, String vtype,
			String dssubobj) throws Exception {
		return insertObject(type, entid, objnm, subobjnm, locnm, vtype, dssubobj, true);
	}

	public long insertObject(String type, Long entid, String objnm, String subobjnm, String locnm, String vtype,
			String dssubobj, boolean catchExceptionInternally) throws Exception {

		// vtype is trimmed before any check, so it must not be null.
		vtype = vtype.trim();
		long resv = DBConf.OBJECT_CREATION_ERROR;
		// Objects without an entity or a sub-object name are skipped, not created, and
		// OBJECT_SKIP_LOADING is returned.
		if ((entid == null) || StringTools.isEmpty(subobjnm)) {
			resv = DBConf.OBJECT_SKIP_LOADING;
			this.log.put("DBConf: InsertObject skipped for misconfigured metrics" + " [Structure:" + type
					+ ", entity:" + entid + ", objname: " + objnm + ", dsobjname: " + dssubobj
					+ ", subobjectname: " + subobjnm + ", loc: " + locnm + ", vtype: " + vtype + "]", Log.VERBOSE_LOG_LEVEL);
		} else {
			// An empty dataset sub-object name defaults to the sub-object name.
			if (StringTools.isEmpty(dssubobj)) {
				dssubobj = subobjnm;
			}

			if (this.isInSimulation == 1) {
				this.log.put("[Insert object] Simulating object insertion," + " type=" + type + ",entityid="
						+ entid + ",objnm=" + objnm + ",dssubobjnm=" + dssubobj + ",subobjnm=" + subobjnm
						+ ",locationnm=" + locnm + ",valtype=" + vtype, Log.INFO_LOG_LEVEL);
				// Simulated ids lie between 50000 and 54999.
				resv = (int) (Math.random() * 5000);
				resv = resv + 50000;
				this.log.put("[Insert object] returned entid = " + resv, Log.INFO_LOG_LEVEL);
				return resv;
			}

			// proceed to load object
			this.log.put("DBConf: Inserting object " + type + "," + entid + "," + objnm + "," + dssubobj
					+ "," + subobjnm + "," + locnm + "," + vtype, Log.VERBOSE_LOG_LEVEL);

			dbif.beginTransaction();
			try {
				dbif.prepare("call etl_module.insert_object_from_ds(?,?,?,?,?,?,?,?)");
				dbif.setStringParam(1, type);
				dbif.setLongParam(2, entid);
				dbif.setStringParam(3, objnm);
				dbif.setStringParam(4, dssubobj);
				dbif.setStringParam(5, subobjnm);
				dbif.setStringParam(6, locnm);
				dbif.setStringParam(7, vtype);
				// A null return keeps OBJECT_CREATION_ERROR in resv.
				BigDecimal rv = dbif.executeUpdateNumericReturn(8,catchExceptionInternally);
				if (rv != null) {
					resv = rv.longValue();
				}
			} finally {
				dbif.endTransaction();
			}

			AuditUtil audit = getAuditUtil();
			if (resv == DBConf.OBJECT_CREATION_ERROR) {
				this.log.err("DBConf: " + "InsertObject" + " failed" + " [" + type + "," + entid + "," + objnm
						+ "," + dssubobj + "," + subobjnm + "," + locnm + "," + vtype + "]", Log.INFO_LOG_LEVEL);

				if (audit != null) {
					audit.audit(Integer.toString(AuditUtil.OBJ_CREATION_ERROR), null, "Failed object creation " + type + " [" + objnm + "] - "
							+ subobjnm);
				}
			} else {
				this.log.put("DBConf: " + "InsertObject" + " returned entid=" + resv, Log.DEBUG_LOG_LEVEL);
				/*
				 * si la metrica esta en la lista forcenosplit y corresponde al
				 * objeto creado, se actualiza el split del objeto
				 */
				DefChecker defc = this.getDefChecker();
				// For each ;-separated metric in general.forcenosplit.metriclist whose description
				// equals the new object's name, the object's split is set to 0; e.g. "A_C;B_C"
				// checks two metrics.
				String noSplitMetricList = this.getProperty("general.forcenosplit.metriclist");
				if (noSplitMetricList != null && noSplitMetricList.length() != 0) {
					String[] slist = noSplitMetricList.split(";");
					for (int i = 0; i < slist.length; i++) {
						String objname = defc.getColDescription(slist[i]);
						if (StringTools.notEmpty(objname) && objname.equals(objnm)) {
							this.updateObjectSplit(type, 0, resv);
						}
					}
				}
				noSplitMetricList = null;

				// The audit entry records the entity id, not the new object id.
				if (audit != null) {
					audit.auditNewObjectCreation(type, Long.toString(entid));
				}
			}
		}

		return resv;
	}

	/**
	 * Inserimento in DEF del un obj o sys o app
	 * 
	 * @param isrcid
	 * @param type
	 * @param objnm
	 * @param sysnm
	 * @param locnm
	 * @return
	 * @throws Exception
	 */
	@Override
	public long insertDef(String isrcid, String type, String objnm, String sysnm, String locnm, String typenm)
			throws Exception {
		// Simulated ids lie between 50000 and 54999, as in insertObject.
		long resv = -1;
		BigDecimal retobj;
		if (this.isInSimulation == 1) {
			resv = (long) (Math.random() * 5000);
			resv = resv + 50000L;
			this.log.put("[Insert object] Simulating Def insertion: returned entid = " + resv, Log.INFO_LOG_LEVEL);
			return resv;
		}

		dbif.beginTransaction();
		try {
			// APP entities without a type name get the generic type, so for APP the forced-type
			// statement is always used.
			if (type.startsWith("APP") && StringTools.isEmpty(typenm)) {
				typenm = DBConf.APPL_TYPE_GENERIC;
			}
			if (!StringTools.isEmpty(typenm)) {
				// caso que el tipo de objeto sea forzado
				this.log.put("[Insert object] Inserting object " + objnm + " using type " + typenm, Log.VERBOSE_LOG_LEVEL);
				dbif.prepare(qf.getInsertDefFromDsWithTypenm());
				dbif.setStringParam(1, type);
				dbif.setStringParam(2, objnm);
				dbif.setStringParam(3, sysnm);
				dbif.setStringParam(4, locnm);
				dbif.setNumParam(5, Integer.parseInt(isrcid));
				dbif.setStringParam(6, typenm);
				// The last parameter returns the new entity id: the 7th here, the 6th in the
				// standard statement.
				retobj = dbif.executeUpdateNumericReturn(7);
				resv = retobj.longValue();
			} else {
				// caso estandar
				dbif.prepare(qf.getInsertDefFromDs());
				dbif.setStringParam(1, type);
				dbif.setStringParam(2, objnm);
				dbif.setStringParam(3, sysnm);
				dbif.setStringParam(4, locnm);
				dbif.setNumParam(5, Integer.parseInt(isrcid));
				retobj = dbif.executeUpdateNumericReturn(6);
				resv = retobj.longValue();
			}
		} finally {
			dbif.endTransaction();
		}

		AuditUtil audit = this.getAuditUtil();
		if (resv == -1) {
			this.log.err("DBConf: " + "InsertDefFromDS" + " failed", Log.INFO_LOG_LEVEL);
			audit.audit(Integer.toString(AuditUtil.ENT_CREATION_ERROR), null, "Failed entity creation " + type + " [" + sysnm + "]");
		} else {
			this.log.put("DBConf: " + "InsertDefFromDS" + " returned entid=" + resv, Log.VERBOSE_LOG_LEVEL);
			audit.auditNewEntityCreation(type, Long.toString(resv), sysnm);
		}
		return resv;
	}

	/**
	 * @param structureid
	 *            - SYS, WKL, APP
	 * @param entid
	 * @param lookupfield
	 *            - es. CNTRNT_ID
	 * @param lookupvalue
	 *            - es. 38
	 * @return 0 e' OK
	 * @throws Exception
	 */
	public int insertLookup(String structureid, String entid, String lookupfield, String lookupvalue)
			throws Exception {
		// A missing field, value or entity id returns 0, the same value as success, without
		// writing.
		int resv = -1;

		if (StringTools.isEmpty(lookupfield) || StringTools.isEmpty(lookupvalue) || StringTools.isEmpty(entid)) {
			return 0;
		}

		// in simulazione si salta la query
		if (this.isInSimulation == 1) {
			return 0;
		}

		/*
		 * Insert; se il valore esiste gia' la violazione di vincolo si ignora
		 */
		dbif.beginTransaction();
		try {
			dbif.prepare(qf.insertLookupEntry());
			dbif.setStringParam(1, structureid);
			dbif.setNumParam(2, Long.parseLong(entid));
			dbif.setNumParam(3, Integer.parseInt(srcid));
			dbif.setStringParam(4, lookupfield);
			dbif.setStringParam(5, lookupvalue);
			try{
				resv = dbif.executeUpdate(false);
			}catch(Exception e){
				if (DBInterface.isSqlConstraintViolation(e)) {
					if(log.isDebugLevel()){
						log.put("Lookup value already present: " + StringTools.getStacktrace(e), Log.DEBUG_LOG_LEVEL);
					}
					resv = 0;
				} else {
					throw e;
				}
			}
		} finally {
			dbif.endTransaction();
		}

		// Only a result of 0 is logged as inserted; any other value is logged as an error and
		// returned.
		if (resv == 0) {
			this.log.put("Inserted lookup field [" + structureid + "," + entid + "," + srcid + ","
					+ lookupfield + "," + lookupvalue + "]", Log.VERBOSE_LOG_LEVEL);
		} else {
			this.log.err("Error inserting lookup field [" + structureid + "," + entid + "," + srcid + ","
					+ lookupfield + "," + lookupvalue + "]");
		}
		return resv;
	}

	/**
	 * Inserimento in first lookup catalog
	 * 
	 * @param srcid
	 * @param structureid
	 * @param entid
	 * @param enttypenm
	 * @param lkType
	 * @throws Exception
	 */
	public void insertEntFirstLookup(String srcid, String structureid, String entid, String enttypenm,
			LookupType lkType, Map<String, String> lookupFields) throws Exception {

		// Nothing is written without lookup fields or a lookup type, or in simulation.
		if ((lookupFields == null) || lookupFields.size() == 0 || (lkType == null)) {
			return;
		}

		// in simulation skip query
		if (this.isInSimulation == 1) {
			return;
		}
		if (lookupFields != null) {

			int resv = -1;

			dbif.beginTransaction();
			try{
				dbif.prepare(qf.insertIntoEntFirstLookup());
			    dbif.setNumParam(1, Integer.parseInt(srcid));
			    dbif.setStringParam(2, structureid); 
			    dbif.setNumParam(3, Long.parseLong(entid));
			    dbif.setNumParam(4, lkType.getLookupTypeId());
			    dbif.setStringParam(5, enttypenm); 
			    // up to 8 field/value pairs, the unused ones are set to null
			    int i=0; int idx=6;
			    // At most eight pairs are bound in map iteration order from parameter 6; three
			    // fields fill 6 to 11 and the next loop nulls 12 to 21, giving 21 parameters.
			    for(String field : lookupFields.keySet()){
			    	dbif.setStringParam(idx++, field);
			    	dbif.setStringParam(idx++, lookupFields.get(field));
			    	if(++i >= 8){ break; };
			    }
			    for(; i < 8; i++){
			    	dbif.setStringParam(idx++, null);
			    	dbif.setStringParam(idx++, null);			    	
			    }
			    resv = dbif.executeUpdate();
			}finally{
				dbif.endTransaction();
			}

			// Only a result of 0 is logged as success; otherwise every field and value is logged
			// with the error.
			if (resv == 0) {
				this.log.put("Inserted first lookup info field [" + structureid + "," + entid + "," + srcid
						+ "," + lkType + "]", Log.VERBOSE_LOG_LEVEL);
			} else {
				String logEn = "";
				for(String field : lookupFields.keySet()){
					logEn += "," + field + ":" + lookupFields.get(field);
				}
				this.log.err("Error inserting first lookup info field [" + structureid + "," + entid + ","
						+ srcid + "," + lkType + "," + logEn + "]");
			}
		}
	}
	
	/**
	 * @param structureid
	 *            - SYS, WKL
	 * @param entid
	 * @param lookupfield
	 *            - es. CNTRNT_ID
	 * @param lookupvalue
	 *            - es. 38
	 * @return 0 e' OK
	 * @throws Exception
	 */
	public int updateLookup(String structureid, String entid, String lookupfield, String lookupvalue,
			boolean externalTransaction) throws Exception {

		// in simulazione si salta la query
		if (this.isInSimulation == 1) {
			return 0;
		}

		int resv = -1;
		// When externalTransaction is true the caller owns the transaction, and this method
		// neither begins nor ends it.
		if (!externalTransaction)
			dbif.beginTransaction();
		try {
			dbif.prepare(qf.updateLookupEntry());
			dbif.setStringParam(1, structureid);
			dbif.setNumParam(2, Long.parseLong(entid));
			dbif.setNumParam(3, Integer.parseInt(srcid));
			dbif.setStringParam(4, lookupfield);
			dbif.setStringParam(5, lookupvalue);
			resv = dbif.executeUpdate();
		} finally {
			if (!externalTransaction)
				dbif.endTransaction();
		}
		if (resv == 0) {
			this.log.put("Update lookup field [" + structureid + "," + entid + "," + srcid + ","
					+ lookupfield + "," + lookupvalue + "]", Log.VERBOSE_LOG_LEVEL);
		} else {
			this.log.err("Error updating lookup field [" + structureid + "," + entid + "," + srcid + ","
					+ lookupfield + "," + lookupvalue + "]");
		}
		return resv;
	}

	/**
	 * Update del campo last activity, para el lookup mismo
	 * 
	 * @param structureid
	 *            - SYS, WKL
	 * @param entid
	 * @param lookupfield
	 *            - es. CNTRNT_ID
	 * @param lookupvalue
	 *            - es. 38
	 * @return 0 e' OK
	 * @throws Exception
	 */
	public int updateLastActivity(String structureid, String entid, String lookupfield, String lookupvalue,
			boolean externalTransaction) throws Exception {

		// in simulation mode skips the query
		if (this.isInSimulation == 1) {
			return 0;
		}

		int resv = -1;
		// Same transaction rule as updateLookup: the caller manages it when externalTransaction is
		// true.
		if (!externalTransaction)
			dbif.beginTransaction();
		try {
			dbif.prepare(qf.updateLastActivityLookupEntry());
			dbif.setStringParam(1, structureid);
			dbif.setNumParam(2, Long.parseLong(entid));
			dbif.setNumParam(3, Integer.parseInt(srcid));
			dbif.setStringParam(4, lookupfield);
			dbif.setStringParam(5, lookupvalue);
			resv = dbif.executeUpdate();
		} finally {
			if (!externalTransaction)
				dbif.endTransaction();
		}
		if (resv == 0) {
			this.log.put("Update lookup field last activity field [" + structureid + "," + entid + "," + srcid
					+ "," + lookupfield + "," + lookupvalue + "]", Log.VERBOSE_LOG_LEVEL);
		} else {
			this.log.err("Error lookup field last activity field [" + structureid + "," + entid + "," + srcid
					+ "," + lookupfield + "," + lookupvalue + "]");
		}
		return resv;
	}
	
	/**
	 * Update del campo last activity, para el lookup mismo
	 * 
	 * @param entlist
	 *            lista de parámetros a actualizar last activity
	 * @return número de entradas actualizadas
	 * @throws Exception
	 */
	public int updateLastActivity(List<EntLookupEntry> entlist,
			boolean externalTransaction) throws Exception {

		// Entries that are null or lack any of the four fields are skipped; resv counts only
		// batched entries, so five entries with one empty value give 4.
		if (entlist == null || entlist.size() == 0) {
			return 0;
		}

		int resv = 0;
		if (this.isInSimulation == 1) {
			return resv;
		}


		if (!externalTransaction) {
			dbif.beginTransaction();
		}
		try {

			// One prepared statement is reused; each entry is added to a batch that runs once
			// after the loop.
			dbif.prepare(qf.updateLastActivityLookupEntry());
			for(EntLookupEntry et : entlist) {
				if(
						et != null 
						&& !StringTools.isEmpty(et.structureid)
						&& !StringTools.isEmpty(et.entid)
						&& !StringTools.isEmpty(et.lookupfield)
						&& !StringTools.isEmpty(et.lookupvalue) 
						) {

					dbif.setStringParam(1, et.structureid);
					dbif.setNumParam(2, Long.parseLong(et.entid));
					dbif.setNumParam(3, Integer.parseInt(srcid));
					dbif.setStringParam(4, et.lookupfield);
					dbif.setStringParam(5, et.lookupvalue);
					dbif.addBatch();
					resv++ ;

				}
			}
			dbif.executeBatch();
		} finally {
			if (!externalTransaction) {
				dbif.endTransaction();
			}
		}

		if (resv >= 0) {
			this.log.put("Update lookup field last activity field for #"
					+ resv + " fields", Log.VERBOSE_LOG_LEVEL);
		}

		return resv;
	}

	/**
	 * Elimina un identificador remoto
	 * 
	 * @param structureid
	 *            , SYS, WKL
	 * @param entid
	 * @param lookupfield
	 * @return
	 * @throws Exception
	 */
	public int deleteLookup(String structureid, String entid, String lookupfield) throws Exception {

		// in simulazione si salta la query
		if (this.isInSimulation == 1) {
			return 0;
		}

		// Removes this source's lookup entry for the given field; only a result of 0 is logged as
		// success.
		dbif.beginTransaction();
		int resv = -1;
		try {

			dbif.prepare(qf.deleteLookupEntry());
			dbif.setStringParam(1, structureid);
			dbif.setNumParam(2, Long.parseLong(entid));
			dbif.setNumParam(3, Integer.parseInt(srcid));
			dbif.setStringParam(4, lookupfield);
			resv = dbif.executeUpdate();

		} finally {
			dbif.endTransaction();
		}
		if (resv == 0) {
			this.log.put("Delete lookup field [" + structureid + "," + entid + "," + srcid + ","
					+ lookupfield + "]", Log.VERBOSE_LOG_LEVEL);
		} else {
			this.log.err("Error deleting lookup field [" + structureid + "," + entid + "," + srcid + ","
					+ lookupfield + "]");
		}
		return resv;
	}

	/**
	 * Start buffer transaction for temporary table
	 */
	public void beginInnerTransaction() throws Exception {
		// Opens a transaction on the shared DBInterface; endInnerTransaction closes it.
		this.dbif.beginTransaction();
	}

	/**
	 * End buffer transaction for temporary table
	 */
	public void endInnerTransaction() throws Exception {
		this.dbif.endTransaction();
	}

	/**
	 * Metodo generico che definisce il Split
	 * 
	 * @param type
	 * @param forcesplit
	 * @param objid
	 * @throws Exception
	 */
	private int updateObjectSplit(String type, int forcesplit, long objid) throws Exception {
		// Maps SYS, WKL and APP in any case to the procedure's prefix; any other type passes an
		// empty prefix.
		String pref = "";
		if ("SYS".equalsIgnoreCase(type)) {
			pref = "SYS";
		} else if ("WKL".equalsIgnoreCase(type)) {
			pref = "WKLD";
		} else if ("APP".equalsIgnoreCase(type)) {
			pref = "APP";
		}
		int res = -1;

		dbif.beginTransaction();
		try {
			dbif.prepare("call etl_module.update_object_split(?,?,?,?)");
			dbif.setStringParam(1, pref);
			dbif.setNumParam(2, objid);
			dbif.setIntParam(3, forcesplit);
			res = dbif.executeUpdateIntReturn(4);
		} finally {
			dbif.endTransaction();
		}

		// Returns the procedure's fourth parameter; the log line is written whatever value came
		// back.
		this.log.put("DBConf: " + "Split update executed" + " for object id=" + objid, Log.VERBOSE_LOG_LEVEL);
		return res;
	}

	public void insertLog(Date ts, String type, String mes, ErrorCode ec) {
		// Once the limit notice has been written, further messages are dropped.
		if (this.maxLogReached) {
			return;
		} else {
			// When the count passes the limit this message is replaced by one notice pointing to
			// the .outerr log file; with a limit of 200000, call 200002 writes the notice.
			if (this.loggedLines > this.logLimit) {
				type = "OUTPUT";
				mes = "Log limit reached. Check log file "
						+ this.getProperty("general.log.filename") + ".outerr";
				this.maxLogReached = true;
			}
		}
		this.loggedLines++ ;

		// Messages of 4000 chars or more are cut to 3995 plus "...", 3998 in total.
		if (mes != null && mes.length() >= 4000) {
			mes = mes.substring(0, 3995) + "...";
		}

		Connection conn = this.dbif.getConnHandler();
		// Without a connection handle the message is dropped.
		if (conn == null) {
			return;
		}
		// A failed insert is reported on stderr; the connection is rebuilt only when it is closed
		// or fails a 10-second validity check, and the line is then tried once more.
		try {
			this.createStatmentAndLogLine(conn, ts, type, mes, ec);
		} catch (SQLException e) {
			System.err.println("ERROR [DBConf] Can't log on TSCO DB: " + StringTools.getStacktrace(e));
			try {
				boolean proceedWithReconnect = false;
				try {
					proceedWithReconnect = conn.isClosed() || !conn.isValid(10);
				} catch (SQLException sqe) {
					proceedWithReconnect = true;
				}

				if (!proceedWithReconnect) {
					return;
				}

				conn = null;

				// closing the conn (if present) and re-connecting
				System.err.println("[DBConf] Reconnection to TSCO DB...");
				this.dbif.reconnect();
				conn = this.dbif.getConnHandler();

				if (conn != null) {
					this.createStatmentAndLogLine(conn, ts, type, mes, ec);
				} else {
					System.err.println("ERROR [DBConf] Can't log on TSCO DB. Reconnection failed.");
				}
			} catch (Exception ex) {
				System.err.println("ERROR [DBConf] Error reconnecting to TSCO DB: " + StringTools.getStacktrace(ex));
			}
		}
	}

	private void createStatmentAndLogLine(Connection conn, Date ts, String type, String mes, ErrorCode ec)
			throws SQLException {
		// Uses its own JDBC statement on the raw connection rather than dbif's current statement,
		// and closes it in finally; taskid must be numeric and a null error code is stored as
		// null.
		PreparedStatement sth = null;
		try {
			sth = conn.prepareStatement(qf.getLogToTaskLog());
			sth.setInt(1, Integer.parseInt(taskid));
			sth.setTimestamp(2, new Timestamp(ts.getTime()));
			sth.setString(3, type);
			sth.setString(4, mes);
			String errcode = null;
			if (ec != null) {
				errcode = ec.getErrorCode();
			}
			sth.setString(5, errcode);
			sth.execute();
		} finally {
			if (sth != null) {
				try {
					sth.close();
				} catch (SQLException e) {
					System.err.println("ERROR [DBConf] Error closing statement " + e.toString());
				}
			}
		}
	}

	/**
	 * Inserisce in resource_counter la nuova metrica se non presente
	 */
	public void prepareMetric(String metricname, String structureid, String name, String description,
			String unit, String datasetid, String valtype, String counterdirection) throws Exception {
		// Passes a null level, which prepareMetric turns into MetricLevel.BASIC.
		prepareMetric(metricname, structureid, name, description, unit, datasetid, valtype, counterdirection, null);
	}

	public void prepareMetric(String metricname, String structureid, String name, String description,
			String unit, String datasetid, String valtype, String counterdirection, MetricLevel metricLevel)
			throws Exception {

		// Empty valtype defaults to "0" and empty direction to BESTLOWER; APP metrics use "5"
		// whatever valtype was given.
		if (StringTools.isEmpty(valtype)) {
			valtype = "0"; // numeric
		}

		// metricas basadas en valtype apps == 5
		if ("APP".equals(structureid)) {
			valtype = "5";
		}

		if (StringTools.isEmpty(counterdirection)) {
			counterdirection = "BESTLOWER";
		}

		// Names are uppercased, must end in _C and belong to WKLD, SYS or APP; otherwise an error
		// is logged and nothing is written.
		metricname = metricname.toUpperCase();

		if (!metricname.endsWith("_C")) {
			this.log.err("Invalid metric: " + metricname);
			return;
		}
		if (!"WKLD".equals(structureid) && !"SYS".equals(structureid) && !"APP".equals(structureid)) {
			this.log.err("Wrong metric association: " + structureid + " is not [SYS|WKLD|APP]");
			return;
		}

		// parte de la etiqueta de etl (logica)
		ETLRunsInto whereIam = this.runningInto();

		// Simulation skips creation unless the run is in IS mode; only "true" in any case counts
		// as simulation here.
		if (!StringTools.isEmpty(this.getProperty("general.simulation"))
				&& Boolean.TRUE.toString().equalsIgnoreCase(this.getProperty("general.simulation"))
				&& (whereIam == null || (whereIam != null && ETLRunsInto.IS != whereIam))) {
			this.log.put("Simulating creation of metric: " + metricname);
			return;
		}

		// A metric is inserted only when none with this name exists; if the count query returns no
		// row nothing happens.
		dbif.prepare("select count(*) from resource_counter where resname=?");
		dbif.setStringParam(1, metricname);
		DataSet cnt = dbif.executeQuery();
		if (cnt.size() > 0) {
			String[] row = cnt.getRow(0);
			if (Integer.parseInt(row[0]) == 0) {

				// en caso de modo IS o REE, se inserta la metrica directamente
				if (whereIam != null && (ETLRunsInto.IS == whereIam || ETLRunsInto.REE == whereIam)) {
					dbif.beginTransaction();
					try {
						// IS and REE runs insert directly with ownership 1 and without counter
						// direction or structure id.
						dbif.prepare("insert into resource_counter (RESNAME, NAME, DESCRIPTION, VALTYPEID, UNIT, DATASETID, OWNERSHIP, METRICLEVEL)"
								+ " VALUES (?, ?, ?, ?, ?, ?, 1, ?)");
						dbif.setStringParam(1, metricname);
						dbif.setStringParam(2, name);
						dbif.setStringParam(3, description);
						dbif.setStringParam(4, valtype);
						dbif.setStringParam(5, unit);
						dbif.setStringParam(6, datasetid);
						// A null metric level is stored as BASIC.
						dbif.setNumParam(7, (metricLevel != null) ? metricLevel.getMetricLevelId() : MetricLevel.BASIC.getMetricLevelId());
						dbif.executeUpdate();
						if (dbif.getAffectedRows() > 0) {
							this.log.put("Metric " + metricname + " has been correctly created.");
						} else {
							this.log.err("Error creating metric: " + metricname);
						}
					} finally {
						dbif.endTransaction();
					}
				} else {

					dbif.beginTransaction();
					try {
						// Other runs use the factory's insert, which also takes counter direction
						// and structure id.
						dbif.prepare(qf.insertResourceCounter());
						dbif.setStringParam(1, metricname);
						dbif.setStringParam(2, name);
						dbif.setStringParam(3, description);
						dbif.setStringParam(4, counterdirection);
						dbif.setStringParam(5, valtype);
						dbif.setStringParam(6, unit);
						dbif.setStringParam(7, structureid);
						dbif.setStringParam(8, datasetid);
						dbif.setNumParam(9, (metricLevel != null) ? metricLevel.getMetricLevelId() : MetricLevel.BASIC.getMetricLevelId());

						dbif.executeUpdate();
						if (dbif.getAffectedRows() > 0) {
							this.log.put("Metric " + metricname + " has been correctly created.");
						} else {
							this.log.err("Error creating metric: " + metricname);
						}
					} finally {
						dbif.endTransaction();
					}
				}

			}// if counter not present
			else {
				this.log.put("Metric " + metricname + " is already present. Skip creation.", Log.VERBOSE_LOG_LEVEL);
			}

		}// if counter count query worked;
	}

	/**
	 * Crea una tabella generica a partire da un file di properties di
	 * definizione
	 * 
	 * @param tablename
	 * @param colnames
	 * @param coltypes
	 * @param pkcolnames
	 * @throws Exception
	 */
	public void prepareBufferTable(String tablename, String colnames, String coltypes, String pkcolnames)
			throws Exception {
		// Passes null tablespaces, so both are read from the database defaults.
		prepareBufferTable(tablename, colnames, coltypes, pkcolnames, null, null);
	}

	/**
	 * Crea una tabella generica a partire da un file di properties di
	 * definizione
	 * 
	 * @param tablename
	 * @param colnames
	 * @param coltypes
	 * @param pkcolnames
	 * @param tablespace
	 * @throws Exception
	 */
	public void prepareBufferTable(String tablename, String colnames, String coltypes, String pkcolnames,
			String tablespace) throws Exception {
		// Passes a null index tablespace, which becomes the data tablespace plus _IDX.
		prepareBufferTable(tablename, colnames, coltypes, pkcolnames, tablespace, null);
	}

	public void prepareBufferTable(String tablename, String colnames, String coltypes, String pkcolnames,
			String tablespace, String tablespaceidx) throws Exception {

		// extraer info de default tablespace para las tablas nuevas
		if (StringTools.isEmpty(tablespace)) {
			// Without a tablespace both names come from the deployment_info functions, with fixed
			// fallbacks; an index tablespace given by the caller is replaced in this branch.
			this.dbif.prepare("select deployment_info.get_tbs_data() from dual");
			DataSet tablespaceRows = this.dbif.executeQuery();
			String row[] = tablespaceRows.getRow(0);
			if (row != null && row.length > 0 && !StringTools.isEmpty(row[0])) {
				tablespace = row[0];
			} else {
				tablespace = "BCO_DATA"; // FALLBACK
			}
			// index default
			this.dbif.prepare("select deployment_info.get_tbs_data_idx() from dual");
			tablespaceRows = this.dbif.executeQuery();
			row = tablespaceRows.getRow(0);
			if (row != null && row.length > 0 && !StringTools.isEmpty(row[0])) {
				tablespaceidx = row[0];
			} else {
				tablespaceidx = tablespace + "_IDX"; // FALLBACK
			}
		}
		// A given tablespace without index tablespace gets its name plus _IDX, e.g. DATA1 gives
		// DATA1_IDX.
		if (StringTools.isEmpty(tablespaceidx)) {
			tablespaceidx = tablespace + "_IDX"; // FALLBACK
		}

		// sanitization postgresql
		if (DBInterface.DatabaseType.POSTGRES == this.dbif.getDatabaseType()) {
			// PostgreSQL names are lowercased and others uppercased; the data tablespace keeps its
			// case.
			tablename = tablename.toLowerCase();
			tablespaceidx = tablespaceidx.toLowerCase();
		} else {
			tablename = tablename.toUpperCase();
			tablespaceidx = tablespaceidx.toUpperCase();
		}

		// si esta en simulacion mostrar solo los nombres
		if (!StringTools.isEmpty(this.getProperty("general.simulation"))
				&& this.getProperty("general.simulation").equals(Boolean.TRUE.toString())) {
			// Simulation (exactly "true") only logs the intended structure and returns.
			this.log.put("Checking buffer table [" + tablename + "]");
			this.log.put("Table structure: [columns] \t" + colnames);
			this.log.put("Table structure: [types] \t\t" + coltypes);
			this.log.put("Table structure: [PK] \t\t\t" + pkcolnames);
			this.log.put("Table space\t: [TB] \t\t\t" + tablespace);
			this.log.put("Table space\t: [TBIDX] \t\t" + tablespaceidx);
			return;
		}

		this.log.put("Checking buffer table [" + tablename + "]");
		this.log.put("Table structure: [columns] \t" + colnames, Log.DEBUG_LOG_LEVEL);
		this.log.put("Table structure: [types] \t\t" + coltypes, Log.DEBUG_LOG_LEVEL);
		this.log.put("Table structure: [PK] \t\t\t" + pkcolnames, Log.DEBUG_LOG_LEVEL);
		this.log.put("Table space\t: [TB] \t\t\t" + tablespace, Log.DEBUG_LOG_LEVEL);
		this.log.put("Table space\t: [TBIDX] \t\t" + tablespaceidx, Log.DEBUG_LOG_LEVEL);

		// Columns, types and key columns are ;-separated lists whose positions must match, e.g.
		// "ID;NAME" with "NUMBER;VARCHAR2(10)".
		String[] newtabcols = colnames.split(";");
		String[] newtabcolt = coltypes.split(";");
		String[] newtabpk = pkcolnames.split(";");

		// newtabcolmap ends up holding only differences: requested columns missing from the table
		// to add, and existing columns not requested, marked DROP:.
		HashMap<String, String> newtabcolmap = new HashMap<>();
		HashMap<String, String> newtabkeymap = new HashMap<>();

		int i = 0;
		for (i = 0; i < newtabcols.length; i++) {
			newtabcolmap.put(newtabcols[i].toUpperCase(), newtabcolt[i].toUpperCase());
		}

		for (i = 0; i < newtabpk.length; i++) {
			newtabkeymap.put(newtabpk[i].toUpperCase(), newtabpk[i].toUpperCase());
		}

		/**
		 * Verifica estructura
		 */
		List<String> cols = this.dbif.getTableColumns(tablename);
		// cnumber counts existing columns; zero means the table does not exist and is created
		// instead.
		int cnumber = 0;
		for (String c : cols) {
			cnumber++ ;
			if (newtabcolmap.containsKey(c.toUpperCase())) {
				newtabcolmap.remove(c.toUpperCase());
			} else {
				newtabcolmap.put(c.toUpperCase(), "DROP:" + c.toUpperCase());
			}
		}

		// estructura == tabella esiste
		if (cnumber != 0) {

			this.log.put("Cheking table " + tablename + "...");

			/**
			 * Articolazione delle query
			 */

			// delle clause la queries
			String addClause = null;
			String dropClause = null;
			// Oracle collects bare names and definitions to wrap later in ADD (...) or DROP (...);
			// PostgreSQL gets one ADD COLUMN or DROP COLUMN clause per column. Types of columns
			// that already exist are not compared.
			for (String cname : newtabcolmap.keySet()) {
				String ctype = newtabcolmap.get(cname);
				// campo cancella
				if (ctype.startsWith("DROP:")) {
					// ALTER TABLE table_name DROP column_name
					if (dropClause != null) {
						dropClause += ", ";
					}
					if (dropClause == null) {
						dropClause = "";
					}
					if (DBInterface.DatabaseType.POSTGRES == this.dbif.getDatabaseType()) {
						dropClause += " DROP COLUMN " + cname;
					} else {
						// ALTER TABLE table_name DROP (column_Name)
						dropClause += cname;
					}
				} else {
					// campos nuevos, agregar
					if (addClause != null) {
						addClause += ", ";
					}
					if (addClause == null) {
						addClause = "";
					}

					if (DBInterface.DatabaseType.POSTGRES == this.dbif.getDatabaseType()) {
						// ALTER TABLE table_name ADD COLUMN new_column_name
						// column_definition
						addClause += " ADD COLUMN " + cname + " " + ctype;
					} else {
						addClause += cname + " " + ctype;
					}
				}
			}

			/**
			 * Parte de ejecucion de queries
			 */
			String innersql = "";

			// modificar agregando colonnas
			if (!StringTools.isEmpty(addClause)) {
				// Columns are added before any are dropped, e.g. Oracle gets ALTER TABLE T ADD (C1
				// NUMBER, C2 DATE).
				innersql = "ALTER TABLE " + tablename;
				if (DBInterface.DatabaseType.ORACLE == this.dbif.getDatabaseType()) {
					addClause = " ADD (" + addClause + ")";
				}

				innersql += addClause;
				this.log.put("EXEC => " + innersql, Log.DEBUG_LOG_LEVEL);
				this.dbif.prepare(innersql);
				this.dbif.executeUpdate();
			}

			// eliminar campos
			if (!StringTools.isEmpty(dropClause)) {
				innersql = "ALTER TABLE " + tablename;
				if (DBInterface.DatabaseType.ORACLE == this.dbif.getDatabaseType()) {
					dropClause = " DROP (" + dropClause + ")";
				}

				innersql += dropClause;
				this.log.put("EXEC => " + innersql, Log.DEBUG_LOG_LEVEL);
				this.dbif.prepare(innersql);
				this.dbif.executeUpdate();
			}

			// El PK puede mantenerse o ser cancelado por la tabla
			// elimina un PK NO EXISTENTE EN EL FILE PROPS
			List<String> pkeys = this.dbif.getPKFields(tablename);
			// Same difference scheme for key columns: matches are removed and unexpected ones
			// added, so any leftover entry means the key differs and is dropped and rebuilt.
			for (String pk : pkeys) {
				String cname = pk.toUpperCase();
				if (newtabkeymap.containsKey(cname)) {
					newtabkeymap.remove(cname);
				} else {
					newtabkeymap.put(cname, "DROP:" + newtabkeymap);
				}
			}
			if (newtabkeymap.size() > 0) {

				// Drop y rehacer el PK aunque sea el mismo
				innersql = this.qf.dropPrimaryKey(tablename);
				// The old key is dropped only when the table had one.
				if (pkeys.size() > 0) {
					this.log.put("EXEC => " + innersql, Log.DEBUG_LOG_LEVEL);
					this.dbif.prepare(innersql);
					this.dbif.executeUpdate();
				}

				// crear el PK al final
				if (newtabpk.length > 0) {
					innersql = createPKinnerSQL(tablename, tablespace, tablespaceidx, newtabpk);
					this.log.put("EXEC => " + innersql, Log.DEBUG_LOG_LEVEL);
					this.dbif.prepare(innersql);
					this.dbif.executeUpdate();
				}
			}

		} else {
			// tabella non esiste
			// create table
			this.log.put("Creating table " + tablename + "...");

			// New tables go into the data tablespace, with the public schema prefix on PostgreSQL;
			// the key is added afterwards.
			String innersql = "CREATE TABLE ";
			if (this.dbif.getDatabaseType() == DBInterface.DatabaseType.POSTGRES) {
				innersql += "public.";
			}

			innersql += tablename + " ";

			String colstr = "";
			for (i = 0; i < newtabcols.length; i++) {
				if (i != 0) {
					colstr += ", ";
				}
				colstr += newtabcols[i].toUpperCase() + " " + newtabcolt[i].toUpperCase();
			}

			innersql += "(" + colstr + ")";
			innersql += " TABLESPACE " + tablespace;

			this.log.put("EXEC => " + innersql, Log.DEBUG_LOG_LEVEL);
			this.dbif.prepare(innersql);
			this.dbif.executeUpdate();
			// crear el PK al final
			if (newtabpk.length > 0) {
				innersql = createPKinnerSQL(tablename, tablespace, tablespaceidx, newtabpk);
				this.log.put("EXEC => " + innersql, Log.DEBUG_LOG_LEVEL);
				this.dbif.prepare(innersql);
				this.dbif.executeUpdate();
			}
		}

	}

	/**
	 * Genera il SQL di creazione del PK. Il tablespace avra anche _IDX
	 * suffisso per indice se non specificato
	 * 
	 * @param tabname
	 * @param tablespace
	 * @param newtabpk
	 * @return
	 */
	private String createPKinnerSQL(String tabname, String tablespace, String tablespaceidx, String[] newtabpk) {
		// Builds e.g. ALTER TABLE T ADD CONSTRAINT PK_T PRIMARY KEY(A, B) USING INDEX TABLESPACE
		// DATA_IDX; the table name is uppercased here even on PostgreSQL.
		if (StringTools.isEmpty(tablespaceidx)) {
			tablespaceidx = tablespace + "_IDX";
		}

		String innersql = "ALTER TABLE ";

		if (this.dbif.getDatabaseType() == DBInterface.DatabaseType.POSTGRES) {
			innersql += "public.";
		}

		innersql += tabname.toUpperCase() + " ADD ";
		String colstr = "";
		for (int i = 0; i < newtabpk.length; i++) {
			if (i != 0) {
				colstr += ", ";
			}
			colstr += newtabpk[i].toUpperCase();
		}

		innersql += "CONSTRAINT PK_" + tabname.toUpperCase() + " PRIMARY KEY(" + colstr + ") ";
		innersql += "USING INDEX TABLESPACE " + tablespaceidx;
		return innersql;
	}

	/**
	 * Load all available tag types in a map using lowercase keys
	 */
	public Map<String, Integer> loadTagTypes() throws Exception {
		// Names are lowercased, so lookups ignore case; on duplicate names the later row wins,
		// which with ascending order keeps the highest id.
		DBInterface dbif = this.getDBInterface();
		dbif.prepare("select tagtypeid,name from tag_type order by tagtypeid asc");
		DataSet ds = dbif.executeQuery();
		Map<String, Integer> tagTypes = new HashMap<String, Integer>(ds.size());
		for (int i = 0; i < ds.size(); i++) {
			String[] row = ds.getRow(i);
			tagTypes.put(row[1].toLowerCase(), Integer.parseInt(row[0]));
		}
		return tagTypes;
	}

}
