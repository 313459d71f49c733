/*
 * Holds the string properties that drive an ETL run and expands macros in them each time they are
 * read. Values enter pmap through setProperty, which also decodes keys ending in .secured. They
 * leave through getProperty and its variants, which trim them and pass them through resolveMacros;
 * that method fills in date fields computed by initTimes or setDate, ids set by setSrcId and
 * setProcessingDataset, and directories set by initDirs. The constructor prepares these in a fixed
 * order, and setProcessingDataset needs the tabnames map filled first. Keys containing MODINDEX
 * are per-module templates, alfaEncode and alfaDecode convert numbers to and from base-36 symbols
 * for short codes, and storage, status and lookup work is left to the abstract methods of
 * subclasses.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.util.AuditUtil;
import com.lorvitec.cpit.etl.util.CryptoUtil;
import com.lorvitec.cpit.etl.util.DateUtil;
import com.lorvitec.cpit.util.lookup.LookupInfo;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.util.wh.AgingClass;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses must go through the protected constructor, which builds the maps and date fields that
 * every property read depends on; none of the abstract methods is called from within this class.
 */
public abstract class Conf {
	/**
	 * The three variation-duration codes are negative numbers kept as strings; no method in this
	 * class reads them.
	 */
	public static final String VARIATION_DURATION_VALID_ALWAYS = "-1";
	public static final String VARIATION_DURATION_VALID_SINCE_TO_INF = "-2";
	public static final String VARIATION_DURATION_FIRST_VALUE_SINCE_INF = "-3";
	
	/**
	 * setProperty strips this suffix to find the plain key that receives the decoded value, so
	 * "extract.database.password.secured" also fills "extract.database.password".
	 */
	protected static final String PROP_SECURED_SUFFIX = ".secured";
	
	// suffix of properties split into numbered tokens
	public static final String PTOK_TOKEN = ".ptok.";
	/**
	 * The first key getTokenizedProperty reads when a name has no value of its own; for
	 * "extract.sql.query" it is "extract.sql.query.ptok.0". If this piece is missing, the joined
	 * result is empty even when later pieces exist.
	 */
	public static final String PTOK_ZERO_TOKEN = PTOK_TOKEN + "0";
	
	// the ENTID prefix marks an entity id used in place of an entity name
	
	public static final String OBJ_SYSTEM = "1";
	public static final String OBJ_WORKLOAD = "2";
	public static final String OBJ_APPLICATION = "3";
	public static final String ENTID_PREFIX = "ENTID";
	public static final String ENTID_LOADING_PREFIX = ENTID_PREFIX+"#";
	
	// Relations Type
	public static final String RELATION_TYPE_NAME = "NAME";
	public static final String RELATION_TYPE_CONTAINS = "CONTAINS";

	public static final String RELATION_TYPE_RP_CONTAINS_GM = "RP_CONTAINS_GM";
	public static final String RELATION_TYPE_RP_CONTAINS_RP = "RP_CONTAINS_RP";
	
	public static final String RELATION_TYPE_USES = "USES";
	
	public static final String RELATION_TYPE_VHC_CONTAINS_VH = "VHC_CONTAINS_VH";
	public static final String RELATION_TYPE_VHC_CONTAINS_GM = "VHC_CONTAINS_GM";
	public static final String RELATION_TYPE_VHC_CONTAINS_RP = "VHC_CONTAINS_RP";
	public static final String RELATION_TYPE_VH_CONTAINS_RP = "VH_CONTAINS_RP";
	public static final String RELATION_TYPE_VHC_USES_DS = "VHC_USES_DS";
	public static final String RELATION_TYPE_VH_CONTAINS_GM = "VH_CONTAINS_GM";
	public static final String RELATION_TYPE_VH_USES_DS = "VH_USES_DS";
	public static final String RELATION_TYPE_VHC_CONTAINS_VAPP = "VHC_CONTAINS_VAPP";
	public static final String RELATION_TYPE_VH_CONTAINS_VAPP = "VH_CONTAINS_VAPP";
	public static final String RELATION_TYPE_DC_CONTAINS_VHC = "DC_CONTAINS_VHC";
	public static final String RELATION_TYPE_DC_CONTAINS_VH = "DC_CONTAINS_VH";
	public static final String RELATION_TYPE_RP_CONTAINS_VAPP = "RP_CONTAINS_VAPP";
	
	public static final String RELATION_TYPE_DS_CONTAINS_GM = "DS_CONTAINS_GM";
	public static final String RELATION_TYPE_DSC_CONTAINS_GM = "DSC_CONTAINS_GM";
	public static final String RELATION_TYPE_DC_CONTAINS_DSC = "DC_CONTAINS_DSC";
	public static final String RELATION_TYPE_DSC_CONTAINS_DS = "DSC_CONTAINS_DS";
	public static final String RELATION_TYPE_VH_USES_DSC = "VH_USES_DSC";
	public static final String RELATION_TYPE_VHC_USES_DSC = "VHC_USES_DSC";

	
	
	// MODE Relations
	public static final String RELATION_MODE_VISIBLE = "0";
	public static final String RELATION_MODE_HIDDEN = "1";
	
	
	public static final String WKL_ = "WKL";
	public static final String WKLD_ = "WKLD";
	public static final String APP_ = "APP";
	public static final String SYS_ = "SYS";
	
	public static final String ROOT_APP = "_ROOTAPP_";
	
	public static final String _ASSERT_ = "ASSERT";
	public static final String _CHANGE_ = "CHANGE";
	
	public static final String _REMOVE_CHANGE_MODE_ = "REMOVE";
	public static final String _ADD_CHANGE_MODE_ = "ADD";
	
	//TRANSACTION TYPES
	public static final int ASSERT_TRANSACTION = 1;
	public static final int CHANGE_TRANSACTION = 2;
	
	public static final String PREFIX_DELIMITER = ":";
	
	public static final String WS_TYPE_LOOKUP_PREFIX = "WS";
	/**
	 * Each lookup prefix string is paired with the numeric id in the constant after it; the ids
	 * run from 3 to 13, and 6 is not assigned.
	 */
	public static final int WS_TYPE_LOOKUP_PREFIX_ID = 3;
	
	public static final String DB_TYPE_LOOKUP_PREFIX = "DB";
	public static final int DB_TYPE_LOOKUP_PREFIX_ID =  4;
	
	public static final String AS_TYPE_LOOKUP_PREFIX = "AS";
	public static final int AS_TYPE_LOOKUP_PREFIX_ID =  5;
	
	public static final String LN_TYPE_LOOKUP_PREFIX = "LN";
	public static final int LN_TYPE_LOOKUP_PREFIX_ID =  7;
	
	public static final String NAS_TYPE_LOOKUP_PREFIX = "NAS";
	public static final int NAS_TYPE_LOOKUP_PREFIX_ID =   8;
	
	public static final String SAN_TYPE_LOOKUP_PREFIX = "SAN";
	public static final int SAN_TYPE_LOOKUP_PREFIX_ID =   9;
	
	public static final String MF_TYPE_LOOKUP_PREFIX = "MF";
	public static final int MF_TYPE_LOOKUP_PREFIX_ID =  10;
	
	public static final String IPTV_TYPE_LOOKUP_PREFIX = "IPTV";
	public static final int IPTV_TYPE_LOOKUP_PREFIX_ID = 11;
	
	public static final String VH_TYPE_LOOKUP_PREFIX = "VH";
	public static final int VH_TYPE_LOOKUP_PREFIX_ID = 12;
	
	public static final String VHC_TYPE_LOOKUP_PREFIX = "VHC";
	public static final int VHC_TYPE_LOOKUP_PREFIX_ID = 13;
	
	//ENV VAR
	public static final String CPITBASE_ENV_VAR = "CPITBASE";
	public static final String ETLBASE_ENV_VAR = "ETLBASE";
	public static final String DBSID_ENV_VAR = "DBSID";
	public static final String DBPWD_ENV_VAR = "DBPWD";
	public static final String SECDBPWD_ENV_VAR = "SECDBPWD";
	public static final String DBUSR_ENV_VAR = "DBUSR";
	public static final String DBURL_ENV_VAR = "DBURL";
	public static final String JDBURL_ENV_VAR = "JDBURL";
	
	public static final String INTERNAL_STRING = "INTERNAL";
	
	public enum ETLRunsInto{
		EE,REE,IS
	}
	
	
	/**
	 * Matches the whole input when it contains %DATE(offset,format); both groups stop at a ')',
	 * and because the leading .* is greedy, the last %DATE in the input is the one captured on
	 * each pass.
	 */
	private static final Pattern DATEMACRO = Pattern.compile(".*%DATE\\(([^\\)]*),([^\\)]*)\\).*");

	/**
	 * The literal segment that appears as a placeholder in PROP_DSMETLIST and PROP_DSDETMODE;
	 * resolveMacros replaces only %DSID, so it does not expand these keys.
	 */
	protected static final String DSID_TOKEN = "DSID";
	
	// general section
	public static final String PROPS_METRIC_PROFILE_ID = "metric.profile.id";
	public static final String PROPS_METRIC_LEVEL_ID = "metric.level.id";
	public static final int METRIC_PROFILE_GLOBAL = 0;
	public static final int METRIC_PROFILE_OOTB = -1;

	/**
	 * Read by runningInto, which accepts only the exact enum names EE, REE and IS.
	 */
	public static final String PROPS_RUNS_INTO = "general.runs.into";
	/**
	 * A semicolon-separated list of dataset ids, read raw through getPropertyArray by
	 * evalTabNames.
	 */
	public static final String PROP_DSIDLIST = "general.dataset.idlist";
	public static final String PROP_DSMETLIST = "general.dataset.DSID.metriclist";
	public static final String PROP_ONOSPLIT = "general.forcenosplit.metriclist";
	public static final String PROP_ESTIMATED_LIST = "general.estimated.metriclist";
	public static final String PROP_ROLLBACK_STATUS_AFTER_ERROR = "general.rollback.status.on.error";
	public static final String PROP_GEN_SIMULATION = "general.simulation";
	public static final String PROP_AUTOLOAD_DOMAIN_REL = "loader.autogenerate.objrel";
	public static final String AUTOOBJREL_USEADDMODE_PROP = "loader.autogenerate.objrel.addmode";
	public static final String PROP_OBJREL_RESOLVE_IDENTIFIERS = "loader.objrel.resolve.identifiers"; //use numeric identifiers instead of names
	public static final String PROP_SKIP_ENTITY_CREATION = "loader.skip.entities.creation";
	public static final String DISABLE_WEAK_LOOKUP_BASED_ON_ENTTYPE =  "lookup.disable.weak.for.enttype.list";
	public static final String PROP_SKIP_SERIES = "search.skip.series";
	
	/**
	 * Written by evalTabNames with the table names of the ids in PROP_DSIDLIST, in the same order
	 * and joined by semicolons.
	 */
	public static final String PROP_DSNMLIST = "general.dataset.namelist";
	/**
	 * These three keys are written by setProcessingDataset for the dataset being processed, and
	 * resolveMacros expands them as %DSNAME, %DSCD and %DSID.
	 */
	public static final String PROP_DSNAME = "general.dataset.name";
	public static final String PROP_DSCD = "general.dataset.code";
	public static final String PROP_DSID = "general.dataset.id";
	
	public static final String PROP_TASKID = "general.task.id";
	public static final String PROP_SCHEDID = "general.scheduler.id";
	/**
	 * Same key string as PROP_COMP_ID, so both constants read and write a single entry.
	 */
	public static final String PROP_CMPID = "general.component.id";
	
	public static final String PROP_FNOLG = "general.force.no.log";
	public static final String PROP_ERUNIF = "extractor.run.id";
	public static final String PROP_DSDETMODE = "general.dataset.DSID.detailmode";
	public static final String PROP_LOADDETMODE = "load.MODINDEX.detailmode";
	public static final String VAL_DSDETMODE_DEFAULT = "DEFAULT";
	public static final String VAL_DSDETMODE_RAWALSO = "RAW_ALSO";
	public static final String VAL_DSDETMODE_RAWONLY = "RAW_ONLY";
	public static final String PROP_LOGLEV = "general.log.level";
	public static final String PROP_LOGFN = "general.log.filename";
	public static final String PROP_LOG_MAX_ROWS = "general.log.db.max.rows";
	public static final String PROP_LOGCONSOLE = "general.log.logonconsole";
	/**
	 * Both source keys are written by setSrcId, and resolveMacros expands them as %SRCID and
	 * %SRCCD.
	 */
	public static final String PROP_SRCID = "general.source.id"; 
	public static final String PROP_SRCCD = "general.source.code"; 
	
	//general directories
	public static final String PROP_BASDIR = "general.base.directory";
	/**
	 * initDirs fills this key, PROP_BASDIR, PROP_TEMPDIR and PROP_DEFDIR only when the base
	 * directory is defined; temp and def are subdirectories of the base.
	 */
	public static final String PROP_CPITBASEDIR = "general.cpit.directory";
	public static final String PROP_TEMPDIR = "general.temp.directory";
	public static final String PROP_DEFDIR = "general.def.directory";
	
	//general component id
	public static final String PROP_COMP_ID = "general.component.id";
	
	public static final String PROP_APCMD = "general.after.process.command";
	public static final String PROP_BPCMD = "general.before.process.command";
	public static final String PROP_OOEDS = "general.options.onemptydataset";
	public static final String PROP_OWINS = "general.options.oninsertdef.error";
	public static final String PROP_SHRCONF = "general.configuration.shared";
	public static final String PROP_ROOTAPP_ID = "general.hierarchy.rootdomain.id";

	public static final String PROP_SUPPRESS_REFLECTIVE_WARNINGS = "general.suppress.reflective.warnings";
	
	/**
	 * Keys containing MODINDEX are templates. getPropertyForMod, setPropertyForMod and
	 * getPropertyArrayForMod replace every MODINDEX with the module number, so module 2 of
	 * "action.MODINDEX.module" reads "action.2.module". The PINDEX, SECINDEX and GINDEX segments
	 * are not replaced by any method here.
	 */
	public static final String PROP_ACNUM = "action.module.number";
	public static final String PROP_AMODULE = "action.MODINDEX.module";
	public static final String PROP_AEXBEF = "action.MODINDEX.execute.before";
	public static final String PROP_AHOST = "action.MODINDEX.host";
	public static final String PROP_AUSR = "action.MODINDEX.user";
	public static final String PROP_APWD = "action.MODINDEX.password";
	public static final String PROP_ATMO = "action.MODINDEX.timeout";
	public static final String PROP_ASUUSR = "action.MODINDEX.suuser";
	public static final String PROP_ASUPWD = "action.MODINDEX.supassword";
	public static final String PROP_ACOMM = "action.MODINDEX.command";
	public static final String PROP_APAT = "action.MODINDEX.pattern";
	public static final String PROP_APARAMS = "action.MODINDEX.param.number";
	public static final String PROP_APARVL = "action.MODINDEX.param.PINDEX.value";
	public static final String PROP_DATDIR = "action.MODINDEX.datadir";
	public static final String PROP_OUTDIR = "action.MODINDEX.outdir";
	public static final String PROP_TEMPL = "action.MODINDEX.template";
	public static final String PROP_SINCE = "action.MODINDEX.since";
	public static final String PROP_TO = "action.MODINDEX.to";
	public static final String PROP_DAYS = "action.MODINDEX.days";
	public static final String PROP_INCLL = "action.MODINDEX.includelist";
	public static final String PROP_ASTDO = "action.MODINDEX.stdout";
	public static final String PROP_ASTDE = "action.MODINDEX.stderr";
	public static final String PROP_SFTP_HOST = "action.MODINDEX.sftp.connection.host";
	public static final String PROP_SFTP_HOSTNM = "action.MODINDEX.sftp.connection.hostnames";
	public static final String PROP_SFTP_USR = "action.MODINDEX.sftp.connection.user";
	public static final String PROP_SFTP_PWD = "action.MODINDEX.sftp.connection.password";
	public static final String PROP_SFTP_TMO = "action.MODINDEX.sftp.connection.timeout";
	public static final String PROP_SFTP_EXTDIR = "action.MODINDEX.sftp.extraction.dir";
	public static final String PROP_SFTP_EXTWLIST = "action.MODINDEX.sftp.extraction.filename.filter";
	public static final String PROP_SFTP_EXTPAT = "action.MODINDEX.sftp.extraction.filename.pattern";
	public static final String PROP_SFTP_EXTEFNUM = "action.MODINDEX.sftp.extraction.expected.files";
	public static final String PROP_SFTP_EXTIGNLC = "action.MODINDEX.sftp.extraction.ignorelastcounter";
	public static final String PROP_SFTP_IMPDIR = "action.MODINDEX.sftp.import.dir";
	public static final String PROP_SFTP_IMPPREFHOST = "action.MODINDEX.sftp.import.filename.prefix.hostname";
	public static final String PROP_SFTP_IMPPREFCUST = "action.MODINDEX.sftp.import.filename.prefix";
	public static final String PROP_SFTP_IMPSUFFCUST = "action.MODINDEX.sftp.import.filename.suffix";
	
	public static final String PROP_SFTP_RECOVMD = "action.MODINDEX.sftp.recovery.enabled";
	public static final String PROP_SFTP_RECOVPAT = "action.MODINDEX.sftp.recovery.extraction.filename.pattern";
	public static final String PROP_SFTP_RECOVSKIP = "action.MODINDEX.sftp.recovery.extraction.skiphost";
	public static final String PROP_SFTP_RECOVIMPD = "action.MODINDEX.sftp.recovery.import.dir";
	public static final String PROP_SFTP_RECOVEFNUM = "action.MODINDEX.sftp.recovery.expected.files";
	
	public static final String PROP_SFTP_FW_EXTDATEPAT = "action.MODINDEX.sftp.extraction.filename.dateformat";
	public static final String PROP_SFTP_FW_EXTDATEVAL = "action.MODINDEX.sftp.extraction.date";
	/**
	 * Same key string as PROP_SFTP_FW_EXTDATEPAT, so both constants address a single entry.
	 */
	public static final String PROP_SFTP_FW_EXTLOGDATEPAT = "action.MODINDEX.sftp.extraction.filename.dateformat";
	public static final String PROP_SFTP_FW_EXTLOGDATEOFF = "action.MODINDEX.sftp.extraction.filename.dateoffset";
	public static final String PROP_SFTP_FW_IMPDIRDATEPAT = "action.MODINDEX.sftp.import.dir.dateformat";
	public static final String PROP_SFTP_FW_RECOVEXDATEVAL = "action.MODINDEX.sftp.recovery.extraction.date";
	
	public static final String PROP_SFTP_FW_RECOVSINCE = "action.MODINDEX.sftp.recovery.extraction.since";
	public static final String PROP_SFTP_FW_RECOVTO = "action.MODINDEX.sftp.recovery.extraction.to";
	
	public static final String PROP_ECLASSPATH = "classpath.additional.path";
	public static final String PROP_SMONDIR = "start.observe.directory";
	public static final String PROP_STIME = "start.everyday.at";
	public static final String PROP_SCOND = "start.onevent";
	
	public static final String PROP_LOOKUP_REMOVE_DOMAIN = "loader.lookup.remove.domain";
	public static final String PROP_LOOKUP_REMOVE_DOAMIN_REGEX = "loader.lookup.remove.domain.regex";
	public static final String PROP_SYSNAME_LEAVE_DOMAIN = "loader.sysnm.leave.domain";
	public static final String PROP_LOOKUP_MAX_LEN = "loader.truncate.lookup.maxchars";

	public static final String PROP_LMNUM = "load.module.number";
	public static final String PROP_LMODULE = "load.MODINDEX.module";
	public static final String PROP_LFNAME = "load.MODINDEX.filename";
	public static final String PROP_LDBURL = "load.MODINDEX.database.url";
	public static final String PROP_LDBUSR = "load.MODINDEX.database.user";
	public static final String PROP_LDBPWD = "load.MODINDEX.database.password";
	public static final String PROP_LSECN = "load.MODINDEX.section.number";
	public static final String PROP_LSECIF = "load.MODINDEX.section.SECINDEX.filename";
	public static final String PROP_LSECOF = "load.MODINDEX.section.output.filename";
	public static final String PROP_LDBLOC = "load.MODINDEX.oracle.location";
	public static final String PROP_LOUSR = "load.MODINDEX.oracle.user";
	public static final String PROP_LOPWD = "load.MODINDEX.oracle.password";
	public static final String PROP_LOSER = "load.MODINDEX.oracle.service";
	public static final String PROP_LOSIM = "load.MODINDEX.oracle.simulation";
	public static final String PROP_LOUDIR = "load.MODINDEX.output.directory";
	public static final String PROP_LIGNDS = "load.MODINDEX.ignore.dsnamelist";
	public static final String PROP_LOADER_UNIQUECONSTRAIN = "load.MODINDEX.ignore.uniqueconstraint";
	public static final String PROP_LCSVROWLMT = "load.csv.limit.rows";
	public static final String PROP_LDSTRINGENC = "load.string.enclose.char";
	public static final String PROP_LAGING_CLASS = "load.default.aging.class";
	
	public static final String PROP_EPARALLEL = "extract.parallelism";
	public static final String PROP_ECSTBEHAVE = "extract.sql.cstbehave";
	public static final String PROP_ECSTDATASET = "extract.sql.cstdataset";
	public static final String PROP_EMODULE = "extract.module";
	public static final String PROP_EFILTER = "extract.filter";
	public static final String PROP_EFILTER_TH = "extract.filter.threshold";
	public static final String PROP_BLDTL = "extract.bl.days";
	public static final String PROP_BL = "extract.black.list";
	public static final String PROP_EFNAME = "extract.filename";
	public static final String PROP_EDIR = "extract.directory";
	public static final String PROP_EDRE = "extract.directory.recursive";
	public static final String PROP_ECONC = "extract.concat.files";
	public static final String PROP_EPAT = "extract.pattern";
	public static final String PROP_EWLIST = "extract.wildlist";
	public static final String PROP_EPREFL = "extract.prefix.list";
	public static final String PROP_ESDIRLST = "extract.subdir.list";
	public static final String PROP_ESDEXLST = "extract.subdir.exclude.list";
	public static final String PROP_EPARSER = "extract.parser.module";
	public static final String PROP_EDBDRV = "extract.database.driver";
	public static final String PROP_EDBURL = "extract.database.url";
	public static final String PROP_EDBUSR = "extract.database.user";
	public static final String PROP_EDBTYP = "extract.database.type";
	public static final String VAL_EDBTYP_ORA = "ORACLE";
	public static final String VAL_EDBTYP_SQL = "MSSQLSERVER";
	public static final String PROP_EDBPWD = "extract.database.password";
	public static final String PROP_EEDBNUM = "extract.extradb.number";
	public static final String PROP_EEDBURL = "extract.extradb.MODINDEX.url";
	public static final String PROP_EEDBUSR = "extract.extradb.MODINDEX.user";
	public static final String PROP_EEDBPWD = "extract.extradb.MODINDEX.password";
	public static final String PROP_ETPREF = "extract.database.table.prefix";
	public static final String PROP_ETABLES = "extract.database.tables";
	public static final String PROP_ENURL = "extract.network.url";
	public static final String PROP_ENHOST = "extract.network.host";
	public static final String PROP_ENPORT = "extract.network.port";
	public static final String PROP_ENETUSR = "extract.network.user";
	public static final String PROP_ENETPWD = "extract.network.password";
	public static final String PROP_ENETPWDLESS = "extract.network.password.less";
	public static final String PROP_ENETPRT = "extract.network.protocol";
	public static final String PROP_ENTMO = "extract.network.timeout";
	public static final String PROP_ENCMD = "extract.network.command";
	public static final String PROP_EAPPUSR = "extract.application.user";
	public static final String PROP_EAPPPWD = "extract.application.password";
	public static final String PROP_EARCHIVE = "extract.archive.directory";
	public static final String PROP_EPARSUF = "extract.parsed.suffix";
	public static final String PROP_ESQL = "extract.sql.query";
	public static final String PROP_ESQLSB = "extract.sql.subquery";
	public static final String PROP_ESQLPN = "extract.sql.param.number";
	public static final String PROP_ESQLPV = "extract.sql.param.PINDEX.values";
	public static final String PROP_ESQLAST = "extract.lastcounter.column";
	public static final String PROP_LASTEN = "extract.lastcounter.enabled";
	public static final String PROP_LASTDEF = "extract.lastcounter.default";
	public static final String PROP_EHURL = "extract.http.url";
	public static final String PROP_SSAGIP = "extract.sitescopeagent.ip";
	public static final String PROP_SSBASE = "extract.sitescopeagent.basedir";
	public static final String PROP_CPSYSL = "extract.bysystemlist";
	public static final String PROP_SUBTOGO = "extract.subobject.into.golevels";
	public static final String PROP_DEFIVL = "extract.default.interval";
	public static final String PROP_DEFOBJ = "extract.default.objname";
	public static final String PROP_DEFWKN = "extract.default.wkldname";
	public static final String PROP_DEFSEP = "extract.default.separator";
	public static final String PROP_DEFTSF = "extract.default.timestamp.locale";
	public static final  String PROP_DEFSYS = "extract.default.sysname";
	public static final String PROP_DEFDATE = "extract.default.date";
	public static final String PROP_SHRLAST = "extract.lastcounter.shared";
	public static final String PROP_SRCDBL = "extract.srcdblist";
	public static final String PROP_HOSTL = "extract.hostlist";
	public static final String PROP_TSALL = "extract.timestamp.lookwholeline";
	public static final String PROP_EJDBCD = "extract.jdbc.proxydriver";
	public static final String PROP_EJDBCP = "extract.jdbc.proxyport";
	public static final String PROP_ERES = "extract.resolution.minutes";
	public static final String PROP_EEFN = "extract.expectedfiles.number";
	public static final String PROP_EEXTCF = "extract.external.configuration.file";
	public static final String PROP_CUMMTR = "extract.cumulative.metrics";
	public static final String PROP_EET = "extract.expect.timeout";
	public static final String VAL_ERES_ORIGINAL = "ORIGINAL";
	public static final String PROP_EDAYNUM = "extract.max.days.num"; 
	public static final String PROP_PERCENTFMT = "extract.percentformat";
	public static final String PROP_ACCESS_KEYID = "extract.access.key.id";
	public static final String PROP_ACCESS_SECRET = "extract.access.key.secret";
	public static final String PROP_DATEINTERVAL_ENABLED = "extract.dateinterval.enabled";
	public static final String PROP_DATEINTERVAL_STARTDATE = "extract.dateinterval.startdate";
	public static final String PROP_DATEINTERVAL_STOPDATE = "extract.dateinterval.stopdate";
	public static final String PROP_DATEFORMAT = "extract.datetime.format";

	public static final String PROP_EUSEPROXY = "extract.use.proxy";

	public static final String PROP_EPROXYSERVNAME  = "extract.proxy.server.name";
	public static final String PROP_EPROXYSERVPORT = "extract.proxy.server.port";
	public static final String PROP_EPROXYSCHEME = "extract.proxy.scheme";
	public static final String PROP_EPROXYAUTHREQUIRED = "extract.proxy.authentication";
	public static final String PROP_EPROXYUSER = "extract.proxy.user";
	public static final String PROP_EPROXYPWD = "extract.proxy.password";
	
	public static final String PROP_FLT = "extract.parser.line.filter";
	
	public static final String PROP_HDRS = "extract.parser.headers";
	public static final String PROP_PAGEREGEXES_NUMBER = "extract.parser.pageregexes.number";
	public static final String PROP_PAGE_PREFIX = "extract.parser.pageregex.";
	public static final String PROP_PAGE_NAME_SUFFIX = ".name";
	public static final String PROP_PAGE_REGEX_SUFFIX = ".regex";
	
	public static final String PROP_WKLDREGEXES_NUMBER = "extract.parser.wkldregexes.number";
	public static final String PROP_WKLD_PREFIX = "extract.parser.wkldregex.";
	public static final String PROP_OBJNAME_SUFFIX = ".objnm";
	public static final String PROP_TPZVER = "extract.topaz.version";
	public static final String PROP_VCDVER = "extract.vcd.version";
	public static final String PROP_LOOKUP_ENTTYPE_FILTER = "lookup.filter.entity.type.in";
	
	
	//Transform
	public static final String PROP_TMNUM = "transform.module.number";
	public static final String PROP_TMODULE = "transform.MODINDEX.module";
	public static final String PROP_TCNAME = "transform.MODINDEX.column.name";
	public static final String PROP_TCVAL = "transform.MODINDEX.column.value";
	public static final String PROP_TCOND = "transform.MODINDEX.column.condition";
	public static final String PROP_TGNUM = "transform.MODINDEX.group.number";
	public static final String PROP_TGPAT = "transform.MODINDEX.group.GINDEX.pattern";
	public static final String PROP_TGVAL = "transform.MODINDEX.group.GINDEX.value";
	public static final String PROP_TTRES = "transform.MODINDEX.timetrunc.resolution";
	public static final String PROP_TAGGC = "transform.MODINDEX.aggregate.groupcols";
	public static final String PROP_TAGMC = "transform.MODINDEX.aggregate.maxcols";
	public static final String PROP_TAGIC = "transform.MODINDEX.aggregate.mincols";
	public static final String PROP_TAGAC = "transform.MODINDEX.aggregate.avgcols";
	public static final String PROP_TAGSC = "transform.MODINDEX.aggregate.sumcols";
	public static final String PROP_TSRTGC = "transform.MODINDEX.sort.cols";
	public static final String PROP_TSPLC = "transform.MODINDEX.split.cols";
	public static final String PROP_TDURID = "transform.MODINDEX.duration.groupid";

	public static final String PROP_DISABLE_OBJ_REDUCE_STATUS_LOADING = "loader.disable.obj.status.loading";
	public static final String PROP_ENABLE_TAG_DELTA = "loader.enable.tag.delta";
	
	/**
	 * Each equals the lookup prefix of the same letters followed by PREFIX_DELIMITER, for example
	 * "AS:".
	 */
	public static final String AS_PREFIX = "AS"+PREFIX_DELIMITER;
	public static final String DB_PREFIX = "DB"+PREFIX_DELIMITER;
	public static final String LN_PREFIX = "LN"+PREFIX_DELIMITER;
	public static final String VH_PREFIX = "VH"+PREFIX_DELIMITER;
	

	public static final String _GLOBAL_ = "_GLOBAL_";
	public static final String GLOBAL = "GLOBAL";
	
	/**
	 * OPT_CONTINUE holds the string "WARN", not "CONTINUE", so a configuration value must use that
	 * spelling to match it.
	 */
	public static final String OPT_ABORT = "ABORT";
	public static final String OPT_CONTINUE = "WARN";
	public static final String OPT_IGNORE = "IGNORE";
	public static final String TRACTYPE_STATESUMMARY="STATESUMMARY";
	public static final String TRACTYPE_STATETRANSITION="STATETRANSITION";
	public static final String TRACTYPE_STATELESS="STATELESS";

	public static final String EVENTTYPE_NOT_PLANNED_INCIDENT="1";
	public static final String EVENTTYPE_PLANNED_GENERIC="2";
	public static final String EVENTTYPE_PLANNED_MAINTENANCE="3";
	public static final String EVENTTYPE_PLANNED_CHANGE="4";
	public static final String EVENTTYPE_NOT_PLANNED_PROBLEM="5";
	public static final String EVENTTYPE_NOT_PLANNED_ERROR="6";
	public static final String EVENTTYPE_UNKNOWN="7";

	public static final String UNKNOWN="UNKNOWN";
	
	public static final String LOCATION_UNKNOWN="UNKNOWN";
	
	public static final String DISMISSED="DISMISSED";

	public static final String SEQUENCE_COL_TYPE = "SEQUENCE";

	/**
	 * Lookup outcome codes kept as negative numbers in strings; no method in this class produces
	 * them.
	 */
	public static final String LOOKUP_FAILED="-1";
	public static final String LOOKUP_SKIPPED="-2";
	public static final String CONF_STOP_VALUE="??STOP-VALUE??";
	public static final String PROP_JSSLTS = "general.ssl.truststore";
	/**
	 * Same key string as PROP_EDBDRV, so both constants address the same driver entry.
	 */
	public static final String PROP_JEDBDRV = "extract.database.driver";
	public static final String PROP_DEFLOCATION = "extract.default.location";
	

	//TOKENS

	public static final String TRUE_VAL="true";

	public static final String ZERO_VAL="0";

	public static final int PARSER_REJECTION_PCT = 60;

	/**
	 * COLNAME and METRICUNIT are placeholder segments; no method in this class replaces them.
	 */
	public static final String PROP_COLUMN_MULTIPLIER = "custom.COLNAME.multiplier";

	public static final String PROP_METRIC_UNIT = "custom.METRICUNIT.unit";

	// object relation transaction statuses
	public static final int OBJ_REL_TRANSACTION_LOADING_STATUS = -100;
	public static final int OBJ_REL_TRANSACTION_LOADED_STATUS = -1;
	public static final int OBJ_REL_TRANSACTION_IGNORED_STATUS = 3;

	/**
	 * Holds the number passed to setProcessingDataset, as a string. resolveMacros substitutes it
	 * for %ZPROG, and it stays "0" until a dataset is set.
	 */
	String procds="0";
	String procdsid = "0";
	String runconfid;
	/**
	 * Epoch milliseconds of the reference moment set by initTimes; %DATE offsets are added to it.
	 */
	long nowtime;
	/**
	 * The main property store. It keeps values exactly as set, and the getters trim and expand
	 * macros on every read, so a value's expansion depends on the date fields and dataset keys at
	 * read time.
	 */
	protected Map<String, String> pmap;
	/**
	 * A second store with the same read rules as pmap; macros in its values are still expanded
	 * from pmap entries.
	 */
	protected Map<String, String> confpmap;
	protected DefChecker defchecker;
	protected AuditUtil aut;
	/**
	 * If setCryptoUtil has not supplied an instance, setProperty creates a default CryptoUtil the
	 * first time it meets a .secured key.
	 */
	protected CryptoUtil crypto;
	/**
	 * Receives the srcid constructor argument, which setSrcId then copies into PROP_SRCCD. It is
	 * never written under PROP_TASKID, so %TASKID expands only when that key is set separately.
	 */
	protected String taskid;
	protected String srcid;
	protected String schedulerid;
	protected String componentid;

	/**
	 * Starts at 0; isInSimulation() and getIsInSimulation() both return it.
	 */
	protected int isInSimulation = 0;
	
	protected HashMap<String,DSStatus> generalSimulationStatus;
	protected HashMap<String, String> generalSimulationStatusType;
	protected DSStatus old_saved_simulation_status;
	
	protected LoggingHelper log = new LoggingHelper(null);
	/**
	 * The 36 base-36 symbols, where each symbol's index is its digit value, so alfa[12] is "C".
	 * alfaEncode indexes into it and alfaDecode searches it; lowercase letters are not included.
	 */
	String[] alfa = { "0",
                                "1",
                                "2",
                                "3",
                                "4",
                                "5",
                                "6",
                                "7",
                                "8",
                                "9",
                                "A",
                                "B",
                                "C",
                                "D",
                                "E",
                                "F",
                                "G",
                                "H",
                                "I",
                                "J",
                                "K",
                                "L",
                                "M",
                                "N",
                                "O",
                                "P",
                                "Q",
                                "R",
                                "S",
                                "T",
                                "U",
                                "V",
                                "W",
                                "X",
                                "Y",
                                "Z" };
	public abstract void connect() throws Exception;
	public abstract void loadConf() throws Exception ;
	public abstract void disconnect() throws Exception ;
	public abstract void updateStatusType(String type) throws Exception ;
	public abstract DSStatus getStatus() throws Exception ;
	public abstract void insertStatus(DSStatus  status) throws Exception ;
	public abstract void updateStatus(DSStatus status) throws Exception;
	public abstract LookupInfo extractLookupTable(String table,boolean soft) throws Exception ;
	public abstract void updatesubObject(String objname,String starttime,String value) throws Exception ;
	public abstract long insertObject(String name,Long pid,String type,String time,String sline,String type_ent,String srcid) throws Exception	;
	public abstract long insertDef(String source,String table,String name,String unit,String type, String category) throws Exception	; 
	public abstract void insertEventObjectLookup(String name,String objType,String domainId,String unit,String time,String srcid) throws Exception ;
	public abstract long insertObjRelTransaction(String objrelQuery, String rel, int Status, String udl) throws Exception;
	public abstract long insertObjRelTransactionWithSubset(String query, String rel, int count, String udl, String subset) throws Exception;
	public abstract void updateObjRelTransactionRowCount(String result, String rel,int count) throws Exception;
	public abstract boolean isEnabled()  throws Exception;
	
	/**
	 * The order matters. taskid is set before setSrcId so that PROP_SRCCD receives the srcid
	 * argument. initTimes runs before initDirs because initDirs calls getProperty, whose macro
	 * pass parses year, day, month and hour, and Integer.parseInt fails on a null field. The maps
	 * are created first because setProperty writes into pmap.
	 */
	protected Conf(String srcid, String runconfid) throws Exception {
		this.taskid = srcid;
		this.runconfid = runconfid;
		this.pmap= new HashMap<String, String>();
		this.confpmap= new HashMap<String, String>();
		this.tabnames= new HashMap<String, String>();
		this.tabcodemap= new HashMap<String, String>();
		this.generalSimulationStatus = new HashMap<String,DSStatus>();
		this.generalSimulationStatusType = new HashMap<String,String>();
		setSrcId(srcid);
		initTimes(new GregorianCalendar());
		// With an empty dateforced, isDateForced reports false until setDate is called.
		this.dateforced = "".intern();
		initDirs();
		
	}
	
	/**
	 * Calling this again with a different value changes only PROP_SRCID; PROP_SRCCD keeps the
	 * taskid field from the constructor.
	 */
	protected void setSrcId(String srcid) {
		setProperty(PROP_SRCID, srcid);
		// unless overridden, the source code is the task id
		setProperty(PROP_SRCCD, taskid);
	}
	
	/**
	 * With an empty base directory this prints to standard error and sets none of the four
	 * directory keys, so later reads of them return "", and %BASE and %CPITBASE are left
	 * unexpanded.
	 */
	private void initDirs() {
		if(EnvConfig.BASEDIR().equals(""))
		{
			System.err.println("Error: ETLBASE not defined in environment");
			return;
		}
		
		setProperty(PROP_BASDIR,EnvConfig.BASEDIR());
		setProperty(PROP_CPITBASEDIR,EnvConfig.CPITBASEDIR());
		// The base is read through getProperty, so it is trimmed and macro-expanded before "/temp"
		// is appended; a base of "/opt/etl" gives "/opt/etl/temp".
		setProperty(PROP_TEMPDIR, getProperty(PROP_BASDIR) + "/temp");
		setProperty(PROP_DEFDIR, getProperty(PROP_BASDIR) + "/def");
	}

	/**
	 * Walks the raw PROP_DSIDLIST ids in order and joins their tabnames entries, so ids "1;3" with
	 * tabnames {1=CPU, 3=MEM} store "CPU;MEM". tabnames must be filled before this call.
	 */
	public void evalTabNames(){
			String [] idlist=getPropertyArray(PROP_DSIDLIST);
			String dsnmlist= "";
			for (int i=0;i<idlist.length;i++){
				String id = idlist[i];
				// The separator is added only after something is already in the result, so the
				// list never starts with ";".
				if (dsnmlist.length()!=0) dsnmlist+=";";
				dsnmlist+=tabnames.get(id);
			}
			setProperty(PROP_DSNMLIST,dsnmlist);
	}

	/**
	 * Date parts of the reference moment, without zero padding: the y-prefixed fields are for the
	 * day before, the by-prefixed fields for two days before, and the yeat fields hold two-digit
	 * years. Only initTimes and setDate write them, and resolveMacros reads them.
	 */
	String day;
	String month;
	String year;
	String yeat;
	String hour;
	String minute;
	String yday;
	String ymonth;
	String yyear;
	String yyeat;
	String byday;
	String bymonth;
	String byyear;
	String byyeat;
	/**
	 * Non-empty once setDate has been called; isDateForced checks only this.
	 */
	String dateforced;
	/**
	 * Maps a dataset id string to its table name. setProcessingDataset searches its values and
	 * evalTabNames looks up its keys.
	 */
	HashMap<String,String> tabnames;
	HashMap<String,String> tabcodemap;


	/**
	 * Returns true once setDate has stored any non-empty string, even one that did not match the
	 * date pattern and so left the times unchanged.
	 */
	public boolean isDateForced(){
		if (dateforced!=null && !"".equals(dateforced))
			return true;
		return false;
	}
	

	/**
	 * Finds the tabnames key whose name equals the dataset name ignoring case, or equals the
	 * upper-cased name plus "_RAW" exactly; with no match the id is "0". The loop does not stop at
	 * the first match, so when several keys qualify the last one in HashMap iteration order wins.
	 * The id must be numeric because it is parsed for the two-symbol PROP_DSCD code; id 40 gives
	 * "14".
	 */
	public void setProcessingDataset(DataSet ds,int num){
		// This number becomes the %ZPROG value for every later property read.
		procds=String.valueOf(num);
		String dsnm = ds.getName();
		setProperty(PROP_DSNAME,dsnm);

		String idx = "0";

		for (String k:tabnames.keySet()){
			String tn=tabnames.get(k);
			if (tn.equalsIgnoreCase(dsnm)){
				idx=k;
			/** 
			 * also raw tables must be managed
			 */
			} else if (tn.equals((dsnm+"_RAW").toUpperCase())){
				idx=k;
			}
		}

		// A one-character id such as "7" reads back through %DSID as "07", because resolveMacros
		// pads one-character ids.
		setProperty(PROP_DSID,idx);
		setProperty(PROP_DSCD,this.alfaEncode(2,Integer.parseInt(idx)));
		
		log.put("Processing table "+dsnm,Log.INFO_LOG_LEVEL);
	}

	/**
	 * Accepts exactly twelve digits, read as yyyyMMddHHmm. The parts are set on a calendar for the
	 * current moment, so seconds and milliseconds keep their current values, and initTimes then
	 * rebuilds every field without padding, turning a day of "06" into "6". Any other string is
	 * still stored in dateforced but changes no time field.
	 */
	public void setDate(String dt){
		
		dateforced= dt;
		// Date is expressed in the usual YYYYMMDD24HI format
		// E.g, 200804061735


		Pattern p = Pattern
		.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
		Matcher m = p.matcher(dt);
		if (m.matches()) {
			day = m.group(3);
			month = m.group(2);
			year = m.group(1);
			hour = m.group(4);
			minute = m.group(5);

			GregorianCalendar gc =  new GregorianCalendar();

	        // set date to the requested one
	        gc.set(GregorianCalendar.YEAR,Integer.parseInt(year));
	        // GregorianCalendar is lenient by default, so out-of-range parts roll over instead of
	        // failing; month 13 becomes January of the following year.
	        gc.set(GregorianCalendar.MONTH,Integer.parseInt(month)-1);
	        gc.set(GregorianCalendar.DAY_OF_MONTH,Integer.parseInt(day));

	        // set time
	        gc.set(GregorianCalendar.HOUR_OF_DAY,Integer.parseInt(hour));
	        gc.set(GregorianCalendar.MINUTE,Integer.parseInt(minute));

			initTimes(gc);
		}
	}
	/**
	 * Reads all fields from the calendar, then moves it back one day twice, so the caller's
	 * calendar ends two days earlier than it started. Subtracting whole days lets the calendar
	 * handle boundaries: on the first day of a month, yday is the last day of the previous month
	 * and ymonth is that month's number, and on the first of January yyear drops by one.
	 */
	private void initTimes(GregorianCalendar gc) {

        // grab date
		nowtime = gc.getTime().getTime();
        // grab fields
		day = ""+gc.get(GregorianCalendar.DAY_OF_MONTH);
		month = String.valueOf(gc.get(GregorianCalendar.MONTH)+1);
		year = ""+gc.get(GregorianCalendar.YEAR);
		hour = ""+gc.get(GregorianCalendar.HOUR_OF_DAY);
		minute = ""+gc.get(GregorianCalendar.MINUTE);


		// get yesterday
        gc.add(GregorianCalendar.DAY_OF_MONTH,-1);
		yday = ""+gc.get(GregorianCalendar.DAY_OF_MONTH);
		ymonth = String.valueOf(gc.get(GregorianCalendar.MONTH)+1);
		yyear = ""+gc.get(GregorianCalendar.YEAR);
		
        // get the day before yesterday
        gc.add(GregorianCalendar.DAY_OF_MONTH,-1);
		byday = ""+gc.get(GregorianCalendar.DAY_OF_MONTH);
		bymonth = String.valueOf(gc.get(GregorianCalendar.MONTH)+1);
		byyear = ""+gc.get(GregorianCalendar.YEAR);

		// two-digit years
		yeat = year.substring(2);
		byyeat = byyear.substring(2);
		yyeat = yyear.substring(2);
	}


	public int isInSimulation() {
		return isInSimulation;
	}

	/**
	 * Never returns null: a missing key gives "", and any value is trimmed and macro-expanded,
	 * with the macros resolved from pmap rather than confpmap.
	 */
	public String getConfigurationProperty(String  name){
		String value = confpmap.get(name);
		if (value==null) value="";
		value=value.trim();
		value=resolveMacros(value);
		return value;

	}

	/**
	 * Values are stored as given; trimming and macro expansion happen only when the value is read.
	 */
	public void setConfigurationProperty(String name,String value){
		if (name==null) return;
		confpmap.put(name,value);
	}
	
	/**
	 * The copy holds raw confpmap values, with no trimming or macro expansion.
	 */
	public java.util.Properties getConfigurationProperties(){
		java.util.Properties ret = new java.util.Properties();
		ret.putAll(confpmap);
		return ret;
	}

	/**
	 * A missing key and an empty value both give "". Trimming happens before macro expansion, so
	 * whitespace that a macro brings in is kept.
	 */
	public String getProperty(String  name){
		String value = this.pmap.get(name);
		if (value==null) value="";
		value=value.trim();
		value=resolveMacros(value);
		return value;

	}

	/**
	 * Copies raw values, so macros stay unexpanded, and both the encoded ".secured" entry and its
	 * decoded plain entry appear.
	 */
	public java.util.Properties getAllProperties(){
		java.util.Properties p = new java.util.Properties();
		for (String k:this.pmap.keySet()){
			p.put(k,this.pmap.get(k));
		}
		return p;
	}
	
	public String getTokenizedProperty(final String name) {
		return getTokenizedProperty(pmap, name);
	}
	
	/**
	 * A value stored under the exact name takes precedence. Otherwise the pieces name.ptok.0,
	 * name.ptok.1 and so on are joined without separators until the first index for which
	 * StringTools.notEmpty is false. Trimming applies only to the joined text, so "SELECT a " and
	 * "FROM t" give "SELECT a FROM t", and a missing ptok.1 drops ptok.2 and every later piece.
	 */
	public String getTokenizedProperty(final Map<String, String> map,final String name) {
		String value = map.get(name);
		if (value==null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; StringTools.notEmpty(map.get(name + PTOK_TOKEN + i )); i++) 
			{
				sb.append(map.get(name + PTOK_TOKEN + i));
			}
			value = sb.toString();
		}
		value=value.trim();
		value=resolveMacros(value);
		return value;

	}

	/**
	 * Returns -1 for a missing or empty value; a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getIntProperty(String name) {
		String value = getProperty(name);
		if (value != null && value.length() != 0) {
			return Integer.parseInt(value);
		} else {
			return -1;
		}
	}
	// gets an array
	public String[] getPropertyArray(String name) {
		// Reads pmap raw, so unlike getProperty there is no trimming or macro expansion. A missing
		// key gives an empty array. String.split drops trailing empty strings, so "a;b;" gives two
		// elements and "" gives one empty element.
		String value = this.pmap.get(name);
		if (value==null) return new String[0];
		return value.split(";");
	}

	/**
	 * Unlike getPropertyArray, the value goes through getProperty, so it is trimmed and expanded,
	 * and a missing key gives a one-element array holding "" rather than an empty array.
	 */
	public String[] getPropertyArrayForMod(int modindex, String name){
		name=name.replaceAll("MODINDEX",modindex+"");
		String value = getProperty(name);
		if (name!=null) return value.split(";");
		return null;
	}



/**
 * The list comes from Arrays.asList, so it has a fixed size: add and remove throw
 * UnsupportedOperationException, while set writes through to the backing array.
 */
public List<String> getPropertyList(String name){

	return Arrays.asList(getPropertyArray(name));

}

	public String getPropertyForMod(int modindex, String name){
		name=name.replaceAll("MODINDEX",modindex+"");
		return getProperty(name);
	}

	/**
	 * The write goes through setProperty, so a template name ending in .secured is decoded in the
	 * same way.
	 */
	public void setPropertyForMod(int modindex, String name, String value){
		name=name.replaceAll("MODINDEX",modindex+"");
		setProperty(name,value);
	}

	/**
	 * A null name is ignored, and for a name without the suffix a null value is stored as given.
	 * Values are stored untrimmed and unexpanded. A .secured key is decoded with whatever crypto
	 * instance is present when it is set, so setCryptoUtil must be called first for a specific
	 * instance to be used.
	 */
	public void setProperty(String name, String value) {
		if(name == null)
			return;
		
		if (name.endsWith(PROP_SECURED_SUFFIX))
		{
			// keep the encoded value, then store the decoded one under the plain name
			pmap.put(name, value);
			
			if(crypto == null)
				crypto = new CryptoUtil();
			
			value=crypto.decodeString(value);
			name=name.substring(0, name.length() - PROP_SECURED_SUFFIX.length());
		}

		pmap.put(name, value);
	}

	/**
	 * Returns pmap's live key set: removing a key from it removes the property, and keys added
	 * later by setProperty appear in it.
	 */
	public Set<String> listProperties(){
		return pmap.keySet();
	}

	/**
	 * Replaces macros such as %SRCID, %SRCCD, %DSID, %ZPROG, %BASE, %LFNAME and %DATE.
	 */
	public String resolveMacros(String input) {
		// A null or empty input returns unchanged, before any date field is parsed.
		if (input == null || input.length() == 0)
			return input;

		// Raw pmap reads are used throughout, because getProperty calls this method and would
		// recurse. One-character ids are zero-padded, so a DSID of "7" expands as "07"; "12" and
		// longer values are left alone.
		String dsid = this.pmap.get(PROP_DSID);
		if (dsid != null && dsid.length() == 1)
			dsid = "0" + dsid;

		String dsname = this.pmap.get(PROP_DSNAME);
		String dscd = this.pmap.get(PROP_DSCD);

		String srcid = this.pmap.get(PROP_SRCID);
		if (srcid != null && srcid.length() == 1)
			srcid = "0" + srcid;

		String taskid = this.pmap.get(PROP_TASKID);
		if (taskid != null && taskid.length() == 1)
			taskid = "0" + taskid;

		String srccd = this.pmap.get(PROP_SRCCD);
		String base = this.pmap.get(PROP_BASDIR);
		String cpitbase = this.pmap.get(PROP_CPITBASEDIR);
		String lfname = this.pmap.get(PROP_LFNAME);
		String lsecof = this.pmap.get(PROP_LSECOF);
		// Each of these date fields becomes one base-36 symbol: a year 18 after 1990 gives "I",
		// day 31 gives "V" and hour 23 gives "N". Only the remainder is kept, so a year 36 after
		// 1990 gives "0" again, and a year before 1990 produces a negative alfa index, which
		// throws ArrayIndexOutOfBoundsException.
		String ayear = alfaEncode(1, Integer.parseInt(year) - 1990);
		String aday = alfaEncode(1, Integer.parseInt(day));
		String amonth = alfaEncode(1, Integer.parseInt(month));
		String ahour = alfaEncode(1, Integer.parseInt(hour));

		// Replacements go through String.replaceAll; the file names and base paths are quoted, so a
		// '$' or '\' inside them is kept as it is.
		input = input.replaceAll("%PIPE", "|");
		if (lfname != null)
			input = input.replaceAll("%LFNAME", Matcher.quoteReplacement(lfname));
		if (lsecof != null)
			input = input.replaceAll("%LSECOF", Matcher.quoteReplacement(lsecof));
		input = input.replaceAll("%BYESTM", bymonth);
		input = input.replaceAll("%BYESTD", byday);
		input = input.replaceAll("%BYESTY", byyear);
		input = input.replaceAll("%YESTM", ymonth);
		input = input.replaceAll("%YESTD", yday);
		input = input.replaceAll("%YESTY", yyear);

		input = input.replaceAll("%ADAY", aday);
		input = input.replaceAll("%AMONTH", amonth); 
		input = input.replaceAll("%AHOUR", ahour);
		input = input.replaceAll("%AYEAR", ayear);
		// The time values carry no zero padding, so %DAY and %MONTH give a single digit below 10,
		// unlike a %DATE pattern using dd or MM.
		input = input.replaceAll("%DAY", day);
		input = input.replaceAll("%MONTH", month);
		input = input.replaceAll("%YEAR", year);
		input = input.replaceAll("%YEAT", yeat);
		input = input.replaceAll("%BYEYT", byyeat);
		input = input.replaceAll("%YESYT", yyeat);
		input = input.replaceAll("%HOUR", hour);
		input = input.replaceAll("%MINUTE", minute);

		// The pattern's dot does not match line terminators, so an input containing a newline
		// never matches, and its %DATE macros are left in place.
		Matcher m = DATEMACRO.matcher(input);
		// This repeats until no %DATE macro is left, replacing one occurrence per pass. Group 1
		// must parse as an int. The macro text is replaced literally, wherever it occurs.
		while (m.matches()){
			DateUtil dut= new DateUtil("en");
			int dstoffset=dut.isDSTChange();
			if (dstoffset!=0) dstoffset=dstoffset*3600*1000;
			// Group 1 runs up to the last comma inside the parentheses, so a format containing a
			// comma leaves text in group 1 that Integer.parseInt rejects. The day offset is
			// widened to long before multiplying, so a 30-day offset of 2,592,000,000 ms does not
			// overflow int. The DateUtil value is scaled by 3,600,000 and so is taken as hours. An
			// offset of -1 with pattern yyyyMMdd formats the reference moment less 86,400,000 ms.
			long dt=nowtime + ((long) Integer.parseInt(m.group(1)))*86400*1000 + dstoffset;
			// SimpleDateFormat built from a pattern alone uses the default locale and time zone.
			String formatted = new SimpleDateFormat(m.group(2)).format(new Date(dt));
			input = input.replace("%DATE("+m.group(1)+","+m.group(2)+")",formatted);
			m = DATEMACRO.matcher(input);
		}

		if (srcid != null)
			input = input.replaceAll("%SRCID", srcid);
		if (taskid != null)
			input = input.replaceAll("%TASKID", taskid);

		if (dsid != null)
			input = input.replaceAll("%DSID", dsid);
		if (procds != null) {
			input = input.replaceAll("%ZPROG", procds);
		}

		if (srccd != null)
			input = input.replaceAll("%SRCCD", srccd);
		if (dscd != null)
			input = input.replaceAll("%DSCD", dscd);
		// Every "_RAW" is removed after upper-casing, so a dataset named "cpu_raw" expands %DSNAME
		// as "CPU".
		if (dsname != null) {
			dsname=dsname.toUpperCase().replace("_RAW", "");
			input = input.replaceAll("%DSNAME", dsname);
		}
		if (base != null) {
			input = input.replaceAll("%BASE", Matcher.quoteReplacement(base));
		}
		// Both %CPITBASE and ${BASE_DIR} expand to the CPIT base directory; the regex escapes the
		// $ and the braces so the placeholder matches literally.
		if (cpitbase!=null){
			input=input.replaceAll("%CPITBASE", Matcher.quoteReplacement(cpitbase));
			input=input.replaceAll("\\$\\{BASE_DIR\\}", Matcher.quoteReplacement(cpitbase));
		}
		
		
		return input;
	}

	/**
	 * Base-36 encoding with the alfa symbols. With num 2 the result is quotient then remainder: 75
	 * gives "23" and 12 gives "0C". Any other num gives only the remainder symbol. A quotient
	 * of 36 or more becomes 0.
	 */
	protected String alfaEncode(int num, int input) {
		// With num 2, codes repeat every 1296 values, because a quotient of 36 or more is reset:
		// 1300 gives quotient 36, reset to 0, and remainder 4, so "04". A negative input gives a
		// negative remainder, which throws ArrayIndexOutOfBoundsException on alfa.
		int remainder = input % 36;

		int quotient = input / 36;

		if (quotient >= 36)
			quotient = 0;

		String res = "";
		if (num == 2)
			res = alfa[quotient];
		res = res + alfa[remainder];

		return res;
	}

	/**
	 * Reverses alfaEncode over the first num characters, weighting each symbol by a power of 36,
	 * so "23" with num 2 gives 2×36+3 = 75. A character not in alfa, including any lowercase
	 * letter, counts as -1 at its place. Characters beyond num are ignored, input shorter than num
	 * throws StringIndexOutOfBoundsException, and null or empty input gives -1.
	 */
	protected int alfaDecode(int num, String input) {
		if (input == null || input.length() == 0)
			return -1;

		int res = 0;
		for (int i = 0; i < num; i++) {
			String ch = input.substring(i, i + 1);
			int k = 0;
			int found = -1;
			while (k < alfa.length && found == -1) {
				if (ch.equals(alfa[k])) {
					found = k;
				}
				k++;
			}
			
			res = res + ((int)Math.pow(36, (num - i - 1 ))) * found;
		}

		return res;
	}

	public void setDefChecker(DefChecker ck) {
		defchecker = ck;
	}

	public DefChecker getDefChecker() {
		return defchecker;
	}
	public void setAuditUtil(AuditUtil ut) {
		aut = ut;
	}
	
	public AuditUtil getAuditUtil() {
		return aut;
	}

	/**
	 * Replaces the instance that setProperty uses for later .secured keys; values that were
	 * already decoded stay as they are.
	 */
	public void setCryptoUtil(CryptoUtil ut) {
		crypto = ut;
	}
	
	public CryptoUtil getCryptoUtil() {
		return crypto;
	}

	/**
	 * @return Returns the tabnames.
	 */
	public HashMap<String, String> getTabnames() {
		// Returns the live map, so changes made through it are what setProcessingDataset and
		// evalTabNames read.
		return tabnames;
	}

	/**
	 * @return Returns the tabcodemap.
	 */
	public HashMap<String, String> getTabcodemap() {
		return tabcodemap;
	}

	/**
	 * @return Returns the runconfid.
	 */
	public String getRunconfid() {
		return runconfid;
	}

	/**
	 * @return Returns the isInSimulation.
	 */
	public int getIsInSimulation() {
		return isInSimulation;
	}
	
	
	/**
	 * Enum valueOf is exact and case-sensitive, so "ee" or any unknown name throws
	 * IllegalArgumentException; a value that StringTools.isEmpty accepts defaults to EE.
	 */
	public ETLRunsInto runningInto(){
		final String value = getProperty(PROPS_RUNS_INTO);
		if(!StringTools.isEmpty(value)){
			return ETLRunsInto.valueOf(value);
		}
		
		return ETLRunsInto.EE;
	}
	
	/**
	 * The name is upper-cased before AgingClass.valueOf, so the setting is case-insensitive; with
	 * no value the NOT_CONFIGURED id is returned.
	 */
	public short getConfiguredAgingClassId(){
		final String value = getProperty(PROP_LAGING_CLASS);
		if(StringTools.notEmpty(value)){
			AgingClass ac = AgingClass.valueOf(getProperty(PROP_LAGING_CLASS).toUpperCase());
			return ac.getAgingClassId();
		} else 
			return AgingClass.NOT_CONFIGURED.getAgingClassId();
	}
}
