/*
 * Keeps one process-wide map from metric name to its default MetricLevel, filled once by the
 * all-metric-level query from the configuration's query factory. getInstance builds it lazily
 * under double-checked locking, so the configuration given on the first call decides the contents
 * and later configurations are ignored.
 */
package com.lorvitec.cpit.etl.metric.profile;

import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.util.wh.MetricLevel;

import java.util.HashMap;

public class DefaultMetricLevel {
	private HashMap<String,MetricLevel> metricDefaultLevel = null;
	private static volatile DefaultMetricLevel instance;
	
	
	private DefaultMetricLevel(DBConf conf) throws Exception{
		init(conf);
	}
	
	private void init(DBConf conf) throws Exception {
		this.metricDefaultLevel = new HashMap<String, MetricLevel>();
		DBInterface dbif = conf.getDBInterface();
		dbif.prepare(conf.getQueryFactory().getAllMetricLevel());
		DataSet d = dbif.executeQuery();
		for (int i=0;i<d.size();i++){
			// Column 0 is trimmed and interned as the key, and column 1 is the level id; a later
			// row with the same name replaces an earlier one.
			String row[] = d.getRow(i);
			//metric name , metric level 
			this.metricDefaultLevel.put(row[0].trim().intern(), MetricLevel.getMetricLevelFromId(row[1]));
		}
	}

	
	
	public static DefaultMetricLevel getInstance(DBConf conf) throws Exception{
		if (instance == null){
			synchronized(DefaultMetricLevel.class){
				if (instance == null){
					instance = new DefaultMetricLevel(conf);
				}
			}
		}
		return instance;
	}
	
	public MetricLevel getDefaultMetricLevel(String resCounter){
		return this.metricDefaultLevel.get(resCounter);	
	}
		
}
