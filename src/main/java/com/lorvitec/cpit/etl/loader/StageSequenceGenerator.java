package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.util.math.MathTools;

import java.math.BigDecimal;

/*
 * Utility class that generate increment ID for each new line in the stages.
 */
public class StageSequenceGenerator {

	// after MAX_INCREMENT ids a new "base" is created from the current time
	protected static final long MAX_INCREMENT = 100000000;
	
	private BigDecimal base;
	private long increment=0;
	
	private void init(){
		increment = 0;
		// The base is "9", then epoch seconds, then eight zeros. For example, 12345 seconds gives
		// 91234500000000, and the first id is 91234500000001.
		base = MathTools.toBD("9"+(System.currentTimeMillis()/1000l)+"00000000");
	}

	public BigDecimal getNewStageSequenceId(){
		
		try{
			if (base==null)
				init();
			
			base=base.add(MathTools.toBD(1));
			increment++;
			return base;
		} finally {
			// This runs in finally, so the id just returned is the last one of its base. After
			// 100000000 ids, the next call rebuilds the base from the current time.
			if (increment>=MAX_INCREMENT)
				base = null;
		}
	}	
	
	public String getNewStageSequenceIdAsString(){
		return getNewStageSequenceId().toPlainString();
	}
}
