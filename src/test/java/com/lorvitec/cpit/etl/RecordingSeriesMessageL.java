package com.lorvitec.cpit.etl;

import java.util.HashMap;
import java.util.Map;

import com.lorvitec.cpit.etl.loader.DiscoveredEntities;

/**
 * A test remote-API loader (its name holds "SeriesMessageL"): it reports entity "app1" of
 * structure "wkld" and writes an OBJREL dataset as RecordingCaplan2CTLL does.
 */
public class RecordingSeriesMessageL extends RecordingCaplan2CTLL {

	@Override
	public void load(DataSet ds) throws Exception {
		if (ds.getName().startsWith("OBJREL"))
			super.load(ds);
	}

	@Override
	public DiscoveredEntities getIdentifiedEntities() {
		DiscoveredEntities de = new DiscoveredEntities();
		de.discoveredEntities = new HashMap<String, String>(Map.of("app1", "App 1"));
		de.discoveredEntitiesStructure = new HashMap<String, String>(Map.of("app1", "wkld"));
		de.discoveredEntitiesType = new HashMap<String, String>();
		return de;
	}
}
