/*
 * Reads a text file line by line and adds one row to a single SYSGLB dataset for each line that is
 * not blank after trimming. Every row gets the same fixed timestamp, duration, system name and CPU
 * values. The line counts go to the base class rejection check, and the list holding that one
 * dataset is returned. adjustParseResult returns its input unchanged.
 */
package com.lorvitec.cpit.etl.parser;

import com.lorvitec.cpit.etl.DataSetList;
import com.lorvitec.cpit.etl.Log;

/**Template parser: emits a fixed sample SYSGLB row for each non-empty line of the file.
 *
 */
public class ParserTemplateP extends Parser {
    
    @Override
    public DataSetList parse(String filename) throws Exception{
        DataSetList dsList=new DataSetList();
        com.lorvitec.cpit.etl.DataSet res=new com.lorvitec.cpit.etl.DataSet("SYSGLB");
        // setConf must have been called before parse, because the dataset columns come from the
        // configuration's definition checker.
        getConf().getDefChecker().initializeColumns(res);

        Log.put("Parsing file "+filename);
        java.io.BufferedReader filereader= new java.io.BufferedReader(new java.io.FileReader(new java.io.File(filename)));
        String line;
        long totallines=0;
        long goodlines=0;
        long convertedlines=0;
        while((line=filereader.readLine())!=null){
            totallines++;
            line=line.trim();
            // Blank or whitespace-only lines count in totallines but not in goodlines.
            if(line.length()==0)//empty line
                continue;
            goodlines++;

            String row[]=res.newRow();
            res.fillRow("TS", "2007-07-01 10:00:00", row);
            res.fillRow("DURATION", "300", row);
            res.fillRow("DS_SYSNM", "server1", row);
            res.fillRow("CPU_UTIL", "0.5", row);

            res.addRow(row);
            convertedlines++;
        }
        // Each good line is converted, so convertedlines equals goodlines and the rejection
        // percentage is 0. For example, 10 lines with 2 blanks give 10, 8 and 8.
        filereader.close();
        
        //---Analyze the rejection percentage
        setRejectionPercentage(totallines,goodlines,convertedlines,com.lorvitec.cpit.etl.Conf.PARSER_REJECTION_PCT);
        
        //---Add all measurement dataset to the final resulting dataset list
        dsList.add(res);
        return dsList;
    }

    @Override
    public DataSetList adjustParseResult(DataSetList dsList) throws Exception {
        return dsList;
    }
    
}
