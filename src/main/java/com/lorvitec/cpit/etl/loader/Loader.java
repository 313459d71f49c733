package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DBConf;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.LoggingHelper;

public abstract class Loader {
	private static final String TRUE_VAL = Boolean.TRUE.toString();
	protected DBConf conf;
	protected int modindex;
	/**
	 * Simulation stays on until setSimulation has evaluated the properties.
	 */
	protected boolean simulate = Boolean.TRUE;
	protected boolean errorStatus = Boolean.FALSE;
	protected LoggingHelper log = new LoggingHelper(null);

	/**
	 * Generic connect method.
	 * 
	 * @param modindex
	 * @param cf
	 */
	public void connect(int modindex, Conf cf) {
		this.modindex = modindex;
		// Any other Conf type leaves conf unchanged. A null cf throws NullPointerException while
		// building the log message.
		if (cf instanceof DBConf) {
			this.conf = (DBConf) cf;
		} else {
			this.log.err("[Loader] Code is trying to assign a not supported Conf object: " + cf.getClass().getCanonicalName());
		}
	}

	
	public void connect(int modindex, DBConf dbConf) {
		this.modindex = modindex;
		this.conf = dbConf;
		
	}

	/**
	 * Set an instance of the Logging Helper
	 * 
	 * @param log
	 */
	public void setLoggingHelper(LoggingHelper log) {
		this.log = log;
	}

	public abstract void load(DataSet dataSource) throws Exception;

	public void disconnect() {
	}

	/**
	 * Check if the actual dataset must be ignored
	 * 
	 * @param currentDS The dataset which is currenty being elaborated.
	 * @return true if the currentDS has to be ignored as specified by properties, false if not
	 */
	protected boolean evalIgnore(DataSet currentDS)
	{
		String ignore = conf.getPropertyForMod(this.modindex, "load.MODINDEX.ignore.dsnamelist");
		String name = currentDS.getName().toUpperCase();
		if ( ignore != null && ignore.length() != 0 )
		{
			// Each comma-separated entry is a regular expression that must match the whole
			// upper-cased name. Entries are upper-cased too, and spaces are not trimmed. For
			// example, "STG_.*,TMP" ignores "stg_cpu" and "tmp" but not "tmp2".
			String[] ignlist = ignore.split(",");
			for (int i = 0; i < ignlist.length; i++){
				if (name.matches(ignlist[i].toUpperCase())){
					return true;
				}
			}
		}
		return false;
	}

	protected void setSimulation() {
		String ssimulate = this.conf.getPropertyForMod(this.modindex, "load.MODINDEX.oracle.simulation");
		String gensimulate = this.conf.getProperty("general.simulation");

		// The global has more priority than the specific (== and not if and else)
		this.simulate = true;
		// general.simulation set to "true" (any case) or "1" forces simulation. Otherwise only the
		// module-specific flag can turn it on.
		if ( gensimulate == null || (gensimulate != null && ! Loader.TRUE_VAL.equalsIgnoreCase(gensimulate) && ! "1".equals(gensimulate)) ) {
			this.simulate = false;
			if ( Loader.TRUE_VAL.equalsIgnoreCase(ssimulate) || "1".equals(ssimulate) ) {
				this.simulate = true;
			}
		}
	}

	public boolean isErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(boolean errorStatus) {
		this.errorStatus = errorStatus;
	}
	
	/**
	 * Returns the discovered entities during a loading process
	 * 
	 * @return null by default.
	 */
	public DiscoveredEntities getIdentifiedEntities(){
		return null;
	}
}
