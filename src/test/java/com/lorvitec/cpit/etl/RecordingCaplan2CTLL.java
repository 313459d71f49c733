package com.lorvitec.cpit.etl;

import java.io.FileWriter;
import java.util.HashMap;

import com.lorvitec.cpit.etl.loader.DiscoveredEntities;
import com.lorvitec.cpit.etl.loader.Loader;

/**
 * A test entity loader (its name holds "Caplan2CTLL", so Engine asks it for the entities it
 * found): it creates a system, typed "server", for each DS_SYSNM of a dataset and reports it,
 * together with an unresolved one (id -1); it writes the rows of an OBJREL dataset as
 * "COLUMN=value;..." lines to load.N.filename.
 */
public class RecordingCaplan2CTLL extends Loader {

	private final DiscoveredEntities found = new DiscoveredEntities();

	@Override
	public void load(DataSet ds) throws Exception {
		if (ds.getName().startsWith("OBJREL")) {
			String[] cols = ds.getColumns();
			try (FileWriter w = new FileWriter(conf.getPropertyForMod(modindex, "load.MODINDEX.filename"))) {
				for (int i = 0; i < ds.size(); i++) {
					StringBuilder line = new StringBuilder();
					for (int c = 0; c < cols.length; c++)
						if (ds.getRow(i)[c] != null)
							line.append(line.length() == 0 ? "" : ";").append(cols[c]).append('=').append(ds.getRow(i)[c]);
					w.write(line + "\n");
				}
			}
			return;
		}
		found.discoveredEntities = new HashMap<String, String>();
		found.discoveredEntitiesType = new HashMap<String, String>();
		for (int i = 0; i < ds.size(); i++) {
			String nm = ds.getRow(i)[ds.findColumn("DS_SYSNM")];
			long id = conf.insertDef(conf.getProperty("general.source.id"), "SYS", nm, nm, null, "server");
			conf.insertLookup("SYS", Long.toString(id), "DS_SYSNM", nm);
			found.discoveredEntities.put("SYS#" + id, nm);
			found.discoveredEntitiesType.put("SYS#" + id, "server");
		}
		found.discoveredEntities.put("SYS#-1", "unresolved");
	}

	@Override
	public DiscoveredEntities getIdentifiedEntities() {
		return found;
	}
}
