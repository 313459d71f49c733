package com.lorvitec.cpit.etl.parser;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.Log;

/**
 * Base class for parsers. Implementations provide the parse function to read the file
 * and adjustParseResult to manage extra dataset.
 * 
 * It tracks if a file was marked as bad or ok during parsing
 *
 */
public abstract class Parser{
    private Conf conf;
    /**
     * Keys are the file name prefixed with "STATUS".
     */
    private java.util.HashMap<String,String> fileLastCounter;
    
    private boolean fileMarkedAsBad=false;
    
    public Parser(){
        fileLastCounter=new java.util.HashMap<String,String>();
    }
    
    /**Sets the configuration and resets the bad file mark*/
    public void setConf(com.lorvitec.cpit.etl.Conf conf){
        this.conf=conf;
        // A new configuration starts a new file, so a parser instance can be reused without
        // carrying over a bad mark.
        fileMarkedAsBad=false;
    }
    public com.lorvitec.cpit.etl.Conf getConf(){
        return conf;
    }
    
    /**This method allows the parser implementation to mark the file as bad. 
     */    
    public void setFileMarkedAsBad(boolean val){
        fileMarkedAsBad=val;
    }
    /**This methd indicates if the file has been marked as bad
     * @return true if the parser implementation has marked the file as bad*/
    public boolean isFileMarkedAsBad(){
        return fileMarkedAsBad;
    }
        
    /** This method is the core method for all parsers. The implementation fills the dataset.
     */
    public abstract DataSetList parse(String fileName) throws Exception;

    /**This method works on the result of parse method to adjust it.
     *
     */
    public abstract DataSetList adjustParseResult(DataSetList in) throws Exception;
    
    
    public void setLastCntr(String filename,String lastcounter){
        fileLastCounter.put("STATUS" + filename,lastcounter);
    }
    public String getLastCntr(String filename){
        return fileLastCounter.get("STATUS"+filename);
    }
    
    /**Calculates the rejection percentage and prints it.<br>
     *  Rejection percentage is not calculated based on totallines, it is calculated based on good lines.
     * @param totallines all the lines from file
     * @param goodlines the lines that looks as if they must be imported
     * @param convertedlines the lines that were able to be imported
     * @param rejectionthresholdpct maximum tolerated rejection percentage (60 if negative). If the file has more than this value mark it as bad.
     */
    public void setRejectionPercentage(long totallines, long goodlines,long convertedlines, int rejectionthresholdpct) {
        // The percentage is truncated integer math. For example, 200 good and 70 converted give
        // (130*100)/200 = 65.
        if(rejectionthresholdpct<0)
            rejectionthresholdpct=Conf.PARSER_REJECTION_PCT;
        long rp=0;
        // With no good lines the percentage stays 0, so the file is never marked bad here.
        if(goodlines!=0)
            rp=(goodlines-convertedlines)*100/goodlines;
        // The comparison is strict, so a percentage equal to the threshold is accepted.
        if(rp>rejectionthresholdpct){
            Log.warning("Total lines: "+totallines+". Good lines="+goodlines+". Converted lines="+convertedlines+". Rejection percentage="+rp+"%", Log.INFO_LOG_LEVEL);
            // The flag is only ever set here, never cleared.
            setFileMarkedAsBad(true);
        }else{
            Log.put("Total lines: "+totallines+". Good lines="+goodlines+". Converted lines="+convertedlines+". Rejection percentage="+rp+"%", Log.VERBOSE_LOG_LEVEL);
        }
    }        
}
