/*
 * Holds a table of string rows under named columns, stored either in a DiskList backed by a cache
 * file or in a map of Row objects whose blocks of CACHE_SIZE rows are spilled to a text cache file
 * and read back on demand. setColumns builds a name index that findColumn resolves, also through
 * aliases. fillRow writes a single value into a row array, applying special rules for
 * lookup-field, INTVL and vertical-format columns. addRow appends the row, and getRow reads it
 * back. Lookup-field strings are stored as short "EID#n" ids held in two maps, and getRow swaps
 * them back. Every cache file is registered in a static set so it can be deleted later, either in
 * bulk or per dataset by clear.
 */
package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.util.SysUtils;
import com.lorvitec.cpit.util.io.DiskList;
import com.lorvitec.cpit.util.lookup.LookupField;
import com.lorvitec.cpit.util.lookup.LookupHelper;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * setColumns must run before newRow, getColNum or fillAll, because they read the columns array
 * directly.
 */
public class DataSet {
    /**
     * These three names are checked only in fillRow, where a non-vertical dataset refuses them
     * when they are not defined columns.
     */
    private static final String VALUE_COL_NAME   = "VALUE";
    private static final String OBJNM_COL_NAME   = "OBJNM";
    private static final String OBJNAME_COL_NAME = "OBJNAME";

    // Reserved keywords for lookup fields - STRONG/WEAK lookup
    // -- DEFAULT 
    public static final String DEFAULT_LK_FIELD = "DEFAULT";
    // -- COMPATIBILITY 
    public static final String COMPATIBILITY_LK_FIELD = "_COMPATIBILITY_";
    // -- HOSTNAME 
    public static final String HOSTNAME_LK_FIELD = "HOSTNAME";
    // -- UUID 
    public static final String UUID_LK_FIELD = "UUID";
    // -- GUID 
    public static final String GUID_LK_FIELD = "GUID";
    // -- SERIAL 
    public static final String SERIAL_LK_FIELD = "SERIAL";
    // -- NAME 
    public static final String NAME_LK_FIELD = "NAME";
    // -- PARENT_VCNAME 
    public static final String PARENT_VCNAME_LK_FIELD = "PARENT_VCNAME";
    // -- PARENT_VCUUID 
    public static final String PARENT_VCUUID_LK_FIELD = "PARENT_VCUUID";
    // -- VMW_VMREF
    public static final String VMWVMREF_LK_FIELD = "VMW_VMREF";
    // -- PARENT_CLUSTERNAME 
    public static final String PARENT_CLUSTERNAME_LK_FIELD = "PARENT_CLUSTERNAME";
    // -- PARENT_HOSTNAME 
    public static final String PARENT_HOSTNAME_LK_FIELD = "PARENT_HOSTNAME";
    // -- PARENT_FOLDER
    public static final String PARENT_FOLDER_LK_FIELD = "PARENT_FOLDER";
    // -- RECONCILIATION_ID
    public static final String RECONCILIATION_ID_LK_FIELD = "RECONCILIATION_ID";
    // -- PARENT_GUID
    public static final String PARENT_GUID_LK_FIELD = "PARENT_GUID";
    // -- PARENT_RECONCILIATION_ID
    public static final String PARENT_RECONCILIATION_ID_LK_FIELD = "PARENT_RECONCILIATION_ID";
    // -- VIRTUAL_NODE_SUFFIX
    public static final String VIRTUAL_NODE_SUFFIX = "VN_";
    // -- APPLICATION_NAME
    public static final String APPLICATION_NAME_LK_FIELD = "APPLICATION_NAME";
    // -- TOKEN_ID
    public static final String TOKEN_ID_LK_FIELD = "TOKEN_ID";
    // -- INSTANCE_ID
    public static final String INSTANCE_ID_LK_FIELD = "INSTANCE_ID";
    // -- DATASTORE_NAME
    public static final String DATASTORE_NAME_LK_FIELD = "DATASTORE_NAME";
    // -- DATASTORE_CLUSTER_NAME
    public static final String DATASTORE_CLUSTER_NAME_LK_FIELD = "DATASTORE_CLUSTER_NAME";

    // SRCCD
    public static final String SRCCD_COL_NAME = "SRCCD";
    // INTVL
    public static final String INTVL_COL_NAME = "INTVL";
    // TS
    public static final String TS_COL_NAME = "TS";
    // DURATION
    public static final String DURATION_COL_NAME = "DURATION";
    // SYSNM
    public static final String SYSNM_COL_NAME = "SYSNM";
    // WKLDNM
    public static final String WKLDNM_COL_NAME = "WKLDNM";
    // DS_SYSNM
    public static final String DSSYSNM_COL_NAME = "DS_SYSNM";
    // DS_WKLDNM
    public static final String DSWKLDNM_COL_NAME = "DS_WKLDNM";
    // STRONGLOOKUPFIELDS
    public static final String STRONGLOOKUPFILEDS_COL_NAME = "STRONGLOOKUPFIELDS";
    // WEAKLOOKUPFIELDS
    public static final String WEAKLOOKUPFILEDS_COL_NAME = "WEAKLOOKUPFIELDS";

    // ============================
    // CONSTANTS FOR MULTIPLE LOOKUPS WITHIN DATASETS
    // ============================
    public static final String OBJREL_DATASET_NAME = "OBJREL";
    /**
     * Prefix of the ids that fillRow gives to lookup-field strings; the first distinct string
     * becomes "EID#1", the next "EID#2".
     */
    private static final String EID_IDENTIFIER = "EID#";
    /**
     * Standard storage writes this in place of null or empty values, and getRow turns it back into
     * null, so a real "?" value also reads back as null.
     */
    private static final String UNDEF_VALUE = "?";
    public static final String ML_FIELD_SEP = "#";
    /**
     * Joins the original lookup-field strings in getStrongLookupFieldsAsString and
     * getWeakLookupFieldsAsString.
     */
    public static final String ML_ENTRY_SEP = "##";
    public static final String ML_FIELD_CONJUNCTION_STRING = "&&";

    private static final boolean debug = false;

    /**
     * Shared counter appended to cache file names; being atomic, concurrent constructors each get
     * a distinct number.
     */
    private static AtomicInteger instancecount = new AtomicInteger(0);

    /**
     * Directory for every cache file, shared by all instances; only datasets created after a
     * change use the new value.
     */
    private static String tempdir = ".";

    private String name;
    private Integer datasetId; // dataset ID (may be null)
    private String structureId; // structure ID on which the dataset is built
    /**
     * In standard storage, rows minmemrow..maxmemrow are held in the rows map, and rows below
     * maxcacherow are already in the cache file.
     */
    private int rowcount;
    private int minmemrow;
    private int maxcacherow;
    private int maxmemrow;
    private String[] columns;
    private String[] columntypes;
    private File cachefile;
    /**
     * Counts of getRow calls and of block reloads in standard storage; clear resets both.
     */
    private int gets;
    private int miss;
    private boolean isVertical = false;
    private boolean iscustomstructuredata = false;
    /**
     * OBJNM values seen by fillRow on a vertical dataset; concat merges in the set of the appended
     * dataset.
     */
    private HashSet<String> detectedObjnmForVerticalDataset = null;
    /**
     * Column that getColumnTypesMap reports with type SEQUENCE.
     */
    private String sequenceColumn;

    /**
     * Block size: standard storage spills to file every 50000 rows and reloads whole blocks of
     * this size; it is also passed to the DiskList.
     */
    private static final int CACHE_SIZE = 50000;

    /**
     * Cache files still to delete; clear removes its own file, and cleanUsedCachesToCleanUp
     * deletes the rest.
     */
    private static HashSet<File> usedCachesToCleanUp = new HashSet<File>();

    /**
     * Keyed by "R" plus the row index, so row 7 is "R7".
     */
    private Map<String, Row> rows;
    private DiskList<String[]> binaryrows; //  declares  a disklist for string arrays.

    /**
     * Matches one cache line "index=content"; group 1 is the digits before the first '=', and
     * group 2 is the escaped Row text.
     */
    Pattern rowpat = Pattern.compile("(\\d*)=(.*)");

    /**
     * Keys are "C" plus the upper-cased column name, mapped to the position; the prefix keeps
     * column keys distinct from alias keys.
     */
    private Map<String, Integer> colidx;
    /**
     * Upper-cased alias mapped to the "C"-prefixed key of the column it stands for.
     */
    private Map<String, String> aliasMap;

    //Multiple pre-defined lookups
    private boolean ismlenabled = false;
    /**
     * Default strong and weak lookup-field lists; concat can replace them with another dataset's
     * lists by reference.
     */
    private ArrayList<LookupField> strongfields = null;
    private ArrayList<LookupField> weakfields = null;
    /**
     * Per-entity-type lookup sequences, filled by setLookupFieldsPerEntityType or merged in by
     * concat.
     */
    private Map<String, MultipleLookupSequence> mllookupsequencesperenttype = null;

    //Metrics check: rows whose metric is not supported are not added to the dataset
    private boolean checkMetricsToPopulate = false;
    /**
     * Position of the column whose metric name addRow checks; -1 turns the check off.
     */
    private int resmtrcheckcolidx = -1;
    /**
     * Accepted metric names (IN) mapped to their output names (OUT); checkIfMetricsIsSupported
     * adds matched OUT names as keys.
     */
    private Map<String, String> resmtrcheckcolsmap;
    /**
     * Metric names already rejected, so they are not searched for again.
     */
    private Map<String, String> resmtrtoskip;

    //Multiple lookups
    private long ml_id = 1;
    /**
     * Next number for an EID id.
     */
    private int ml_ds_strongl = -1;
    /**
     * Column positions where fillRow stored EID ids; getRow decodes only these two positions, and
     * -1 means none.
     */
    private int ml_ds_weakl = -1;
    /**
     * ml_key maps a lookup string to its id, and ml_id_key maps the id back; the two always grow
     * together.
     */
    private Map<String, String> ml_key = null;
    private Map<String, String> ml_id_key = null;
    private boolean useAdvancedStorage = true;
    
    //Strong and weak lookup field sequence
    public class MultipleLookupSequence {
        public ArrayList<LookupField> strongfields;
        public ArrayList<LookupField> weakfields;
        
        public MultipleLookupSequence(ArrayList<LookupField> sf, ArrayList<LookupField> wf) {
            this.strongfields = sf;
            this.weakfields = wf;
        }
    }
    /**
     * One stored row in standard storage; as text it is the values joined with '|', the form
     * written to the cache file after "index=". A '|' or '\' inside a value is written with a
     * '\' before it.
     */
    class Row {
        public String[] vals;

        public Row(String[] v) {
            vals = v;
        }

        public Row(String sv) {
            // Trailing empty fields are kept so the row keeps its column count.
            ArrayList<String> v = new ArrayList<String>();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < sv.length(); i++) {
                char c = sv.charAt(i);
                // A backslash makes the next character literal, so "a\|b|c" splits into "a|b" and
                // "c"; a backslash at the very end is kept as is.
                if (c == '\\' && i + 1 < sv.length()) {
                    b.append(sv.charAt(++i));
                } else if (c == '|') {
                    v.add(b.toString());
                    b.setLength(0);
                } else {
                    b.append(c);
                }
            }
            // The last field is added after the loop, so "" gives one empty field and "a|" gives
            // "a" and "".
            v.add(b.toString());
            vals = v.toArray(new String[0]);
        }

        @Override
        public String toString() {
            String[] esc = new String[vals.length];
            for (int i = 0; i < vals.length; i++) {
                // Backslashes are doubled before '|' is escaped, so the backslashes added for '|'
                // are not doubled again.
                esc[i] = vals[i] == null ? null : vals[i].replace("\\", "\\\\").replace("|", "\\|");
            }
            return SysUtils.join(esc, "|");
        }
    }

    /**
     * The lock is taken on the String currently held in tempdir.
     */
    public static void setTempDir(final String dir) {
        synchronized (tempdir) {
            tempdir = dir;
        }
    }

    public DataSet() throws IOException {
        this("UNKNOWN");
    }

    public DataSet(final String name) throws IOException {
        this(name, true);
    }

    /**
     * Setting the environment variable ETLUSESTDCACHES to "true", in any letter case, forces
     * standard storage whatever useBinaryCaches says. Advanced storage picks a cache file name and
     * opens the DiskList at once. Standard storage only creates the row map; its file name is
     * chosen on the first writeBlock or readBlock.
     */
    public DataSet(final String name, final boolean useBinaryCaches) throws IOException {
        this.name = name;
        this.rowcount = 0;

        this.columns = null;
        this.columntypes = null;
        this.aliasMap = new HashMap<String, String>();
        this.minmemrow = 0;
        this.maxmemrow = 0;
        this.maxcacherow = 0;
        this.gets = 0;
        this.miss = 0;
        this.sequenceColumn = null;
        if (DataSet.tempdir == null || DataSet.tempdir.length() == 0) {
            DataSet.setTempDir(".");
        }
        // A failure to create the directory is ignored here; it surfaces later, when the cache
        // file is opened.
        try {
            File tmpdirf = new File(DataSet.tempdir);
            if (!tmpdirf.exists()) {
                tmpdirf.mkdirs();
            }
        } catch (final Exception e) {
            // ignore error. Will be shown at further step - when cache file is created
        }
        this.colidx = new HashMap<String, Integer>();
        this.ml_key = new HashMap<String, String>();
        this.ml_id_key = new HashMap<String, String>();
        this.useAdvancedStorage = useBinaryCaches;

        if (Boolean.TRUE.toString().equalsIgnoreCase(System.getenv("ETLUSESTDCACHES"))) {
            this.useAdvancedStorage = false;
        }

        if (this.useAdvancedStorage) {
            this.createCache();
            this.binaryrows = new DiskList<String[]>(DataSet.CACHE_SIZE, this.cachefile);
        } else {
            this.rows = new HashMap<String, Row>();
        }
    }

    /**
     * The name combines the current time, a random UUID, the shared counter and the dataset name,
     * for example "./<time>-<uuid>-3-SYSDAT.dataset".
     */
    private File buildCacheFile() {
        String tmpdircloned = null;
        synchronized (tempdir) {
            tmpdircloned = DataSet.tempdir;
        }
        return new File(tmpdircloned + "/" + System.currentTimeMillis() + "-" + UUID.randomUUID() + "-" + (DataSet.instancecount.getAndIncrement()) + "-" + this.name + ".dataset");
    }

    /**
     * Only picks and registers a name; the file itself is created later, by the DiskList or by the
     * first writeBlock. If every retry hits an existing name, the last name is used anyway.
     */
    private void createCache() {
        File fname = this.buildCacheFile();
        int iterations = 0;
        while (fname.exists()) {
            fname = this.buildCacheFile();
            if (++iterations > 10) {
                // prevent possible infinite loop just for safety
                // exit loop and throw exception on cache creation
                break;
            }
        }
        this.cachefile = fname;
        synchronized (usedCachesToCleanUp) {
            DataSet.usedCachesToCleanUp.add(fname);
        }
    }

    /**
     * Deletes every registered file that exists and ignores failures; the set is emptied even when
     * a delete fails.
     */
    protected static synchronized void cleanUsedCachesToCleanUp() {
        synchronized (usedCachesToCleanUp) {
            for (File ftoclean : DataSet.usedCachesToCleanUp) {
                try {
                    if (ftoclean.exists()) {
                        ftoclean.delete();
                    }
                } catch (Exception e) {
                    // ignore the error in the case it is not possible to delete the file
                }
            }
            DataSet.usedCachesToCleanUp.clear();
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }   

    /**
     * Entries are added to colidx and never removed, so after a second call the names from the
     * first call stay mapped to their old positions. For example, ["Ts","sysnm"] gives "CTS"->0
     * and "CSYSNM"->1. colidx is null only after clear.
     */
    public void setColumns(final String[] cols) {
        this.columns = cols;
        if (this.colidx == null) {
            this.colidx = new HashMap<String, Integer>(this.columns.length);
        }
        for (int i = 0; i < cols.length; i++) {
            this.colidx.put("C" + cols[i].toUpperCase(), new Integer(i));
        }
    }

    public void setColumnTypes(final String[] cols) {
        this.columntypes = cols;
    }

    public void setVerticalFormat(final boolean isVert) {
        this.isVertical = isVert;
        if(isVert) {
            this.detectedObjnmForVerticalDataset = new HashSet<String>();
        }
    }   
    
    public HashSet<String> getDetectedObjnmForVerticalDataset() {
        return this.detectedObjnmForVerticalDataset;
    }

    public boolean isVertical() {
        return this.isVertical;
    }

    /**
     * Input maps column to alias and is stored reversed, as upper alias -> "C"+upper column;
     * earlier aliases are dropped.
     */
    public void setColumnAlias(final Map<String, String> map) {
        this.aliasMap = new HashMap<String, String>();
        for (final String key : map.keySet()) {
            this.aliasMap.put(map.get(key).toUpperCase(), "C" + key.toUpperCase());
        }
    }

    /**
     * Every alias in each set points to its key column; if one alias appears under two columns,
     * the one iterated last wins.
     */
    public void setColumnAliases(final Map<String, HashSet<String>> map) {
        this.aliasMap = new HashMap<String, String>();
        for (final String key : map.keySet()) {
            final HashSet<String> reslist = map.get(key);
            if (reslist != null && reslist.size() > 0) {
                for (final String resal : reslist) {
                    this.aliasMap.put(resal.toUpperCase(), "C" + key.toUpperCase());
                }
            }
        }
    }

    public String[] getColumns() {
        return this.columns;
    }

    public String[] getColumnTypes() {
        return this.columntypes;
    }

    /**
     * Returns null when types are missing or their count differs from the columns and no sequence
     * column is set. A sequence column overrides any type given for the same name.
     */
    public Map<String, String> getColumnTypesMap() {
        Map<String, String> clmap = null;
        if (this.columntypes != null && this.columns != null && this.columns.length == this.columntypes.length) {
            clmap = new HashMap<String, String>();
            for (int i = 0; i < this.columns.length; i++) {
                clmap.put(this.columns[i].toUpperCase(), this.columntypes[i].toUpperCase());
            }
        }
        
        if(StringTools.notEmpty(this.sequenceColumn)) {
            // the sequence column is reported with type SEQUENCE
            if(clmap == null) {
                clmap = new HashMap<String, String>();
            }
            clmap.put(this.sequenceColumn.toUpperCase(), "SEQUENCE");            
        }
        
        return clmap;
    }

    /**
     * A real column name wins over an alias. If the alias resolves to a key absent from colidx, or
     * the name is null or empty, the result is -1. For example, alias "HOST" -> "CSYSNM" with
     * "CSYSNM"->1 returns 1.
     */
    public int findColumn(String colnm) {
        if (StringTools.notEmpty(colnm)) {
            colnm = colnm.toUpperCase();
            String internalName = null;
            final Integer idx = this.colidx.get("C" + colnm);
            if (idx != null && idx >= 0) {
                internalName = "C" + colnm;
            } else {
                internalName = this.aliasMap.get(colnm);
            }

            final Integer res = this.colidx.get(internalName);
            if (res == null) {
                return -1;
            } else {
                return res;
            }
        } else {
            return -1;
        }
    }

    public long getColNum() {
        return this.columns.length;
    }

    public String[] newRow() {
        return new String[this.columns.length];
    }

    public Integer getDatasetId() {
        return this.datasetId;
    }

    public void setDatasetId(final Integer datasetId) {
        this.datasetId = datasetId;
    }

    public String getStructureId() {
        return this.structureId;
    }

    public void setStructureId(final String structureId) {
        this.structureId = structureId;
    }

    /**
     * Mutates and returns the same row array. A name that resolves to no column is silently
     * skipped, unless one of the special rules below applies.
     */
    public String[] fillRow(String colname, String val, final String[] row) {
        colname = colname.toUpperCase();
        int idx = this.findColumn(colname);

        // Lookup-field strings are replaced by EID ids: the first distinct "HOSTNAME##UUID"
        // becomes "EID#1", and the same string later reuses it. The column position is recorded so
        // getRow can decode it. Null or empty values pass through unchanged.
        if (DataSet.STRONGLOOKUPFILEDS_COL_NAME.equals(colname) || DataSet.WEAKLOOKUPFILEDS_COL_NAME.equals(colname)) {
            //Make sure lk fields are put as eid of desc string and not managed as multiple ds fields
            if (val != null && val.length() > 0) {
                if (this.ml_key.containsKey(val)) {
                    // A known string only records the position if none was recorded yet, so an
                    // earlier position is kept.
                    if (this.ml_ds_strongl == -1 && DataSet.STRONGLOOKUPFILEDS_COL_NAME.equals(colname)) {
                        this.ml_ds_strongl = idx;
                    }
                    if (this.ml_ds_weakl == -1 && DataSet.WEAKLOOKUPFILEDS_COL_NAME.equals(colname)) {
                        this.ml_ds_weakl = idx;
                    }
                    val = this.ml_key.get(val);
                } else {
                    final String id = DataSet.EID_IDENTIFIER + this.ml_id;
                    this.ml_key.put(val, id);
                    this.ml_id_key.put(id, val);
                    this.ml_id++;
                    if (DataSet.STRONGLOOKUPFILEDS_COL_NAME.equals(colname)) {
                        this.ml_ds_strongl = idx;
                    } else if (DataSet.WEAKLOOKUPFILEDS_COL_NAME.equals(colname)) {
                        this.ml_ds_weakl = idx;
                    }
                    
                    val = id;
                }
            }
        } else if (idx == -1 && DataSet.INTVL_COL_NAME.equals(colname)) {
            // When INTVL is not a column, the value is taken as milliseconds and stored in
            // DURATION as whole seconds. For example, "300000" becomes "300" and "1500" becomes
            // "1". A non-numeric value throws NumberFormatException.
            if (!StringTools.isEmpty(val)) {
                Long d = new Long(val);
                d = d / 1000;
                val = d.toString();
            }
            idx = this.findColumn(DataSet.DURATION_COL_NAME);
        }

        // On a non-vertical dataset, undefined OBJNAME, OBJNM or VALUE columns are refused with a
        // warning, and the row is returned untouched.
        if (idx == -1 && !this.isVertical) {
            if(DataSet.OBJNAME_COL_NAME.equals(colname) || DataSet.OBJNM_COL_NAME.equals(colname) || DataSet.VALUE_COL_NAME.equals(colname)) {
                Log.warning("[fillRow]: attempting to populate column "+colname+" on a non vertical dataset." , Log.INFO_LOG_LEVEL, ETLErrorCode.ETL_WARN_WRONG_DS_POPULATION);
                return row;
            }            
        }
        if (StringTools.notEmpty(val)) {
            // A newline becomes the two characters "^n" and carriage returns are dropped, so a
            // value stays on one cache line; "\r\n" ends up as "^n".
            if (val.contains("\n")) {
                val = val.replaceAll("\n", "^n");
            }
            if (val.contains("\r")) {
                val = val.replaceAll("\r", "");
            }
            
            if(this.isVertical && DataSet.OBJNM_COL_NAME.equals(colname)) {
                if(this.detectedObjnmForVerticalDataset == null) {
                    this.detectedObjnmForVerticalDataset = new HashSet<String>();
                }
                this.detectedObjnmForVerticalDataset.add(val);
            }
        }

        if (idx != -1) {
            row[idx] = val;
        }
        return row;
    }

    /**
     * Copies only the columns present in both datasets, matched by name. Going through fillRow
     * means lookup strings (already decoded by data.getRow) get this dataset's own EID ids, and
     * the INTVL rule applies. Columns missing in data stay null.
     */
    public void fillAll(final DataSet data) throws IOException {
        final Map<String, Integer> columnsmap = new HashMap<String, Integer>();

        for (int r = 0; r < this.columns.length; r++) {
            final int idx = data.findColumn(this.columns[r]);
            if (idx > -1) {
                columnsmap.put(this.columns[r], idx);
            }
        }

        int i = 0;
        for (i = 0; i < data.size(); i++) {
            final String[] row = data.getRow(i);
            final String[] rowtoadd = this.newRow();
            for (final String colname : columnsmap.keySet()) {
                final String val = row[columnsmap.get(colname)]; 
                this.fillRow(colname, val, rowtoadd);
            }
            this.addRow(rowtoadd);
        }
    }

    public void addRow(final String[] r) throws IOException {
        // Null rows are dropped with a log entry, and rows whose metric fails the check are
        // dropped silently; neither changes rowcount.
        if (r == null) {
            Log.warning("DataSet - dropping null row. Don't add it to dataset.", Log.VERBOSE_LOG_LEVEL);
            return;
        }
        if (this.checkMetricsToPopulate && this.resmtrcheckcolidx > -1 && !this.checkIfMetricsIsSupported(r[this.resmtrcheckcolidx])) {
            return;
        }
        if (this.useAdvancedStorage) {
            this.binaryrows.add(r);
            this.rowcount++;
        } else {
            // In standard storage the caller's array is changed in place, with null and empty
            // values replaced by "?".
            for (int i = 0; i < r.length; i++) {
                final String val = r[i];
                if (val == null || val.length() == 0) {
                    r[i] = DataSet.UNDEF_VALUE;
                }
            }
            // If getRow moved the memory window to an earlier block, it is dropped and the block
            // holding the new index is reloaded. This way the new row joins its own block and
            // writeBlock later finds the rows before it. For example, with 70000 rows the window
            // becomes 50000..69999.
            if (this.maxmemrow != this.rowcount) {
                this.emptyBlock();
                this.readBlock(this.rowcount);
            }
            final Row row = new Row(r);
            this.rows.put("R" + this.rowcount, row);
            this.rowcount++;
            this.maxmemrow = this.rowcount;

            // When rowcount reaches a multiple of CACHE_SIZE, the full block is written; for
            // example, at 50000 rows, rows 0..49999 go to disk and memory is emptied.
            if (this.rowcount % CACHE_SIZE == 0) {
                this.writeBlock();
            }
        }
    }

    /**
     * Appends only rows at or above maxcacherow, because the rows below are already in the file
     * and are just dropped from memory. Afterwards the window is empty at rowcount, and every row
     * so far is on disk. The file is opened in append mode and created if absent.
     */
    private void writeBlock() throws IOException {
        long i = minmemrow;
        int written = 0;
        if (this.cachefile == null) {
            this.createCache();
        }
        final FileWriter cacheout = new FileWriter(this.cachefile, true);
        for (; i < this.maxmemrow; i++) {
            if (i >= this.maxcacherow) {
                final Row r = this.rows.get("R" + i);
                cacheout.write(i + "=" + r + "\n");
                written++;
            }
            this.rows.remove("R" + i);
        }
        this.maxcacherow = this.rowcount;
        this.minmemrow = this.rowcount;
        this.maxmemrow = this.rowcount;

        if (written > 0) {
            cacheout.flush();
        }
        cacheout.close();
    }

    private void emptyBlock() {
        // Removes rows minmemrow..maxmemrow, both ends included.
        for (int i = this.minmemrow; i <= this.maxmemrow; i++) {
            this.rows.remove("R" + i);
        }
    }

    /**
     * Assumes the file holds one line per row, in row order, as writeBlock writes it. The block
     * start is rounded down; for example, ind 123456 gives bkbeg 100000, and rows 100000..149999
     * are loaded. If the file is shorter, minmemrow is the number of lines that exist, and
     * maxmemrow is the last row read.
     */
    private void readBlock(final int ind) throws IOException {
        final int bkbeg = (int) Math.floor(ind / CACHE_SIZE) * CACHE_SIZE;
        if (this.cachefile == null) {
            this.createCache();
        }
        final LineNumberReader cachein = new LineNumberReader(new FileReader(this.cachefile));

        int i = 0;
        for (i = 0; i < bkbeg; i++) {
            final String line = cachein.readLine();
            if (line == null) {
                break;
            }
        }
        this.minmemrow = i;

        for (; i < bkbeg + CACHE_SIZE; i++) {
            final String line = cachein.readLine();
            if (line == null) {
                break;
            }
            final Matcher m = this.rowpat.matcher(line);
            // Lines that do not match "index=content" are skipped; each row keeps the index
            // written in its line, not the line position.
            if (m.matches()) {
                final int lineind = Integer.parseInt(m.group(1));
                final String linecont = m.group(2);
                this.rows.put("R" + lineind, new Row(linecont));
            }
        }
        this.maxmemrow = i - 1;
        cachein.close();
    }

    /**
     * Runs clear when the object is collected, which deletes the cache file and unregisters it.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            this.clear();
        } finally {
            super.finalize();
        }
    }

    /**
     * Any exception, from reading or from an out-of-range colind, is logged and makes the result
     * null instead of a partial list.
     */
    public ArrayList<String> getColumnAsArray(final int colind) {
        ArrayList<String> vals = new ArrayList<String>();
        int k = 0;
        String[] row = null;

        try {
        	while (k < this.size()) {
        		row = this.getRow(k);
        		vals.add(row[colind]);
        		k++;
        	}
        }
        catch (Exception e) {
      		Log.err("Error getting column "+colind+" from dataset "+this.getName());
      		vals = null;
        }

        return vals;
    }

    /**
     * Returns null when the row index is at or past size.
     */
    public String get(final int row, final int col) throws IOException {
        final String[] r = this.getRow(row);
        if (r == null) {
            return null;
        }
        return r[col];
    }

    public String getByColName(final String colname, final String[] row) {
        String res = null;
        
        String upperColname = colname.toUpperCase();       
        
        int idx = this.findColumn(upperColname);
        if (idx != -1 && idx > -1 && idx <= this.columns.length) {
            res = row[idx];
        }

        //Hack for changes in intervals 
        if (idx == -1 && DataSet.INTVL_COL_NAME.equals(upperColname)) {
            idx = this.findColumn(DataSet.DURATION_COL_NAME);
            res = idx == -1 ? null : row[idx];
            if (res != null && res.length() != 0) {
                Long millis = new Long(res);
                millis = millis * 1000;
                res = millis.toString();
            }
        }
        
        return res;
    }
    
    public String[] getRow(final int i) throws IOException {
        
        // After clear, rowcount is -1, so every non-negative index returns null.
        if(i>=this.rowcount)
        {
            return null;
        }

        String[] row = null;
        if (this.useAdvancedStorage) {
            row = this.binaryrows.get(i);
        } else {
            // On a miss, rows not yet on disk are written first so the file holds every row;
            // otherwise the window is just dropped. For example, with 120000 rows and window
            // 100000..119999, reading row 10 appends rows 100000..119999 and then loads rows
            // 0..49999.
            if (i > this.maxmemrow || i < this.minmemrow) {
                this.miss++;
                if (this.maxcacherow < this.rowcount) {
                    this.writeBlock();
                } else {
                    this.emptyBlock();
                }
                this.readBlock(i);
            }
            this.gets++;
            final Row r = this.rows.get("R" + i);
            if (r == null) {
                return null;
            }

            // The conversion works on a copy: the stored Row keeps "?", which writeBlock must
            // write so that the value reads back as null.
            row = r.vals.clone();
            for (int k = 0; k < row.length; k++) {
                if (DataSet.UNDEF_VALUE.equals(row[k])) {
                    row[k] = null;
                }
            }
        }

        if (row == null) {
            return null;
        }

        // Only the two recorded lookup columns are decoded, and only values that are known EID
        // ids; for example, "EID#1" goes back to "HOSTNAME##UUID".
        if (this.ml_ds_strongl != -1 && this.ml_id_key.containsKey(row[this.ml_ds_strongl])) {
            row[this.ml_ds_strongl] = this.ml_id_key.get(row[this.ml_ds_strongl]);
        }
        if (this.ml_ds_weakl != -1 && this.ml_id_key.containsKey(row[this.ml_ds_weakl])) {
            row[this.ml_ds_weakl] = this.ml_id_key.get(row[this.ml_ds_weakl]);
        }

        return row;
    }

    /**
     * Returns -1 after clear.
     */
    public int size() {
        return this.rowcount;
    }

    /**
     * Appends toc's rows with their values in toc's column positions. Only DS_SYSNM, DS_WKLDNM and
     * the two lookup-field columns are also written into this dataset's positions for those names,
     * so both datasets need the same layout for the other columns. Lookup strings come back
     * decoded from toc and get this dataset's own EID ids.
     */
    public void concat(final DataSet toc) throws IOException {
        int i = 0;
        final int idxs = toc.findColumn(DataSet.DSSYSNM_COL_NAME); //"DS_SYSNM");
        final int idxw = toc.findColumn(DataSet.DSWKLDNM_COL_NAME); //"DS_WKLDNM");
        final int idxsl = toc.findColumn(DataSet.STRONGLOOKUPFILEDS_COL_NAME); //"STRONGLOOKUPFIELDS");
        final int idxwl = toc.findColumn(DataSet.WEAKLOOKUPFILEDS_COL_NAME); // "WEAKLOOKUPFIELDS");
        String[] row = null;
        for (i = 0; i < toc.size(); i++) {
            row = toc.getRow(i).clone(); // a copy: fillRow must not rewrite toc's stored row
            if (idxs != -1) {
                row = this.fillRow(DataSet.DSSYSNM_COL_NAME, row[idxs], row);
            }
            if (idxw != -1) {
                row = this.fillRow(DataSet.DSWKLDNM_COL_NAME, row[idxw], row);
            }
            if (idxsl != -1) {
                row = this.fillRow(DataSet.STRONGLOOKUPFILEDS_COL_NAME, row[idxsl], row);
            }
            if (idxwl != -1) {
                row = this.fillRow(DataSet.WEAKLOOKUPFILEDS_COL_NAME, row[idxwl], row);
            }
            this.addRow(row);
        }
        //Make sure $OBJREL has no lookup fields
        if (toc.multipleLookupEnabled() && !toc.getName().contains(DataSet.OBJREL_DATASET_NAME) && !toc.getName().contains("EVDAT") && !toc.getName().contains("EVDAT") && !toc.getName().contains("SYSDAT") && !toc.getName().contains("WKLDAT") && !toc.getName().contains("APPDAT") && !toc.getName().contains("TAGDAT")) {
            if (toc.getStrongLookupFields() != null) {
                this.strongfields = toc.getStrongLookupFields();
                this.weakfields = toc.getWeakLookupFields();
            }
            if (toc.getMultipleLookupSequencesPerEntityType() != null) {
                final Map<String, MultipleLookupSequence> mp = toc.getMultipleLookupSequencesPerEntityType();
                if (this.mllookupsequencesperenttype == null) {
                    this.mllookupsequencesperenttype = new HashMap<String, MultipleLookupSequence>();
                }
                for (final String type : mp.keySet()) {
                    final MultipleLookupSequence sqn = toc.getMultipleLookupSequencesPerEntityType(type);
                    if (sqn != null) {
                        this.mllookupsequencesperenttype.put(type, sqn);
                    }
                }
            }
        }
        
        if (toc.getDetectedObjnmForVerticalDataset() != null && toc.getDetectedObjnmForVerticalDataset().size() > 0) {
            if(this.detectedObjnmForVerticalDataset == null) {
                this.detectedObjnmForVerticalDataset = new HashSet<String>();
            }
            
            this.detectedObjnmForVerticalDataset.addAll(toc.getDetectedObjnmForVerticalDataset());
        }
    }

    public void checkMetricsToPopulate() {
        this.checkMetricsToPopulate = true;
    }

    public void disableCheckMetricsToPopulate() {
        this.checkMetricsToPopulate = false;
        Log.put("Disabled check on populated metrics.", Log.VERBOSE_LOG_LEVEL);
    }

    public boolean haveToCheckMetrics() {
        return this.checkMetricsToPopulate;
    }

    //MTR: populate map using IN->OUT column and then populate
    protected void fillMetricsToPopulate(final int checkcolidx, final Map<String, String> colmap) {
        this.resmtrcheckcolidx = checkcolidx;
        this.resmtrcheckcolsmap = colmap;
    }

    /**
     * Returns true when the check is off, no map is set or the name is null. Otherwise the
     * upper-cased name is accepted if it is a map key, or if it equals a non-empty value ignoring
     * case. In that case the value is added as a key so the next lookup hits directly; this writes
     * into the map given to fillMetricsToPopulate. Example: with {"CPU_UTIL"->"CPU"}, "cpu"
     * matches the value and adds "CPU"->"1". Rejected names go into resmtrtoskip.
     */
    private boolean checkIfMetricsIsSupported(String mtr) {
        if (this.checkMetricsToPopulate && this.resmtrcheckcolsmap != null && mtr != null) {
            mtr = mtr.toUpperCase();
            if(this.resmtrtoskip != null && this.resmtrtoskip.containsKey(mtr)) {
                return false;
            }
            
            //...match on IN
            if (this.resmtrcheckcolsmap.containsKey(mtr)) {
                return true;
            } else {
                //...is on OUT?
                for (final String v : this.resmtrcheckcolsmap.values()) {
                    if (!StringTools.isEmpty(v) && mtr.equalsIgnoreCase(v)) {
                        this.resmtrcheckcolsmap.put(v.toUpperCase(), "1"); //..flag as given
                        return true;
                    }
                }
            }
            if(this.resmtrtoskip == null) {
                this.resmtrtoskip = new HashMap<String, String>();
            }
            this.resmtrtoskip.put(mtr, "1"); //..to not repeat second time the check

            return false;
        }
        return true;
    }

    /**
     * Enables multiple lookup and replaces both default lists with new LookupField objects built
     * from the given strings.
     */
    public void setLookupFields(final Collection<String> strongFields, final Collection<String> weakFields) {
        this.enableMultipleLookup();
        this.strongfields = new ArrayList<LookupField>();
        for (final String field : strongFields) {
            this.strongfields.add(new LookupField(field));
        }
        this.weakfields = new ArrayList<LookupField>();
        for (final String field : weakFields) {
            this.weakfields.add(new LookupField(field));
        }
    }
    
    /**
     * Multiple lookup is enabled even when entityType is empty and nothing is stored; an existing
     * entry for the type is replaced.
     */
    public void setLookupFieldsPerEntityType(final String entityType, final Collection<String> strongFields, final Collection<String> weakFields) {
        this.enableMultipleLookup();
        if(StringTools.isEmpty(entityType)) {
            return;
        }
        if (this.mllookupsequencesperenttype == null) {
            this.mllookupsequencesperenttype = new HashMap<String, MultipleLookupSequence>();
        }
        final ArrayList<LookupField> stf = new ArrayList<LookupField>();
        for (final String field : strongFields) {
            stf.add(new LookupField(field));
        }
        final ArrayList<LookupField> wkf = new ArrayList<LookupField>();
        for (final String field : weakFields) {
            wkf.add(new LookupField(field));
        }
        this.mllookupsequencesperenttype.put(entityType, new MultipleLookupSequence(stf, wkf));
    }

    public void enableMultipleLookup() {
        this.ismlenabled = true;
    }

    /**
     * True when the flag is set or any lookup configuration exists, for example lists copied in by
     * concat.
     */
    public boolean multipleLookupEnabled() {
        if (this.ismlenabled) {
            return true;
        } else if (this.strongfields == null && this.mllookupsequencesperenttype == null) {
            return false;
        }
        return true;
    }

    public ArrayList<LookupField> getStrongLookupFields() {
        return this.strongfields;
    }

    /**
     * Wraps the current lists; either may be null.
     */
    public MultipleLookupSequence getMultipleLookupSequences() {
        return new MultipleLookupSequence(this.strongfields, this.weakfields);
    }
    
    /**
     * Returns null unless the flag was set by enableMultipleLookup or a set method, even when
     * concat has filled the map.
     */
    public Map<String, MultipleLookupSequence> getMultipleLookupSequencesPerEntityType() {
        if (this.ismlenabled && this.mllookupsequencesperenttype != null) {
            return this.mllookupsequencesperenttype;
        }
        return null;
    }

    public MultipleLookupSequence getMultipleLookupSequencesPerEntityType(final String entityType) {
        if (this.ismlenabled && this.mllookupsequencesperenttype != null && !StringTools.isEmpty(entityType)) {
            return this.mllookupsequencesperenttype.get(entityType);
        }
        return null;
    }
    
    public ArrayList<LookupField> getStrongMultipleLookupSequencesPerEntityType(final String entityType) {
        if (this.ismlenabled && this.mllookupsequencesperenttype != null  && !StringTools.isEmpty(entityType)) {
            final MultipleLookupSequence sqn = this.mllookupsequencesperenttype.get(entityType);
            if (sqn == null) {
                return null;
            } else {
                return sqn.strongfields;
            }
        }
        return null;
    }

    public ArrayList<LookupField> getWeakMultipleLookupSequencesPerEntityType(final String entityType) {
        if (this.ismlenabled && this.mllookupsequencesperenttype != null  && !StringTools.isEmpty(entityType)) {
            final MultipleLookupSequence sqn = this.mllookupsequencesperenttype.get(entityType);
            if (sqn == null) {
                return null;
            } else {
                return sqn.weakfields;
            }
        }
        return null;
    }
    
    /**
     * Returns null when no list is set and "" for an empty list; otherwise the originals are
     * joined with "##", for example "HOSTNAME##UUID".
     */
    public String getStrongLookupFieldsAsString() {
        if (this.strongfields == null) {
            return null;
        }

        StringBuilder s = null;
        for (final LookupField f : this.strongfields) {
            if (s == null) {
                s = new StringBuilder();
                s.append(f.originalLookupField);
            } else {
                s.append(DataSet.ML_ENTRY_SEP).append(f.originalLookupField);
            }
        }

        if (s == null) {
            return "";
        }
        return s.toString();
    }

    public ArrayList<LookupField> getWeakLookupFields() {
        return this.weakfields;
    }

    /**
     * Same null, empty and joining rules as getStrongLookupFieldsAsString, applied to the weak
     * list.
     */
    public String getWeakLookupFieldsAsString() {
        if (this.weakfields == null) {
            return null;
        }

        StringBuilder s = null;
        for (final LookupField f : this.weakfields) {
            if (s == null) {
                s = new StringBuilder();
                s.append(f.originalLookupField);
            } else {
                s.append(DataSet.ML_ENTRY_SEP).append(f.originalLookupField);
            }
        }
        if (s == null) {
            return "";
        }
        return s.toString();
    }

    /**
     * These static methods only delegate to LookupHelper.
     */
    public static String encodeMultipleLookupField(final Map<String, String> map) {
    	return LookupHelper.encodeMultipleLookupField(map);
    }
    
    public static Map<String, String> decodeMultipleLookupField(final String encodedData) {
    	return LookupHelper.decodeMultipleLookupField(encodedData);
    }

    public static String encodeLookupFields(final Collection<String> fields) {
    	return LookupHelper.encodeLookupFields(fields);
    }
    
    /**
     * Leaves the dataset unusable: columns, colidx and the row stores become null, and rowcount
     * becomes -1. The DiskList is closed before its file is deleted and unregistered, and failures
     * are ignored. The per-entity sequences, vertical flag and detected OBJNM set keep their
     * values.
     */
    public void clear() {
        this.name = null;
        this.datasetId = null;
        this.structureId = null;
        this.rowcount = -1;
        this.minmemrow = 0;
        this.maxcacherow = 0;
        this.maxmemrow = 0;
        this.columns = null;
        this.columntypes = null;
        try {
            if (this.binaryrows != null) {
                this.binaryrows.close();
            }
        } catch (final Exception e) {
            // ignore
        }
        this.binaryrows = null;
        try {
            final File f = this.cachefile;
            if (f != null) {
                if (f.exists()) {
                    f.delete();
                }
                synchronized (DataSet.usedCachesToCleanUp) {
                    if (DataSet.usedCachesToCleanUp.contains(this.cachefile)) {
                        DataSet.usedCachesToCleanUp.remove(this.cachefile);
                    }
                }
            }
        } catch (final Exception e) {
            // ignore the error in the case it is not possible to delete the file
        }
        this.gets = 0;
        this.miss = 0;
        this.rows = null;

        this.colidx = null;
        this.aliasMap = null;

        this.strongfields = null;
        this.weakfields = null;
        this.ismlenabled = false;

        this.checkMetricsToPopulate = false;
        this.resmtrcheckcolidx = -1;
        this.resmtrcheckcolsmap = null;
        this.resmtrtoskip = null;

        this.ml_id = 1;
        this.ml_ds_strongl = -1;
        this.ml_ds_weakl = -1;
        this.ml_key = null;
        this.ml_id_key = null;

    }
    
    /**
     * Collects each field's original text and hands the list to the Collection<String> overload.
     */
    public static String encodeLookupFields(final ArrayList<LookupField> lfs) {
        final List<String> list = new ArrayList<String>();
        for(final LookupField lookupField : lfs) {
            list.add(lookupField.originalLookupField);
        }
        return DataSet.encodeLookupFields(list);
    }      

    /**
     * Only stored and returned by isCustomStructureData.
     */
    public void setCustomStructureDataMode (final boolean mode) {
        this.iscustomstructuredata = mode;
    }

    public boolean isCustomStructureData() {
         return this.iscustomstructuredata;
    }

    public String getSequenceColumn() {
        return this.sequenceColumn;
    }
    
    public void setSequenceColumn(final String sequenceColumn) {
        this.sequenceColumn = sequenceColumn;
    } 

}
