/*
 * Resolves dataset column definitions, metric filters and object interpretations from
 * configuration and database queries, and caches each answer in this instance. setConf must be
 * called before any lookup, because it supplies the configuration and the database interface that
 * every query uses. Column definitions flow from getDataSetColumns into the shared coldet map and
 * the dataset id caches. getColumnDefinition, getDescriptionName and initializeColumns read that
 * map and load a dataset on demand. isColActive decides per column whether it passes the
 * configured metric list, and checkDef compares a dataset's columns with its stored definition.
 * Only cfmap is ever cleared, so one instance accumulates state across datasets.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.query.QueryFactory;
import com.lorvitec.cpit.etl.util.CSVUtil;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefChecker {

    public static final String SRCCD_COL_NAME = "SRCCD";
    public static final String INTVL_COL_NAME = "INTVL";
    public static final String TS_COL_NAME = "TS";
    public static final String SYSNM_COL_NAME = "SYSNM";
    public static final String WKLDNM_COL_NAME = "WKLDNM";
    public static final String DURATION_COL_NAME = "DURATION";
    /**
     * Dataset ids, as strings, whose data is in vertical format; isVerticalFormat and isColActive
     * compare against these three values.
     */
    public static final String APPDAT_VERTICAL_DATASETID = "61";
    public static final String SYSDAT_VERTICAL_DATASETID = "7";
    public static final String WKLDAT_VERTICAL_DATASETID = "6";

    /**
     * Upper-case column names that isColActive accepts for every dataset before any metric list is
     * consulted.
     */
    private static Set<String> defaultActiveColumns = new HashSet<String>();

    static {
        //default active columns 
        defaultActiveColumns.add(TS_COL_NAME);
        defaultActiveColumns.add(INTVL_COL_NAME);
        defaultActiveColumns.add(DURATION_COL_NAME);
        defaultActiveColumns.add(SRCCD_COL_NAME);
        defaultActiveColumns.add("OBJNM");
        defaultActiveColumns.add("SUBOBJNM");
        defaultActiveColumns.add("VALUE");
        defaultActiveColumns.add(SYSNM_COL_NAME);
        defaultActiveColumns.add(WKLDNM_COL_NAME);
        defaultActiveColumns.add("APPNM");
    }

    /**
     * Prefix for the entries in the cfmap table.
     */
    private static final String CF_MAP_PREFIX = "CF_";

    /**
     * Columns starting with this prefix are always treated as active.
     */
    private static final String DS_PREFIX_COL_NAME = "DS_";
    /**
     * Column names from the latest load call; null until then. initializeColumns reads it right
     * after loading.
     */
    private String[] columns;
    /**
     * Column definitions keyed by upper-case description, merged across every dataset this
     * instance loads; a later load overwrites entries that have the same key.
     */
    private Map<String, Col> coldet;
    /**
     * Dataset id whose metric list cfmap currently holds; null until isColActive first builds one.
     */
    private Integer colfilter;
    /**
     * Metrics allowed by that list, keyed as CF_ plus the upper-case resource name.
     */
    private Map<String, Boolean> cfmap;
    /**
     * Metric list strings per dataset id as read from configuration; a cached empty list makes
     * every column active.
     */
    private Map<Integer, ArrayList<String>> isColActiveFilterCache;
    private Conf conf;
    /**
     * Interpretation per object name; objidcache holds the matching id, and badobjcache marks
     * names that have no entry so they are not queried again.
     */
    private Map<String, String> objcache;
    private Map<String, String> objidcache;
    private Map<String, String> badobjcache;
    /**
     * Maps an upper-case metric or alias to the name it resolves to, so that isColActive can match
     * columns named by alias.
     */
    private Map<String, String> isActiveColAliasCache;
    /**
     * Dataset id and structure id per upper-case dataset name after removeRawMapSuffix, both
     * filled by getDataSetColumns.
     */
    private Map<String, Integer> datasetidcache;
    private Map<String, String> datasetstridcache;
    /**
     * Units per upper-case metric name; only units that are found are stored, so a missing unit is
     * queried again on each call.
     */
    private Map<String, String> unitcache;
    private DBInterface dbif;
    private QueryFactory qf;

    protected LoggingHelper log = new LoggingHelper(null);

    public DefChecker() {
        init(null);
    }

    public DefChecker(QueryFactory q) {
        init(q);
    }

    /**
     * Creates empty caches. conf and dbif stay null until setConf, so any configuration or
     * database lookup before that throws NullPointerException.
     */
    private void init(QueryFactory q) {
        this.qf = q;
        columns = null;
        colfilter = null;
        cfmap = new HashMap<String, Boolean>();
        objcache = new HashMap<String, String>();
        objidcache = new HashMap<String, String>();
        badobjcache = new HashMap<String, String>();
        coldet = new HashMap<String, Col>();
        isActiveColAliasCache = new HashMap<String, String>();
        datasetidcache = new HashMap<String, Integer>();
        datasetstridcache = new HashMap<String, String>();
        unitcache = new HashMap<String, String>();
        isColActiveFilterCache = new HashMap<Integer, ArrayList<String>>();
    }

    public void setLoggingHelper(LoggingHelper l) {
        this.log = l;
    }

    /**
     * The configuration is cast to DBConf without a check. A query factory passed to the
     * constructor takes precedence over the one from the configuration.
     */
    public void setConf(Conf conf) {
        this.conf = conf;
        dbif = ((DBConf) conf).getDBInterface();
        if (qf == null) {
            qf = ((DBConf) conf).getQueryFactory();
        }
    }

    /**
     * Takes the dataset id from the general.dataset.id property, which must parse as an integer.
     */
    @Deprecated
    public boolean isColActive(String colnm) {
        return isColActive(colnm, Integer.parseInt(conf
                .getProperty("general.dataset.id")));
    }

    /**
     * Tells whether a column passes the metric list configured for the
     * given dataset.
     */
    public boolean isColActive(String colnm, int datasetid) {

        // Dataset ids 59 and 26 bypass metric filtering entirely.
        if (datasetid == 59 || datasetid == 26) {
            return true;
        }

        // A cached empty list means the dataset has no filter; null means the list has not been
        // resolved yet.
        ArrayList<String> mtrlist = isColActiveFilterCache.get(datasetid);

        if (mtrlist != null && mtrlist.isEmpty()) {
            return true;
        } else if (StringTools.isEmpty(colnm)) {//in some special cases we can have empty column name here 
            return true;
        }

        // Case is folded here so that the default set, the DS_ prefix and the cfmap keys, all
        // upper-case, match whatever case the caller uses.
        colnm = colnm.toUpperCase();

        if (defaultActiveColumns.contains(colnm) || colnm.startsWith(DS_PREFIX_COL_NAME)) {
            return true;
        }

        // For the three vertical dataset ids, the filter is the union of the metric lists of every
        // dataset in general.dataset.idlist; for any other id, it is that dataset's own list.
        if (mtrlist == null) {
            if (Integer.parseInt(SYSDAT_VERTICAL_DATASETID) == datasetid
                    || Integer.parseInt(WKLDAT_VERTICAL_DATASETID) == datasetid
                    || Integer.parseInt(APPDAT_VERTICAL_DATASETID) == datasetid) {
                String[] dslist = conf
                        .getPropertyArray("general.dataset.idlist");
                if (dslist != null) {
                    for (String id : dslist) {
                        if (id != null && id.length() > 0) {
                            // For id 12 the key becomes general.dataset.12.metriclist; the plain
                            // property is tried before the tokenized form.
                            String filtp = "general.dataset.DSID.metriclist";
                            filtp = filtp.replaceAll("DSID", id);
                            String filt = conf.getProperty(filtp);
                            if (filt == null || filt.length() == 0) {
                                filt = conf.getTokenizedProperty(filtp);
                            }
                            if (filt != null && filt.length() > 0) {
                                if (mtrlist == null) {
                                    mtrlist = new ArrayList<String>();
                                }
                                mtrlist.add(filt);
                            }
                        }
                    }
                }
            } else {
                // If neither form yields a list, the column is active and nothing is cached, so
                // the lookup repeats on the next call.
                String filtp = "general.dataset.DSID.metriclist";
                filtp = filtp.replaceAll("DSID", Integer.toString(datasetid));
                String filt = conf.getProperty(filtp);
                if (filt == null || filt.length() == 0) {
                    filt = conf.getTokenizedProperty(filtp);
                    if (filt == null || filt.length() == 0) {
                        return true;
                    }
                }
                if (filt != null) {
                    mtrlist = new ArrayList<String>();
                    mtrlist.add(filt);
                }
            }
            // Once a non-empty list is stored, later calls for this dataset skip the configuration
            // lookup.
            isColActiveFilterCache.put(datasetid, mtrlist);
            if (mtrlist == null || (mtrlist != null && mtrlist.size() == 0)) {
                return true;
            }
        }

        try {

            // cfmap is rebuilt only when the dataset differs from the one it was last built for,
            // so alternating between datasets rebuilds it on each switch. Each list string holds
            // metrics separated by semicolons; for example, cpuutil;memfree gives two lookups.
            if (colfilter == null || datasetid != colfilter) {
                cfmap.clear();
                for (String filt : mtrlist) {

                    String[] cols = filt.split(";");
                    for (int c = 0; c < cols.length; c++) {
                        String metric = cols[c].toUpperCase();

                        // The metric is first looked up as a resource name in lower case. On a
                        // hit, say CPUUTIL resolving to CPU_UTIL, the alias cache maps CPUUTIL to
                        // CPU_UTIL and CF_CPU_UTIL becomes allowed.
                        dbif.prepare(qf.getResName());
                        dbif.setStringParam(1, metric.toLowerCase());
                        DataSet ds = dbif.executeQuery();

                        if (ds != null && ds.size() > 0) {
                            String[] row = ds.getRow(0);
                            String resname = row[0];
                            isActiveColAliasCache.put(metric.toUpperCase(),
                                    resname.toUpperCase());
                            metric = resname.toUpperCase();
                        } else {

                            // Otherwise the metric is looked up as an alias, and the upper-case
                            // value found is mapped back to the metric, so a column named by that
                            // value resolves to the listed metric.
                            dbif.prepare(qf.getResAlias());
                            dbif.setStringParam(1, metric);
                            DataSet dsA = dbif.executeQuery();

                            if (dsA != null && dsA.size() > 0) {
                                String[] row = dsA.getRow(0);
                                row[0] = row[0].toUpperCase();
                                isActiveColAliasCache.put(row[0], metric);
                            }
                        }

                        cfmap.put(CF_MAP_PREFIX + metric, Boolean.TRUE);
                    }
                }

                colfilter = datasetid;
            }
        } catch (Exception e) {
            log.err("Error getting resource from from DB: " + StringTools.getStacktrace(e));
        }

        // A column named by an alias is replaced by its resolved name before the cfmap check.
        if (isActiveColAliasCache.containsKey(colnm)) {

            // get the resource name from the cache
            colnm = isActiveColAliasCache.get(colnm);
        }

        if (cfmap.get(CF_MAP_PREFIX + colnm) != null) {
            return cfmap.get(CF_MAP_PREFIX + colnm).booleanValue();
        }

        // Columns absent from the metric list are inactive.
        return false;
    }

    /**
     * Returns the structure id for a dataset name, first from the cache filled when the dataset
     * was loaded, then from the dataset table; returns null for an empty name or when neither
     * source has it.
     */
    public String getDatasetStructureId(String dsname) throws Exception {

        String code;

        if (StringTools.isEmpty(dsname)) {
            return null;
        }

        // Names are normalised with CSVUtil.removeRawMapSuffix, so they match the keys that
        // getDataSetColumns stores.
        dsname = CSVUtil.removeRawMapSuffix(dsname);

        code = null;

        if (datasetstridcache != null) {
            code = datasetstridcache.get(dsname.toUpperCase());
        }

        if (StringTools.isEmpty(code) && dbif != null) {
            dbif.prepare("select structureid from dataset where name = ?");
            dbif.setStringParam(1, dsname);
            DataSet retR = dbif.executeQuery();
            if (retR.size() > 0) {
                String[] row = retR.getRow(0);
                code = row[0];
            }
        }

        return code;

    }

    public String getObjectInterpretation(String objnm) throws Exception {
        return getObjectInterpretation(objnm, null);
    }

    /**
     * Passing "ID" as id returns the id column instead of the interpretation. Found names are
     * cached in objcache and objidcache and unknown names in badobjcache, so each name normally
     * reaches the database only once.
     */
    public String getObjectInterpretation(String objnm, String id)
            throws Exception {

        if (objcache.get(objnm) != null) {
            if (id != null && "ID".equals(id)) {
                return objidcache.get(objnm).toString();
            }

            return objcache.get(objnm);
        }
        if (badobjcache.get(objnm) != null) {
            return null;
        }

        // The name is tried in upper case as a value type entry, then in lower case as an alias.
        // The alias query runs only when the first query returned an empty result, not a null one.
        DataSet ed = getValtypeEntry(objnm.toUpperCase());

        if (ed != null && ed.size() == 0) {
            ed = getValtypeEntryFromAlias(objnm.toLowerCase());
        }

        // In the first row, column 0 gives the interpretation and column 1 the id.
        if (ed != null && ed.size() > 0) {
            String[] row = ed.getRow(0);
            String valtype = row[0];
            String valtypeid = row[1];

            objcache.put(objnm, valtype);
            objidcache.put(objnm, valtypeid);

            if (id != null && "ID".equals(id)) {
                return valtypeid;
            }

            return valtype;
        }

        badobjcache.put(objnm, "BAD");

        return null;
    }

    private DataSet getValtypeEntry(String name) throws Exception {
        dbif.prepare(qf.getValtypeEntry());
        dbif.setStringParam(1, name.toUpperCase());
        return dbif.executeQuery();
    }

    private DataSet getValtypeEntryFromAlias(String name) throws Exception {
        dbif.prepare(qf.getValtypeEntryFromAlias());
        dbif.setStringParam(1, name.toLowerCase());
        return dbif.executeQuery();
    }

    /**
     * Looks up the unit by upper-case metric name; returns null for an empty name or when no row
     * exists.
     */
    public String getMetricUnitByName(String metricName) throws Exception {
        String unit = null;
        if (StringTools.isEmpty(metricName)) {
            return null;
        }

        metricName = metricName.toUpperCase();
        if (unitcache.containsKey(metricName)) {
            unit = unitcache.get(metricName);
        } else {
            DataSet dataSet = getMetricUnitFromResname(metricName);
            if (dataSet != null && dataSet.size() > 0) {
                String[] row = dataSet.getRow(0);
                unit = row[0];
                unitcache.put(metricName, unit);
            }
        }

        return unit;
    }

    private DataSet getMetricUnitFromResname(String resName) throws Exception {
        dbif.prepare(qf.getUnitFromResname());
        dbif.setStringParam(1, resName);
        return dbif.executeQuery();
    }

    /**
     * True when getObjectInterpretation finds an entry; the lookup also fills its caches.
     */
    public boolean objectExists(String objnm) throws Exception {
        return (getObjectInterpretation(objnm) != null);
    }

    /**
     * Queries with the lower-case and upper-case name as the two parameters. The first row is
     * registered in coldet as a resource column under its upper-case description, and that
     * description is returned, or an empty string when nothing matches.
     */
    public String getColDescriptionAllDS(String objname) throws Exception {
        String retval = "";
        dbif.prepare(qf.getObjDescFromAllDs());
        dbif.setStringParam(1, objname.toLowerCase());
        dbif.setStringParam(2, objname.toUpperCase());
        DataSet ed = dbif.executeQuery();
        if (ed != null && ed.size() > 0) {
            String[] row = ed.getRow(0);
            Col c = new Col();
            if (StringTools.notEmpty(row[0])) {
                c.aliases.add(row[0]);
            }
            c.descr = row[1];
            c.interpr = row[2];
            c.isresurcecol = true;
            coldet.put(c.descr.toUpperCase(), c);
            retval = c.descr;
        }

        return retval;
    }

    /**
     * Returns description and interpretation as a two-element array; both elements are null when
     * no definition is found.
     */
    public String[] getColDescriptionInterpretation(String colnm)
            throws IOException {
        String[] ret = new String[2];

        Col columnDef = getColumnDefinition(colnm, null);
        if (columnDef == null) {
            return ret;
        }

        ret[0] = columnDef.descr;
        ret[1] = columnDef.interpr;

        return ret;
    }

    public String[] getColDescriptionInterpretation(String colnm,
            String datasetName) throws IOException {
        String[] ret = new String[2];

        Col columnDef = getColumnDefinition(colnm, datasetName);
        if (columnDef == null) {
            return ret;
        }

        ret[0] = columnDef.descr;
        ret[1] = columnDef.interpr;

        return ret;
    }

    public String getColInterpretation(String colnm) throws IOException {
        Col c = getColumnDefinition(colnm, null);
        return c == null ? null : c.interpr;
    }

    public String getDescriptionName(String description) throws Exception {
        return getDescriptionName(description, null);
    }

    /**
     * Loads the dataset only when its id is not yet cached, then scans every loaded definition for
     * a case-insensitive description match and returns that column's name. Because coldet spans
     * all loaded datasets, a match may come from another dataset, and added columns carry an empty
     * name.
     */
    public String getDescriptionName(String description, String dsname)
            throws Exception {

        String ret = null;
        // The dataset is loaded when its columns are not yet loaded.
        if (dsname != null && !datasetidcache.containsKey(CSVUtil.removeRawMapSuffix(dsname).toUpperCase())) {
            load(dsname);
        }

        if (StringTools.notEmpty(description)) {
            description = description.toUpperCase();
            String cache_descr = null;

            for (String key : coldet.keySet()) {
                Col colObj = coldet.get(key);
                cache_descr = colObj.descr;

                if (cache_descr != null
                        && cache_descr.toUpperCase().equals(description)) {
                    ret = colObj.name;
                    break;
                }

            }
        }
        return ret;
    }

    /**
     * True only for definitions built from resource counter rows or by getColDescriptionAllDS.
     */
    public boolean isResurceCol(String colnm) throws IOException {
        Col c = getColumnDefinition(colnm, null);
        return c != null && c.isresurcecol;
    }

    public boolean isResurceCol(String colnm, String datasetName)
            throws IOException {
        Col c = getColumnDefinition(colnm, datasetName);
        return c != null && c.isresurcecol;
    }

    public String getColInterpretation(String colnm, String datasetName)
            throws IOException {
        Col c = getColumnDefinition(colnm, datasetName);
        return c == null ? null : c.interpr;
    }

    public String getColDescription(String colnm) throws IOException {
        Col c = getColumnDefinition(colnm, null);
        return c == null ? null : c.descr;
    }

    public String getColDescription(String colnm, String datasetName)
            throws IOException {
        Col c = getColumnDefinition(colnm, datasetName);
        return c == null ? null : c.descr;
    }

    /**
     * Resolution order is: the exact upper-case key in coldet, then any alias, then both again
     * after loading either the named dataset or, when no name is given, the one named by
     * general.dataset.code. Any failure, including a failed load, is rethrown as an IOException.
     * colnm must not be null.
     */
    public Col getColumnDefinition(String colnm, String dsname)
            throws IOException {
        colnm = colnm.toUpperCase();
        Col retVal = null;
        try {
            if (coldet.containsKey(colnm)) {
                retVal = coldet.get(colnm);
            } else {
                retVal = findInColAlias(colnm);
                if (retVal == null) {
                    if (dsname != null) {
                        dsname = CSVUtil.removeRawMapSuffix(dsname);
                    }
                    if (dsname != null) {
                        load(dsname);
                    } else {
                        loadFromDSCode();
                    }
                    retVal = coldet.get(colnm);
                    if (retVal == null) {
                        retVal = findInColAlias(colnm);
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException();
        }
        return retVal;
    }

    /**
     * Maps the configured dataset code to a dataset name through the database and loads that
     * dataset. With no code, only a warning is logged and coldet stays as it was.
     */
    private void loadFromDSCode() throws Exception {
        String tabcd = conf.getProperty("general.dataset.code");
        if (StringTools.notEmpty(tabcd)) {
            dbif.prepare(qf.getDsNameFromDscd());
            dbif.setStringParam(1, tabcd);
            DataSet ds = dbif.executeQuery();
            if (ds != null && ds.size() > 0) {
                String[] row = ds.getRow(0);
                String dsname = row[0];
                load(dsname);
            }
        } else {
            log.warning("Cannot load dataset columns: "
                    + "dataset code is empty", Log.INFO_LOG_LEVEL);
        }
    }

    /**
     * One column definition: aliases from the database, description (upper-cased, it becomes the
     * coldet key), interpretation, name, and fmt, which this class never changes from its NOTDET
     * default.
     */
    public class Col {

        public static final String NOTDET = "NOTDET";

        public HashSet<String> aliases = new HashSet<String>();
        public String descr, interpr, name;
        public String fmt = NOTDET;
        public boolean isresurcecol;

    }

    /**
     * Replaces columns with the dataset's column list and returns the same names as a list.
     */
    private ArrayList<String> load(String dsname) throws Exception {
        ArrayList<String> colnames = getDataSetColumns(dsname);
        columns = colnames.toArray(new String[0]);
        return colnames;
    }

    /**
     * getDataSetColumns following the simplified algorithm:
     *
     * - get dataset id from the dataset table - for id get all add columns -
     * for id get all rescrcoutner entries, -- if there is an aliases to take it
     * -- else take description
     *
     * Action: get all columns from the lists and save it in defs collection
     */
    private ArrayList<String> getDataSetColumns(String dsname) throws Exception {

        // Names are collected in query order without duplicates, added columns first and then
        // resource counter columns.
        ArrayList<String> colsm = new ArrayList<String>();
        dsname = CSVUtil.removeRawMapSuffix(dsname).toUpperCase();

        dbif.prepare(qf.getDsId());
        dbif.setStringParam(1, dsname);
        DataSet extracted = dbif.executeQuery();

        if (extracted != null) {
            if (extracted.size() > 0) {
                String[] row = extracted.getRow(0);
                // Column 0 of the first row must parse as the numeric id, and column 1 is the
                // structure id. Both are cached under the normalised name for initializeColumns
                // and getDatasetStructureId.
                Integer id = new Integer(row[0]);
                datasetidcache.put(dsname, id);
                datasetstridcache.put(dsname, row[1]);

                //get all added colns id
                dbif.prepare(qf.getAddCols());
                // Added columns become non-resource definitions with an empty name and
                // interpretation, keyed and listed by their upper-case description.
                dbif.setIntParam(1, id);
                extracted = dbif.executeQuery();
                int loadedRow = extracted.size();

                if (loadedRow > 0) {
                    for (int i = 0; i < loadedRow; i++) {
                        String[] addColRow = extracted.getRow(i);
                        String desc = addColRow[0];
                        Col column = new Col();
                        column.aliases.add(desc);
                        column.descr = desc;
                        column.interpr = "";
                        column.name = "";
                        column.isresurcecol = false;
                        coldet.put(column.descr.toUpperCase(), column);
                        desc = desc.toUpperCase();
                        if (!colsm.contains(desc)) {
                            colsm.add(desc);
                        }
                    }
                } else {
                    log.warning("Cannot get dataset add columns for "
                            + "dataset " + dsname,
                            Log.INFO_LOG_LEVEL);
                }

                dbif.prepare(qf.getResourceCounterEntry());
                dbif.setIntParam(1, id);
                extracted = dbif.executeQuery();
                loadedRow = extracted.size();
                // Counter rows give alias, description, interpretation and name in columns 0 to 3.
                // An existing definition with the same upper-case description, such as an added
                // column, is updated in place, keeps its aliases and becomes a resource column.
                for (int i = 0; i < loadedRow; i++) {
                    String[] counterRow = extracted.getRow(i);

                    counterRow[1] = counterRow[1].toUpperCase();

                    Col column = null;
                    if (coldet.containsKey(counterRow[1])) {
                        column = coldet.get(counterRow[1]);
                    } else {
                        column = new Col();
                    }

                    if (StringTools.notEmpty(counterRow[0])) {
                        column.aliases.add(counterRow[0]);
                    }

                    column.descr = counterRow[1];
                    column.interpr = counterRow[2];
                    column.name = counterRow[3];
                    column.isresurcecol = true;
                    coldet.put(column.descr, column);
                    if (!colsm.contains(column.descr)) {
                        colsm.add(column.descr);
                    }
                }
            } else {
                log.err("Cannot get datasetid for dataset " + dsname);
            }
        } else {
            log.err("Cannot get datasetid for dataset " + dsname);
        }
        return colsm;
    }

    /**
     * Does nothing for a null dataset. Otherwise it loads the definition, then sets the columns,
     * an alias set per column, the dataset and structure ids, and the vertical flag. It returns
     * early with a warning when the definition has no columns.
     */
    public void initializeColumns(DataSet ds) throws Exception {

        HashMap<String, HashSet<String>> map
                = new HashMap<String, HashSet<String>>();
        if (ds == null) {
            return;
        }

        String dsname = ds.getName();
        ArrayList<String> colarr = load(dsname);

        if (columns == null || columns.length == 0) {
            log.warning("No definitions found for " + ds.getName()
                    + ". Checks your Def configuration.",
                    Log.INFO_LOG_LEVEL);
            return;
        }

        ds.setColumns(columns);

        // For example, column CPU with aliases cpu and proc gives the map entry CPU mapped to the
        // set of cpu and proc.
        for (String key : colarr) {
            if (coldet.get(key) != null) {
                for (String alias : coldet.get(key).aliases) {
                    HashSet<String> al = map.get(key);
                    if (al == null) {
                        al = new HashSet<String>();
                    }
                    al.add(alias);
                    map.put(key, al);
                }
            }
        }

        ds.setColumnAliases(map);
        dsname = CSVUtil.removeRawMapSuffix(dsname);
        Integer datasetid = datasetidcache.get(dsname.toUpperCase());
        ds.setDatasetId(datasetid);
        ds.setStructureId(datasetstridcache.get(dsname.toUpperCase()));

        if (datasetid != null) {
            ds.setVerticalFormat(isVerticalFormat(Integer.toString(datasetid)));
        }

        // Metric population is prepared only for datasets that ask for it and whose normalised
        // name starts with SYSDAT, WKLDAT or APPDAT.
        if (ds.haveToCheckMetrics()
                && (dsname.startsWith("SYSDAT")
                || dsname.startsWith("WKLDAT")
                || dsname.startsWith("APPDAT"))) {
            String[] dslist = conf.getPropertyArray("general.dataset.idlist");
            if (dslist != null) {
                Map<String, String> colstocheck = new HashMap<String, String>();
                boolean listcontainsvertical = false;

                // If any listed id is vertical, metric population is switched off and the method
                // ends. Otherwise the metric maps of all listed datasets are merged, and later ids
                // overwrite earlier keys.
                for (String idd : dslist) {

                    if (isVerticalFormat(idd)) {
                        listcontainsvertical = true;
                        break;
                    } else {
                        Map<String, String> cols = loadDSResCounters(idd);
                        for (String k : cols.keySet()) {
                            colstocheck.put(k, cols.get(k));
                        }
                    }
                }

                if (listcontainsvertical) {
                    ds.disableCheckMetricsToPopulate();
                    return;
                }

                if (colstocheck.size() > 0) {
                    // The objnm column index and the merged map are passed on; with an empty map
                    // nothing is filled.
                    ds.fillMetricsToPopulate(ds.findColumn("objnm"),
                            colstocheck);
                }
            } else {
                log.warning("No dataset selected! "
                        + "Check ETL configuration.",
                        Log.INFO_LOG_LEVEL);
            }
        }

    }

    /**
     * True only for the three vertical id strings. The comparison is exact, so "07" is not
     * vertical.
     */
    private static boolean isVerticalFormat(String idd) {
        boolean vertical;
        if (WKLDAT_VERTICAL_DATASETID.equals(idd)
                || SYSDAT_VERTICAL_DATASETID.equals(idd)
                || APPDAT_VERTICAL_DATASETID.equals(idd)) {
            vertical = true;
        } else {
            vertical = false;
        }
        return vertical;
    }

    /**
     * Builds a map from upper-case metric name to a value. Each entry of the configured metric
     * list maps to "1". With no list, each name maps to the upper-case alias from the resource
     * counter rows, or to an empty string when the row has none. dsid must parse as an integer on
     * the database path.
     */
    private Map<String, String> loadDSResCounters(String dsid) throws Exception {
        String ptoc = "general.dataset.DSID.metriclist";
        ptoc = ptoc.replace("DSID", dsid);
        Map<String, String> colmap = new HashMap<String, String>();

        //check if the list is specified in the configuration
        String[] vals = conf.getPropertyArray(ptoc);
        if (vals != null && vals.length > 0) {
            for (String v : vals) {
                colmap.put(v.toUpperCase(), "1");
            }
        } else {
            //list is not specified in the config -> read it from the database
            dbif.prepare(qf.getResourceCounterEntry());
            dbif.setIntParam(1, Integer.parseInt(dsid));
            DataSet res = dbif.executeQuery();
            if (res != null) {
                for (int i = 0; i < res.size(); i++) {
                    String[] dsr = res.getRow(i);
                    if (StringTools.isEmpty(dsr[0])) {
                        dsr[0] = "";
                    }
                    colmap.put(dsr[1].toUpperCase(), dsr[0].toUpperCase());
                }
            }
        }
        return colmap;
    }

    /**
     * Returns 1 when the dataset matches its stored definition or is exempt (custom structure
     * data, or a name starting with BUF_, DELETE: or TRUNCATE: in any case). Returns 0 for a null
     * dataset or name, or for any mismatch.
     */
    public int checkDef(DataSet ds) throws IOException, Exception {
        if (ds != null && ds.getName() != null) {
            if (ds.isCustomStructureData()
                    || ds.getName().toUpperCase().startsWith("BUF_")
                    || ds.getName().toUpperCase().startsWith("DELETE:")
                    || ds.getName().toUpperCase().startsWith("TRUNCATE:")) {
                log.put("Custom dataset detected...",
                        Log.DEBUG_LOG_LEVEL);
                return 1;
            }
            String dsname = ds.getName();
            dsname = CSVUtil.removeRawMapSuffix(dsname);

            // get the defined columns of the dataset
            ArrayList<String> defcols = getDataSetColumns(dsname);
            String[] cols = ds.getColumns();
            int i = 0, errors = 0, intvl = 0;
            // Names are compared case-sensitively with the upper-case definition names, except
            // INTVL, which is accepted in any case and is counted when the definition lacks it.
            for (i = 0; i < cols.length; i++) {
                if (!defcols.contains(cols[i]) && cols[i].equalsIgnoreCase(INTVL_COL_NAME)) {
                    intvl++;
                }
                if (!defcols.contains(cols[i]) && !defcols.contains(cols[i])
                        && !cols[i].equalsIgnoreCase("INTVL")) {
                    log.warning("Dataset does not match definition "
                            + "(column " + cols[i] + " not found)",
                            Log.DEBUG_LOG_LEVEL);
                    errors++;
                }
            }

            // The count must match exactly, with an INTVL column the definition lacks counted (INTVL
            // in place of DURATION) or not (INTVL beside DURATION), so extra or missing columns fail
            // even when every present name matched.
            if (cols.length != defcols.size() && cols.length - intvl != defcols.size()) {
                log.warning("Dataset does not match definition "
                        + "(wrong number of columns: def=" + defcols.size()
                        + ",ds=" + cols.length + ")", Log.INFO_LOG_LEVEL);
                errors++;
            }

            // Every mismatch is logged before the verdict, so one call reports all unmatched
            // columns.
            if (errors > 0) {
                return 0;
            }

        } else {
            return 0;
        }
        return 1;
    }

    /**
     * Scans all definitions and returns one with an alias equal to the name, ignoring case, or
     * null. The break leaves only the alias loop, so when several definitions share an alias, the
     * last one in map iteration order is returned.
     */
    private Col findInColAlias(String colnamealias) {
        colnamealias = colnamealias.toUpperCase();
        Col retVal = null;

        for (String key : coldet.keySet()) {
            Col col = coldet.get(key);
            for (String alias : col.aliases) {
                if (alias.equalsIgnoreCase(colnamealias)) {
                    retVal = col;
                    break;
                }
            }
        }

        return retVal;
    }

    public String idToCode(Integer id) {
        String code = null;
        if (id != null) {
            code = conf.alfaEncode(2, id);
        }
        return code;
    }

    /**
     * Looks the id up by its string form in the configuration's table-name map and normalises the
     * name found with removeRawMapSuffix.
     */
    public String idToName(Integer id) {
        String name = null;
        if (id != null) {
            HashMap<String, String> tabname = conf.getTabnames();
            name = tabname.get(id.toString());
            name = CSVUtil.removeRawMapSuffix(name);
        }
        return name;
    }

    /**
     * Reverse of idToName: a linear scan that compares normalised names exactly, case included,
     * and returns the first matching key in map order as an Integer, or null.
     */
    public Integer nameToId(String name) {
        Integer id = null;
        if (StringTools.notEmpty(name)) {
            HashMap<String, String> tabname = conf.getTabnames();
            for (String idkey : tabname.keySet()) {
                String value = tabname.get(idkey);
                value = CSVUtil.removeRawMapSuffix(value);
                name = CSVUtil.removeRawMapSuffix(name);
                if (name.equals(value)) {
                    id = new Integer(idkey);
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Returns NOTDET for any found definition, since fmt is not assigned in this class, and null
     * when no definition is found.
     */
    @Deprecated
    public String getColFormat(String colnm) throws IOException {
        Col c = getColumnDefinition(colnm, null);
        return c == null ? null : c.fmt;
    }
}
