package com.lorvitec.cpit.etl.loader;

import com.lorvitec.cpit.etl.ColumnMetadata;
import com.lorvitec.cpit.etl.DBInterface;
import com.lorvitec.cpit.etl.DataSet;
import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base Class for internal ETLs
 *
 */
public abstract class InternalBCOLoader extends Loader {
	protected static final int BATCH_SIZE = 2000;
	protected static final int PARTIAL_COMMIT = 2000;
	protected static final int UPDATE_PARTIAL_COMMIT = 2000;
	
	protected final String PROP_UPDATER_PARALLELISM = "load.cst.updater.parallelism";
	protected int updaterParallelism = 4;
	protected ArrayBlockingQueue<DBInterface> connections;
	
	public InternalBCOLoader(){
		super();
		// The queue's capacity is fixed here from updaterParallelism (4). parallelUpdater puts one
		// connection per worker, and put blocks once the queue is full, so its parallelism must
		// not exceed this capacity.
		this.connections  = new ArrayBlockingQueue<DBInterface>(this.updaterParallelism);
	}
	
	public abstract int createHandler(String destination, String[] cols, String fname, int size, boolean disablepartialcommit)
			throws IOException;

	public abstract int createHandler(String destination, String[] cols, Map<String, String> coltypesmap, String fname, int size, boolean disablepartialcommit)
			throws IOException;

	public abstract void addLine(String[] row, int handler)
			throws IOException;

	public abstract void closeHandlers() throws IOException;
	
	public abstract long startLoading(int handler, String ignore) throws IOException, InterruptedException;
	
	protected abstract void setBindingParamBasedOnTableMetadata(DBInterface dbif, ColumnMetadata colMetadata, Integer idx, Object paramToBind) throws Exception;
	
	protected abstract long loadInternal (DataSet data, String name, String optignore, boolean disablepartialcommit) throws Exception;
	 
	 /**
     * Splits the rows in chunks and updates each chunk in its own thread with its own connection.
     * Rows that update nothing are added to toAdd.
     * @param sqlInsert 
     * @param processedData
     * @param toAdd 
     * @param paramidxar
     * @return the number of updated rows, 0 on error
     */
    protected Integer parallelUpdater(int parallelism, DataSet processedData, DataSet toAdd, String sqlInsert, ColumnMetadata[] colMetadata, List<Integer> paramidxar, List<Integer> identColIdx) {
		// Runs each chunk of rows on its own pooled thread with its own connection. Rows that
		// update nothing are appended to toAdd for a later insert. Any exception, including an
		// interrupt while waiting on the queue, is logged and yields 0.
		ExecutorService thpool = null;
		// The connections are opened here and closed at the end of the call
	    try {
	    	// The pool size matches the number of connections opened below, so every running
	    	// worker can hold one connection.
	    	thpool = Executors.newFixedThreadPool(parallelism,new NamedThreadFactory("updater-thread"));
    		int partial=0;
    		ArrayList<String[]> toUpdate = new ArrayList<String[]>();
	    	//Create the connection pool
	    	for (int idx=0;idx<parallelism;idx++){
	    		DBInterface db = new DBInterface();
	    		db.connectInternally();
	    		this.connections.put(db);
	    	}

    		String row[];
    		long ptime;
	    	
	    	this.log.put("[ParallelUpdater] Starting updater... ");
	    	ArrayList<Future<Integer>> handlers = new ArrayList<Future<Integer>>();
	    	ptime = System.currentTimeMillis();
	    	int thnum = 0;
	    	for (int i=0;i<processedData.size();i++) {
	    		row = processedData.getRow(i);
	    		toUpdate.add(row);
	    		// A chunk is submitted only when a row arrives with partial already at 2000, so
	    		// each full chunk holds UPDATE_PARTIAL_COMMIT+1 rows. For example, 5000 rows give
	    		// chunks of 2001, 2001 and 998.
	    		if (partial<InternalBCOLoader.UPDATE_PARTIAL_COMMIT) {
	    			partial++;	
	    		}
	    		else {
	    			thnum++;
	    			this.log.put("[ParallelUpdater t-"+thnum+"] Creating thread "+thnum+"...",Log.DEBUG_LOG_LEVEL);
	    			handlers.add(thpool.submit(new ParallelUpdaterCallable(thnum, toUpdate, toAdd,this.connections.take(),sqlInsert,colMetadata,paramidxar,identColIdx)));
	    			toUpdate = new ArrayList<String[]>();
	    			partial = 0;
	    		}
		    	// Progress is logged at most once every 300000 ms, which is five minutes.
		    	if (System.currentTimeMillis()-ptime>300000l){
		    		this.log.put(String.format("Update process - completion: %.2f%%", (i/(double)processedData.size())*100d));
		    		ptime = System.currentTimeMillis();
		    	}
	    	}
    		// Leftover rows form the last chunk. An empty dataset submits nothing, so the result
    		// is 0.
    		if (toUpdate.size()>0){
				thnum++;
    			this.log.put("[ParallelUpdater t-"+thnum+"] Creating last thread "+thnum+"...",Log.DEBUG_LOG_LEVEL);
    			handlers.add(thpool.submit(new ParallelUpdaterCallable(thnum, toUpdate, toAdd,this.connections.take(),sqlInsert,colMetadata,paramidxar,identColIdx)));
    			//Do not clear toupdate, it will be deallocated by ParallelUpdaterCallable
    			toUpdate = new ArrayList<String[]>();
    			partial = 0;
    		}
    		//Wait for all threads to be stopped
		return waitForThreadTermination(handlers);
	    } catch (Exception e) {
	    	this.log.err(e);
	    }
	    finally{
	    	if (thpool!=null){
	    	    try{
	    		// shutdownNow interrupts any worker still running.
	    		thpool.shutdownNow();
	    	    } catch (Exception e2){
	    		this.log.err(e2);
	    	    }
		}
	    	// Close the connections opened for this call and empty the queue for the next call
	    	for (DBInterface d:this.connections){
	    		try{
	    			d.disconnect();
	    		} catch (Exception e){}
	    	}
	    	this.connections.clear();
	    }
    	//This "thread" return with value 0 if exception is thrown; if you need to know what's happened, re-raise it.
    	return new Integer(0);
    }


	/**
     * Waits for all threads and sums up the updated rows; on error the threads are cancelled.
     * @param futureSet
     */
    protected Integer waitForThreadTermination(ArrayList<Future<Integer>> futureSet) {
    	// Futures are awaited in submission order. A failed chunk adds nothing to the total, and
    	// the remaining chunks are still awaited, so the result counts only successful chunks.
    	boolean onError = false;
    	Integer updated = new Integer(0);
    	for (Future<Integer> future:futureSet) {
    		try{
    			updated+=future.get();
    		} catch (Exception e){
    			this.log.err("Error while processing thread: "+StringTools.getStacktrace(e));
    			onError = true;
    		}
    	}
    	if (onError) {
    		//Interrupt all other treathds - an exception has been thrown
    		for (Future<Integer> future:futureSet) {
    			future.cancel(true);
    		}
    	}
    	return updated;
    }
    
    
    
    /**
     * Processes one chunk on a connection taken from the queue. It must always put that connection
     * back, or later take() calls block forever.
     */
    public class ParallelUpdaterCallable  implements Callable<Integer>{
    	
    	private int instance;
    	private ArrayList<String[]> toUpdate;
    	private DataSet toAdd;
    	private DBInterface dbi;
    	private String sql;
    	private ColumnMetadata[] colMetadata;
    	private List<Integer> paramidxar;
    	private List<Integer> keys;

    	
    	public ParallelUpdaterCallable(int instance, ArrayList<String[]> toUpdate,DataSet toAdd,DBInterface dbif, String sqlInsert, ColumnMetadata[] colMetadata, List<Integer> paramidxar, List<Integer> identColIdx) {
    		super();
    		this.instance = instance;
    		this.toAdd = toAdd;
        	this.toUpdate = toUpdate;
    		this.dbi = dbif;
        	this.sql = sqlInsert;
        	this.colMetadata = colMetadata;
        	this.paramidxar = paramidxar;
        	this.keys = identColIdx;
		}

		@Override
		public Integer call() throws Exception {
	    	boolean exec;
	    	int executeupdateret;
			
    		InternalBCOLoader.this.log.put("[ParallelUpdater t-"+this.instance+"] Start processing...",Log.DEBUG_LOG_LEVEL);
        	int updated = 0;
    		
    		ArrayList<String[]> toLaterAdd = new ArrayList<String[]>();
    		
	    	try{
		    	// A null or empty chunk skips all database work but still returns its connection
		    	// in the finally block.
		    	if (toUpdate!=null && toUpdate.size()>0) {
		    		try{
		    			this.dbi.beginTransaction();
		    			//Prepare update statement
		    			this.dbi.prepare(this.sql);
		    			exec = true;
		    			for (String[] row:this.toUpdate) {
		    				
		    				/*
		    				- paramIndex starts from 1
		    				- we need to map the binding param from table in dataset and from table in prepared statement
		    				*/
		    				int paramIndex=1;
		    				// paramidxar lists dataset column indexes in the order of the
		    				// statement's placeholders. The placeholder index paramIndex is 1-based and
		    				// advances with each entry.
		    				for (Integer par:paramidxar){
		    					setBindingParamBasedOnTableMetadata(this.dbi,colMetadata[par], paramIndex, row[par]);
		    					paramIndex++;
		    				}
		    				//Execute the update for the current row
		    				executeupdateret = 0;
		    				try{
		    					// Only a return of 0 counts as success. Any other value, or an
		    					// exception mapped to -1, takes the error branch.
		    					executeupdateret = this.dbi.executeUpdate(exec);
		    				} catch (Exception e){
		    					//It can be a corrupt value to be placed in a column... or also not managed exception. Spawning error.
		    					InternalBCOLoader.this.log.warning(StringTools.getStacktrace(e),Log.INFO_LOG_LEVEL);
		    					executeupdateret = -1;
		    				}
		    				// Zero affected rows means no matching row exists, so the row is
		    				// queued for insertion instead. Each row that does update is committed
		    				// on its own.
		    				if (executeupdateret == 0) {
		    					//Nothing updated: the row is added later
		    					if (this.dbi.getAffectedRows() == 0) {
		    						toLaterAdd.add(row);
		    					}
		    					else {
			    					updated++;
			    					this.dbi.getConnHandler().commit();
		    					}
		    				}
		    				else {
		    					// After a failure, the work so far is committed and the connection
		    					// is rebuilt. The loop then goes on with the remaining rows of this
		    					// chunk on the new connection.
		    					InternalBCOLoader.this.log.err("[ParallelUpdater t-"+this.instance+"] Error processing line: "+StringTools.join(row, ","),Log.INFO_LOG_LEVEL);
		    					this.dbi.getConnHandler().commit();
		    					//Force the reconnection of the DB
		    					this.dbi.endTransaction();
				    			this.dbi.disconnect();
				    			this.dbi.connectInternally();
				    			this.dbi.beginTransaction();
				    			this.dbi.prepare(this.sql);
		    				}
		    			}
		    		} finally{
		    			// This runs after the reconnect path as well, so endTransaction is also
		    			// called on the fresh connection.
		    			this.dbi.endTransaction();
		    		}
		    	}
		    	if (toLaterAdd.size()>0) {
		    		InternalBCOLoader.this.log.put("[ParallelUpdater t-"+this.instance+"] Adding rows #"+toLaterAdd.size(),Log.DEBUG_LOG_LEVEL);
	    			// toAdd is shared by all workers. Every write to it must lock this same queue
	    			// object, or concurrent addRow calls can interleave.
	    			synchronized (InternalBCOLoader.this.connections)  {
	    	    		for (String[] r:toLaterAdd){
	    	    			toAdd.addRow(r);
	    	    		}
	    			}
		    	}
	    	} finally{
	    		InternalBCOLoader.this.log.put("[ParallelUpdater t-"+this.instance+"] Finished processing - connection queue:"+InternalBCOLoader.this.connections.size(),Log.DEBUG_LOG_LEVEL);
	        	//give the connection back to the queue
	    		InternalBCOLoader.this.connections.put(this.dbi);
	    		InternalBCOLoader.this.log.put("[ParallelUpdater t-"+this.instance+"] Offering back connection to queue - connection queue:"+InternalBCOLoader.this.connections.size(),Log.DEBUG_LOG_LEVEL);
	    	}
	    	// This counts only rows whose update touched at least one row.
	    	return new Integer(updated); 
		}
    	
    }
}
