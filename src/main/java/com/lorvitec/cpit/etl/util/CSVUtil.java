package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSVUtil {
	private static final String SUFFIX_MAP = "_MAP";
	private static final String SUFFIX_RAW = "_RAW";
	private final static Pattern DATA_CHARS = Pattern.compile("[a-zA-Z0-9 \\.\\\"\\-:\\(\\)\\{\\}\\[\\]\\+\\_\\-\\*]");
	
	/**
	 * Returns the first character outside the data character set, for example "," for "a,b".
	 * Returns ";" if the line is null or no such character is found. Space, dot and quote can
	 * never be detected.
	 */
	public static String detectSeparator(String line)
	{
		int i=0;
		int done = 0;
		String sep = ";";
	
		if (line != null) {
			for (i = 0; i < line.length() && done == 0; i++) {
				String c = line.substring(i, i+1);
				Matcher matcher = DATA_CHARS.matcher(c);
				if (!matcher.find())
				{
					sep = c;
					done = 1;
					Log.put("CSVUtil: Separator found " + sep +"", Log.DEBUG_LOG_LEVEL);
				}
			}
			if (done == 0) 
			{
				Log.put("CSVUtil: Separator not recognized", Log.DEBUG_LOG_LEVEL);
			}				
		}
		
		return sep;
	}
	
	/**
	 * sep is used as a regular expression, so metacharacters must be escaped by the caller.
	 * String.split drops trailing empty fields. All quotes are removed from the output.
	 */
	public static ArrayList<String> safeSplit(String sep, String line)
	{
		ArrayList<String> fields = null;
		
		if (sep==null || line== null || "".equals(sep))
			return new ArrayList<String>(1);

		String pieces[] = line.split(sep);
		fields = new ArrayList<String>(pieces.length);
		
		// rejoin quoted fields that were split on an embedded separator
		for(int u=0; u<pieces.length; u++)
		{
			if ( pieces[u]!=null && pieces[u].startsWith("\"") && ! pieces[u].endsWith("\"") )
			{
				//in case i start with quotes and i don't end with quotes
				//this is a string that contain quotes AND separator
				//re-iterate and get all field
				String quotedField = pieces[u];
				quotedField = quotedField.replace("\"","");
				//now i reiterate until i find a field that ends with "
				boolean done = false;
				// Example with sep ";": the line "a;b";c splits into the fields a;b and c. An
				// unclosed quote takes every remaining piece.
				while( u < pieces.length-1 && !done)
				{
					u++;
					String nextPiece = pieces[u];
					if ( nextPiece.endsWith("\"") )
					{
						done = true;
						nextPiece = nextPiece.replace("\"","");
					}
					quotedField += sep.replaceAll("\\\\(.)", "$1")  + nextPiece; // the separator itself, not its escape
				}
				fields.add(quotedField);
			}
			else
				fields.add(pieces[u].replace("\"",""));
		}
			
		return fields;
		
	}

	/**
	 * _RAW is stripped before _MAP, so X_MAP_RAW becomes X, but X_RAW_MAP becomes X_RAW.
	 */
	public static String removeRawMapSuffix(String name) {
		if(name.endsWith(SUFFIX_RAW))
			name = name.substring(0, name.lastIndexOf(SUFFIX_RAW));
		
		if(name.endsWith(SUFFIX_MAP))
			name = name.substring(0, name.lastIndexOf(SUFFIX_MAP));
		
		return name;
	}	
}
