package com.lorvitec.cpit.etl.metric.profile;

import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.etl.LoggingHelper;
import com.lorvitec.cpit.util.CollectionTools;
import com.lorvitec.cpit.util.text.StringTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class to filter out data on metricXsubobject.
 * It supports config rules in both configuration properties and database.
 * Props config will be applied first and if none found then it will load config from a metric profile database.
 */
public class MetricSubresourceFilter{
    /**
     * Rule keys are numbered from 1, e.g. metric.subresourcefilter.1.metric together with
     * metric.subresourcefilter.1.subresources.
     */
    private static final String WILDCARD_ALL = "*";
    private static final String SEPARATOR = ",";
    private static final String MTR_FILTER_METRIC = "metric.subresourcefilter.%s.metric";
    private static final String MTR_FILTER_SUBRES = "metric.subresourcefilter.%s.subresources";

    /**
     * Map with metrics as key and a list of subresource as value,
     * so it can filter multiple subresource based on required metric.
     */
    private Map<String, List<String>> filteringMap;

    /**
     * Tells for each metric rule whether it is a prefix match,
     * e.g., {"metric1":true} where metric1 ended with '*'
     */
    private Map<String, Boolean> filteringMapStartsWith;

    /**
     * Cache map based on LRU policy to avoid to lookup for already resolved tuples.
     * Key is metric|subres and value is true if allowed, false if filtered
     */
    private Map<String, Boolean> cachedResolvedTuples;

    /**
     * Hold internal counter how many subresource was filtered
     */
    private int sumOfFilteredSubresources = 0;
    
    private LoggingHelper logger;
    private String datasetName;

    public MetricSubresourceFilter(DBConf cf, LoggingHelper log, String dsname) {
        this.logger = log;
        this.datasetName = dsname;
        init(cf);
    }

    /**
     * Initialize subresource filter.
     * Load properties based on a naming convention and, if none found,
     * the properties of the metric profile set by "metric.profile.id"
     *
     * @param cf configuration to get properties (e.g., connection to database)
     */
    private void init(DBConf cf) {
        filteringMap = new LinkedHashMap<>();
        filteringMapStartsWith = new HashMap<>();
        // Holds up to 1000 resolved metric|subobject pairs. Answers are reused from here, so rules
        // must not change after init.
        cachedResolvedTuples = CollectionTools.lruCache(1000);
        logger.put("[MetricSubresourceFilter] Initializing...", Log.DEBUG_LOG_LEVEL);
        boolean hasMetrics = true;
        int i = 0;
        // Rules are read as 1, 2, 3, ... and the scan stops at the first number with no metric, so
        // a gap hides every later rule. A rule with a metric but no subresources is skipped
        // without ending the scan.
        while(hasMetrics) {
            i++;
            String metric = getPropertyFromConf(cf, String.format(MTR_FILTER_METRIC, String.valueOf(i)));
            if (StringTools.isEmpty(metric)) break;
            String subres = getPropertyFromConf(cf, String.format(MTR_FILTER_SUBRES, String.valueOf(i)));
            if(StringTools.notEmpty(subres)) {
                subres = subres.trim();
                loadProperty(metric,subres);
            }
        }

        // The database profile is consulted only when the properties produced no rule at all.
        if(filteringMap.size() == 0) {
            String metricprofileid = cf.getProperty("metric.profile.id");
            if (StringTools.notEmpty(metricprofileid)) {
                logger.put("[MetricSubresourceFilter] Loading profile "+metricprofileid + "...",Log.VERBOSE_LOG_LEVEL);
                try {
                    DBInterface dbif = cf.getDBInterface();
                    dbif.prepare("select name,value from metric_profile_props where metricprofileid=?");
                    // A non-numeric profile id throws here and ends up in the catch below, leaving
                    // no rules.
                    dbif.setLongParam(1, Long.parseLong(metricprofileid));
                    DataSet retr = dbif.executeQuery();

                    //---Pre-analyze all properties to find those split into .ptok.N parts
                    HashMap<String,String> lprops = new HashMap<> (retr.size());
                    HashSet<String> lpropstokenized=new HashSet<>();
                    for(int idx=0; idx < retr.size(); idx++){
                        String[] row = retr.getRow(idx);
                        row[0] = row[0].trim();
                        row[1] = row[1].trim();
                        lprops.put(row[0],row[1]);
                        // A name such as "x.ptok.0" marks "x" as a property stored in several
                        // .ptok.N parts.
                        if(row[0].endsWith(".ptok.0")){
                            String pk = row[0].replace(".ptok.0", "");
                            lpropstokenized.add(pk);
                        }
                    }
                    //recreate tokenized props
                    if(lpropstokenized.size() > 0){
                        // Rebuilds the properties keyed by base name. Split properties are joined
                        // through the configuration, and the others are copied under their own
                        // name.
                        HashMap<String,String> rebuiltProps = new HashMap<String,String>();
                        for(String propt : lpropstokenized)
                            rebuiltProps.put(propt, cf.getTokenizedProperty(lprops, propt));
                        for(String k : lprops.keySet()){
                            String p = k.split(".ptok.")[0];
                            if(!lpropstokenized.contains(p))
                                rebuiltProps.put(p, lprops.get(p));
                        }
                        lprops=rebuiltProps;
                    }

                    hasMetrics = true;
                    i=0;
                    // Uses the same numbering and stop rule as the configuration scan, but reads
                    // the profile properties.
                    while (hasMetrics) {
                        i++;
                        String metric = lprops.get(String.format(MTR_FILTER_METRIC, String.valueOf(i)));
                        if (StringTools.isEmpty(metric)) break;
                        String subres = lprops.get(String.format(MTR_FILTER_SUBRES, String.valueOf(i)));
                        if(StringTools.notEmpty(subres))
                            loadProperty(metric, subres);
                    }
                } catch (Exception e) {
                    // Any failure is only logged. Rules registered before the failure stay active.
                    logger.err("[MetricSubresourceFilter] error loading subresource filter: " + StringTools.getStacktrace(e));
                }
            } else {
                logger.put("[MetricSubresourceFilter] no rule to load. No metric profile configured for given ETL.",Log.VERBOSE_LOG_LEVEL);
            }
            if (filteringMap.size() > 0) {
                logger.put("[MetricSubresourceFilter] applying " + filteringMap.size() + " filtering rules on dataset "+datasetName);
            }
        } else {
            logger.put("[MetricSubresourceFilter] applying "+filteringMap.size()+" filtering rules loaded from props on dataset "+datasetName);
        }
    }

    /**
     * Gets a property from the configuration properties, falling back to the plain properties
     *
     * @param cf configuration to get properties from
     * @param pname property name to get
     * @return property or null if not set
     */
    private String getPropertyFromConf(DBConf cf, String pname) {
        String v = cf.getConfigurationProperty(pname);
        if (StringTools.isEmpty(v))
            v = cf.getProperty(pname);
        return v;
    }

    /**
     * Given a configured (metric based) property this will register it.
     * The property must be split on comma to allow both multiple metrics & subres,
     * both will individually registered in the filteringMap
     *
     * @param metric name, optionally ending with '*' for a prefix match ('*' alone is ignored)
     * @param subres subresources that will be filter when filteringMap.contains(metric)
     */
    private void loadProperty(String metric, String subres){
        List<String> subresources = StringTools.safeSplit(subres, SEPARATOR);
        if(subresources == null || subresources.size() == 0) return; // nothing to register

        // A bare "*" subresource is dropped. Entries are upper-cased so they can be compared with
        // the upper-cased subobject.
        subresources = subresources.stream().filter(s -> !WILDCARD_ALL.equals(s)).collect(Collectors.toList());
        subresources.replaceAll(x -> x.trim().toUpperCase());

        String[] metriclist = metric.split(SEPARATOR);
        for (String mtr : metriclist) {
            mtr = mtr.trim();
            if (StringTools.isEmpty(mtr) || WILDCARD_ALL.equals(mtr)) continue; //not supported as metric
            if (mtr.endsWith(WILDCARD_ALL)) {
                // Removes every '*' from the name, e.g. "BYCPU*" becomes the prefix "BYCPU".
                mtr = mtr.replace("*".intern(), "".intern());
                filteringMapStartsWith.put(mtr, Boolean.TRUE);
            } else {
                filteringMapStartsWith.put(mtr, Boolean.FALSE);
            }
            // A metric named again in a later rule replaces the earlier subresource list. All
            // metrics of one rule share the same list.
            filteringMap.put(mtr, subresources);
        }
    }

    /**
     * Checks if subresource filter has been enabled
     *
     * @return true if subresource can be used
     */
    public boolean isFilteringEnabled(){
        return filteringMap.size() > 0;
    }

    /**
     * Given a metricname and a subresources this will check if it is
     * allowed and if thus return true.
     * External caller use this method to check if a given metric X subresources can
     * be stored. Only metrics starting with "BY" are checked.
     *
     * This method will cache to avoid re-looking over all filtering metricXsubresources
     *
     * @param metricName
     * @param subobject
     * @return true if metric and subobject are allowed to be imported, false if filtered
     */
    public boolean isMetricAllowed(String metricName, String subobject){
        // Metrics not starting with "BY", and empty names or subobjects, are always allowed.
        if(filteringMap.size() == 0 || StringTools.isEmpty(metricName) || StringTools.isEmpty(subobject) || !metricName.startsWith("BY")) return true; //nothing to filter
        String keycache = metricName+"|"+subobject;
        Boolean found = cachedResolvedTuples.get(keycache);
        if(found != null) return found;

        // Rules are tried in insertion order. The first matching subresource rejects the pair.
        for(String match : filteringMap.keySet()) {
            if (verifyIfMetricsMatch(match, metricName)) {
                for (String sub : filteringMap.get(match)) {
                    // Patterns are "ABC*" (prefix), "*ABC*" (contains), "*ABC" (suffix) or exact.
                    // For example, "*DISK*" rejects subobject "c_disk_1".
                    String filteredS = sub.replaceAll("\\*", "");
                    boolean toSkip = false;
                    if (sub.endsWith(WILDCARD_ALL) && subobject.toUpperCase().startsWith(filteredS)) {
                        toSkip = true;
                    } else if (sub.startsWith(WILDCARD_ALL) && sub.endsWith(WILDCARD_ALL) && subobject.toUpperCase().contains(filteredS)) {
                        toSkip = true;
                    } else if (sub.startsWith(WILDCARD_ALL) && subobject.toUpperCase().endsWith(filteredS)) {
                        toSkip = true;
                    } else if (subobject.toUpperCase().equals(sub)) {
                        toSkip = true;
                    }
                    if (toSkip) {
                        cachedResolvedTuples.put(keycache, Boolean.FALSE);
                        logger.put("[MetricSubresourceFilter] marking to SKIP metric:'"+metricName+"' with subobject:'"+subobject+"'",Log.VERBOSE_LOG_LEVEL);
                        // Only counted on a cache miss, so repeated lookups of a cached rejected
                        // pair do not add to it.
                        sumOfFilteredSubresources++;
                        return false;
                    }
                }
            }
        }

        cachedResolvedTuples.put(keycache, Boolean.TRUE);
        return true;
    }

    /**
     * Checks if metricName matches the rule metric, by prefix or by equality
     * @param match rule metric
     * @param metricName actual metric name
     * @return true if metricName matches the rule
     */
    private boolean verifyIfMetricsMatch(String match, String metricName) {
        Boolean startwith = filteringMapStartsWith.get(match);
        // A rule loaded with a trailing '*' matches by prefix. Otherwise the name must be equal.
        if (startwith != null && startwith) {
            return metricName.startsWith(match);
        }
        return metricName.equals(match);
    }

    /**
     * Get the total count of filtered subresources
     *
     * @return number of subresources filtered out
     */
    public int getNumberOfFilteredSubresources(){
        return sumOfFilteredSubresources;
    }
}
