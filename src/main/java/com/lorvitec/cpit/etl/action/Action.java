package com.lorvitec.cpit.etl.action;

import com.lorvitec.cpit.etl.Conf;

/**
 * Base class for the various actions the ETL tool can perform.
 * Will set up a reference to the configuration data and mod-index for params.
 */

public abstract class Action {
	
	protected Conf cf;
	protected int mod;
	
	
	/**
	 * Subclasses read cf and mod in execute. Both stay unset until this is called.
	 */
	public void setConf(int m,Conf c){
		mod=m;
		cf=c;
	}
	
	public abstract void execute();

}
