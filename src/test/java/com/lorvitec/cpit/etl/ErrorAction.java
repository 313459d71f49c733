package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.action.Action;

/**
 * A user's action module that reports an error and lets the run go on.
 */
public class ErrorAction extends Action {
	@Override
	public void execute() {
		Log.err("action " + mod + " found a problem");
	}
}
