/*
 * Holds the counters and timings of a run and publishes them in two forms: log lines sent through
 * Log.stat, and a map from key to decimal string. Both forms use the same STAT_ keys.
 * setLoadedData sets all the counters in one call, and three separate setters set the timings.
 * Each getter returns its field as stored, except the created-entities getter, which adds up three
 * counts. A value that is never set is reported as 0.
 */
package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.Log;

import java.util.HashMap;

public class AuditStats {
	// Statistic key names
	public static final String STAT_CREATED_ENTITIES = "#NEWENTITIES";
	public static final String STAT_LOADED_ENTITIES = "#LOADEDENTITIES";
	public static final String STAT_LOADED_CONF = "#LOADEDCONF";
	public static final String STAT_LOADED_TS = "#LOADEDTS";
	public static final String STAT_LOADED_OBJREL = "#LOADEDOBJREL";
	public static final String STAT_TIME_ELAPSED = "#ELAPSEDTOTAL";
	public static final String STAT_TIME_EXTRACTION = "#ELAPSEDEXTRACTION";
	public static final String STAT_TIME_LOAD = "#ELAPSEDLOAD";

	// Statistic values
	// -- number of new entities
	private long new_sys = 0;
	private long new_wkld = 0;
	private long new_app = 0;

	// -- number of loaded measurements
	private long inserted_conf_row = 0;
	private long inserted_data_row = 0;
	private long inserted_objrel_row = 0;

	// -- number of loaded entities
	private long loaded_entities = 0;

	// -- elapsed time
	private long elapsed_overall_time = 0;
	private long elapsed_extraction_time = 0;
	private long elapsed_load_time = 0;

	
	public void setLoadElapsedTime(long time) {
		this.elapsed_load_time = time;
	}
	
	public void setExtractionElapsedTime(long time) {
		this.elapsed_extraction_time = time;
	}
	
	public void setOverallElapsedTime(long time) {
		this.elapsed_overall_time = time;
	}
	
	public long getLoadElapsedTime() {
		return this.elapsed_load_time;
	}

	public long getExtractionElapsedTime() {
		return this.elapsed_extraction_time;
	}
	
	public long getOverallElapsedTime() {
		return this.elapsed_overall_time;
	}
	
	public long getLoadedEntities() {
		return loaded_entities;
	}
	
	/**
	 * Replaces every counter rather than adding to it, so a second call keeps only its own values.
	 */
	public void setLoadedData(long newsys, long newwkld, long newapp, long loadedconf,
							  long loadeddata, long loadedobjrel, long loadedentities) {
		this.new_sys = newsys;
		this.new_wkld = newwkld;
		this.new_app = newapp;
		this.inserted_conf_row = loadedconf;
		this.inserted_data_row = loadeddata;
		this.inserted_objrel_row = loadedobjrel;
		this.loaded_entities = loadedentities;
	}
	
	public long getCreatedEntities() {
		// For example, 2 new systems, 5 workloads and 1 app give 8.
		return this.new_sys + this.new_wkld + this.new_app;
	}
	
	public long getLoadedConfRows() {
		return this.inserted_conf_row;
	}
	
	public long getLoadedTimeSeriesRows() {
		return this.inserted_data_row;
	}

	public long getLoadedObjrelRows() {
		return this.inserted_objrel_row;
	}

	public void logStats() {
		// Writes one key=value line per statistic, for example #NEWENTITIES=8, with loaded
		// entities written last.
		Log.stat(STAT_CREATED_ENTITIES + "=" + this.getCreatedEntities());
		Log.stat(STAT_LOADED_CONF + "=" + this.getLoadedConfRows());
		Log.stat(STAT_LOADED_TS + "=" + this.getLoadedTimeSeriesRows());
		Log.stat(STAT_LOADED_OBJREL + "=" + this.getLoadedObjrelRows());
		Log.stat(STAT_TIME_ELAPSED + "=" + this.getOverallElapsedTime());
		Log.stat(STAT_TIME_EXTRACTION + "=" + this.getExtractionElapsedTime());
		Log.stat(STAT_TIME_LOAD + "=" + this.getLoadElapsedTime());
		Log.stat(STAT_LOADED_ENTITIES + "=" + this.getLoadedEntities());
	}
	
	public HashMap<String, String> getStatsAsMap() {
		// Values are stored as decimal strings, so callers receive text and must parse it to get
		// numbers back.
		HashMap<String, String> stats = new HashMap<String, String>(8);
		
		stats.put(STAT_CREATED_ENTITIES, Long.toString(this.getCreatedEntities()));
		stats.put(STAT_LOADED_CONF, Long.toString(this.getLoadedConfRows()));
		stats.put(STAT_LOADED_TS, Long.toString(this.getLoadedTimeSeriesRows()));
		stats.put(STAT_LOADED_OBJREL, Long.toString(this.getLoadedObjrelRows()));
		stats.put(STAT_TIME_ELAPSED, Long.toString(this.getOverallElapsedTime()));
		stats.put(STAT_TIME_EXTRACTION, Long.toString(this.getExtractionElapsedTime()));
		stats.put(STAT_TIME_LOAD, Long.toString(this.getLoadElapsedTime()));
		stats.put(STAT_LOADED_ENTITIES, Long.toString(this.getLoadedEntities()));
		
		return stats;
	}
}
