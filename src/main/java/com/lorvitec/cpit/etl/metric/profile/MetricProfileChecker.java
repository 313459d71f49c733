/*
 * Resolves the MetricLevel of a metric name for an entity type, and the AgingClass of a level,
 * from profile rows read through the configuration's DBInterface. loadProfile must run before the
 * lookups. It layers the out-of-the-box profile, the global profile and, when positive, the chosen
 * profile, so later rows overwrite earlier ones. DefaultMetricLevel supplies the fallback levels,
 * and close drops all state.
 */
package com.lorvitec.cpit.etl.metric.profile;

import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.util.wh.AgingClass;
import com.lorvitec.cpit.util.wh.MetricLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MetricProfileChecker {
	private static final String GENERIC_ENTITY_TYPE = "gen";
	public static final int OOTB_METRIC_PROFILE_ID = -1;
	public static final int GLOBAL_METRIC_PROFILE_ID = 0;

	private Integer metricProfileId = null;
	private String structureId = null;
	private HashMap<String,HashMap<String,MetricLevel>> metricToLevel = null;
	private HashMap<MetricLevel,AgingClass> metricLevelAgingClassAssociation = null;
	private DBInterface dbif = null;
	private DBConf dbConf = null;
	private boolean isProfileLoaded = false;
	private DefaultMetricLevel defaultMetricLevel = null;

	public MetricProfileChecker (Integer profileId, String structure, DBConf dbConf){
		super();
		this.structureId = structure;
		this.metricProfileId = profileId;
		this.dbif = dbConf.getDBInterface();
		this.dbConf = dbConf;
	}
	
	
	/**
	 * Both maps are recreated on each call, so a reload discards earlier data. Each profile row
	 * holds an entity type id, a metric name and a level id, and the id is mapped through
	 * entityTypeMap to the outer map's key.
	 */
	public void loadProfile(Map<Long, String> entityTypeMap) throws Exception {
		this.metricToLevel = new HashMap<String,HashMap<String,MetricLevel>>();
		this.metricLevelAgingClassAssociation = new HashMap<MetricLevel, AgingClass>(5);

		ArrayList<Integer> profilesToExtract = new ArrayList<Integer>(3);
		// first insert the OOTB metric level profile
		profilesToExtract.add(OOTB_METRIC_PROFILE_ID);

		// next insert the global metric level profile
		profilesToExtract.add(GLOBAL_METRIC_PROFILE_ID);

		// At last insert the selected profile id
		if (metricProfileId > 0)
			profilesToExtract.add(metricProfileId);

		// For profile 5 the order is -1, 0, 5, so a metric present in both the global rows and the
		// profile 5 rows ends with the profile 5 level, because put overwrites.
		for (Integer profileId: profilesToExtract) {
			DataSet extractedProfile = loadMetricProfileByProfileId(profileId);
			
			for (int i=0;i<extractedProfile.size();i++){
				String[] row = extractedProfile.getRow(i);
				Long enttypeid = Long.parseLong(row[0]);
				
				// An id missing from entityTypeMap gives a null key, which HashMap accepts, so
				// those rows are grouped under null.
				HashMap<String, MetricLevel> levels = metricToLevel.get(entityTypeMap.get(enttypeid));
				if (levels == null){
					levels = new HashMap<String, MetricLevel>();
					metricToLevel.put(entityTypeMap.get(enttypeid),levels);
				}
				
				row[1]=row[1].trim().intern();
				levels.put(row[1],MetricLevel.getMetricLevelFromId(row[2]));
			}
			extractedProfile.clear();
		}
		
		defaultMetricLevel =loadDefaultMetricLevel(this.dbConf);
		
		DataSet agingClassDef = loadAgingClasses();
		for (int i=0;i<agingClassDef.size();i++){
			String[] row = agingClassDef.getRow(i);
			metricLevelAgingClassAssociation.put(MetricLevel.getMetricLevelFromId(row[0]), AgingClass.getAgingClassFromId(row[1]));
		}

		// The flag needs at least one profile entry and at least one aging association; otherwise
		// it stays false even though the maps exist.
		if (this.metricToLevel.size()>0 && this.metricLevelAgingClassAssociation.size()>0)
			this.isProfileLoaded = true;
	}
	
	/*
		Aging properties are set by metric level.
		Each level has different aging properties.
	*/
	protected DataSet loadAgingClasses() throws Exception{
		this.dbif.prepare(this.dbConf.getQueryFactory().getAgingDefinitionFromProfile());
		// Aging classes are read for this checker's own profile id only, with no out-of-the-box or
		// global layering.
		this.dbif.setIntParam(1, this.metricProfileId);
		return this.dbif.executeQuery();
	}

	protected DataSet loadMetricProfileByProfileId(Integer profileId) throws Exception {
		this.dbif.prepare(this.dbConf.getQueryFactory().getExtractMetricProfile());
		this.dbif.setIntParam(1, profileId);
		this.dbif.setStringParam(2, this.structureId);
		return this.dbif.executeQuery();
	}
	
	protected DefaultMetricLevel loadDefaultMetricLevel(DBConf cnf)throws Exception{
		return DefaultMetricLevel.getInstance(cnf);
	}

	public boolean isMetricProfileLoaded() {
		return this.isProfileLoaded;
	}

	/**
	 * metricToLevel stays null until loadProfile runs. A null metric gives UNKNOWN, and an empty
	 * entity type uses "gen". A stored UNKNOWN or UNSET level yields to a default level when one
	 * exists. A metric missing for the type takes the default, and finally UNKNOWN.
	 */
	public MetricLevel getMetricLevelByEntityType(String entityType, String resCounterMetricName){	
		if (resCounterMetricName == null){
			return MetricLevel.UNKNOWN;	
		}
		if (StringTools.isEmpty(entityType))
			entityType = GENERIC_ENTITY_TYPE;
		
		HashMap<String, MetricLevel> levels = this.metricToLevel.get(entityType);
		MetricLevel level = null;
		if (levels!=null){
			level = levels.get(resCounterMetricName);
			if (level != null){
				if (level == MetricLevel.UNKNOWN || level == MetricLevel.UNSET){	
					MetricLevel defaultLevel = defaultMetricLevel.getDefaultMetricLevel(resCounterMetricName);
					if (defaultLevel!=null){
						return defaultLevel;		
					}else{							
						return level;											
					}		
				}else{ 		
					return level;
				}				
			}	
		}	
		level = defaultMetricLevel.getDefaultMetricLevel(resCounterMetricName);
		if (level == null){
			level = MetricLevel.UNKNOWN;		
		}
		return level;		
	}

	/*
		Check if the metric level is enabled for the desired level
	*/
	public boolean checkIfMetricLevelIsEnabled(MetricLevel levelToCheck, MetricLevel desiredLevel){
		return MetricLevel.isLevelEnabled(levelToCheck, desiredLevel);
	}

	/**
	 * Any level without an association, null included, falls back to MEDIUM.
	 */
	public AgingClass getAgingClassDefinedForMetricLevel(MetricLevel level){
		AgingClass agingClass =this.metricLevelAgingClassAssociation.get(level);
		if (agingClass == null){
			agingClass = AgingClass.MEDIUM;
		}
		return agingClass;
	}
	
	/**
	 * The configuration and interface references are dropped too, so loadProfile cannot reload
	 * this checker after close.
	 */
	public void close() {
		this.metricLevelAgingClassAssociation = null;
		this.metricToLevel = null;
		this.structureId = null;
		this.metricProfileId = null;
		this.dbif = null;
		this.dbConf = null;
		this.isProfileLoaded = false;
		this.defaultMetricLevel = null;
	}
}
