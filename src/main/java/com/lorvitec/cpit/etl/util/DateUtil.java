package com.lorvitec.cpit.etl.util;

import com.lorvitec.cpit.etl.Log;
import com.lorvitec.cpit.util.text.DSTCache;
import com.lorvitec.cpit.util.text.StringTools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for making operations with date and time, such as:
 * 
 * 
 * read string timestamps in various formats, converting them in a predefined
 * format (see STD_ETL_DATE_FORMAT that is yyyy-MM-dd HH:mm:ss);
 * write timestamps in various formats and locales;
 * format timestamps in a defined locale;
 * add seconds, hours, etc. to a timestamp;
 * find the difference, in milliseconds, between two timestamps;
 * 
 * It is also possible to format a timestamp in a requested timezone. 
 * The setTimeZone(TimeZone) method should be called before requeting the formatting of the timestamp.
 * 
 * Usage:
 * 
 * DateUtil util = new DateUtil(DateUtil.ENGLISH_LOCALE);
 * ...
 * util.now();
 * 
 *
 *
 */
public class DateUtil {
	
	public final static String YYYY_MM_DD_FORMAT = "yyyy-MM-dd";
	public final static String DD_MM_YYYY_SLASH_FORMAT = "dd/MM/yyyy";
	
	public final static String STD_ETL_DATE_FORMAT_TRUNK_HOUR = "yyyy-MM-dd HH:00:00";
	public final static String STD_ETL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public final static String STD_ETL_DATE_FORMAT_TIME_ZONE = STD_ETL_DATE_FORMAT + " Z"; 
	public final static String STD_ETL_DATE_FORMAT_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public final static String DD_MM_YYYY_HHMMSS_SLASH_FORMAT = "dd/MM/yyyy HH:mm:ss";
	public final static String TIME_HHMMSS_FORMAT = "HH:mm:ss";
	public final static String TIME_HHMMSSS_FORMAT = "HH:mm:ss.S";
	
	private static final String YYYY_FORMAT = "yyyy";
	private static final String HH_FORMAT = "HH";
	
	private static final String MM_DD_YYYY_SLASH_FORMAT = "MM/dd/yyyy";
	private static final String YYYY_MM_DD_SLASH_FORMAT = "yyyy/MM/dd";
	private static final String TIMESTAMP_SQL_SLASH_US_FORMAT = "MM/dd/yyyy HH:mm:ss";
	private static final String TIMESTAMP_SQL_SLASH_MILLIS_FORMAT = "dd/MM/yyyy HH:mm:ss.S";
	private static final String TIMESTAMP_SQL_SLASH_MILLIS_US_FORMAT = "MM/dd/yyyy HH:mm:ss.S";
	
	private static final String TIMESTAMP_SQL_SLASH_AM_FORMAT = "dd/MM/yyyy hh:mm:ss a";
	private static final String TIMESTAMP_SQL_SLASH_HHMM_FORMAT = "dd/MM/yyyy HH:mm";
	private static final String TIMESTAMP_SQL_SLASH_HHMM_US_FORMAT = "MM/dd/yyyy HH:mm";
	private static final String TIMESTAMP_SQL_SLASH_HH_FORMAT = "dd/MM/yyyy HH";
	private static final String TIMESTAMP_SQL_SLASH_HH_US_FORMAT = "MM/dd/yyyy HH";
	private static final String TIMESTAMP_SQL_SLASH_AM_US_FORMAT = "MM/dd/yyyy hh:mm:ss a";

	private static final String TIMESTAMP_YYYY_AM_FORMAT = YYYY_MM_DD_SLASH_FORMAT + " hh:mm:ss a";
	private static final String TIMESTAMP_YYYY_HHMM_FORMAT = YYYY_MM_DD_SLASH_FORMAT + " HH:mm";
	private static final String TIMESTAMP_YYYY_HH_FORMAT = YYYY_MM_DD_SLASH_FORMAT + " HH";
	
	private static final String DD_MMM_YYYY_FORMAT = "ddMMMyyyy";
	private static final String DD_MMM_HHMMSS_FORMAT = DD_MMM_YYYY_FORMAT + " HH:mm:ss";
	private static final String DD_MMM_HHMM_FORMAT = DD_MMM_YYYY_FORMAT + " HH:mm";
	
	private static final String DD_MMM_YYYY_SLASH_FORMAT = "dd/MMM/yyyy";
	private static final String DD_MMM_HHMMSS_SLASH_FORMAT = DD_MMM_YYYY_SLASH_FORMAT + " HH:mm:ss";
	private static final String DD_MMM_HHMM_SLASH_FORMAT = DD_MMM_YYYY_SLASH_FORMAT + " HH:mm";
	
	private static final String E_DD_MMM_FORMAT = "E dd MMM yyyy";
	private static final String E_MMM_DD_FORMAT = "E MMM dd HH:mm:ss yyyy";

	/**
	 * In the time parts of these patterns "." matches any character, so ":", "." or another single
	 * character may separate the fields. The trailing "\s*$" allows trailing blanks.
	 */
	private static final Pattern DD_MM_YYYY = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\s*$");
	private static final Pattern DD_MM_YYYY_HHMMSS = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\s+\\d{2}.\\d{2}.\\d{2}\\s*$");
	private static final Pattern DD_MM_YYYY_HHMM = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\s+\\d{2}.\\d{2}\\s*$");
	private static final Pattern DD_MM_YYYY_HH = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\s+\\d{2}\\s*$");
	
	private static final Pattern DD_MM_YYYY_HHMMSS_S = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\s+\\d{2}.\\d{2}.\\d{2}.(\\d{2,3}|\\d{1})\\s*$");
	private static final Pattern DD_MM_YYYY_HHMMSS_AM = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\s+\\d{2}.\\d{2}.\\d{2}\\s+\\S{2}\\s*$");
	
	private static final Pattern YYYY_MM_DD = Pattern.compile("^\\d{2,4}[/-]\\d{1,2}[/-]\\d{1,2}\\s*$");
	private static final Pattern YYYY_MM_DD_HHMMSS = Pattern.compile("^\\d{2,4}[/-]\\d{1,2}[/-]\\d{1,2}\\s+\\d{2}.\\d{2}.\\d{2}.*");
	private static final Pattern YYYY_MM_DD_HHMM = Pattern.compile("^\\d{2,4}[/-]\\d{1,2}[/-]\\d{1,2}\\s+\\d{2}.\\d{2}\\s*$");
	/**
	 * This requires a four-digit year, two-digit fields and a four-digit offset with nothing after
	 * it.
	 */
	private static final Pattern YYYY_MM_DD_HHMMSS_TZ = Pattern.compile("^\\d{4}[/-]\\d{2}[/-]\\d{2}\\s+\\d{2}.\\d{2}.\\d{2}\\s+[-+]\\d{4}$");
	private static final Pattern YYYY_MM_DD_HH = Pattern.compile("^\\d{2,4}[/-]\\d{1,2}[/-]\\d{1,2}\\s+\\d{2}\\s*$");
	
	private static final Pattern YYYY_MM_DD_HHMMSS_S = Pattern.compile("^\\d{2,4}[/-]\\d{1,2}[/-]\\d{1,2}\\s+\\d{2}.\\d{2}.\\d{2}.(\\d{2,3}|\\d{1})\\s*$");
	private static final Pattern YYYY_MM_DD_HHMMSS_AM = Pattern.compile("^\\d{2,4}[/-]\\d{1,2}[/-]\\d{1,2}\\s+\\d{2}.\\d{2}.\\d{2}\\s+\\S{2}\\s*$");
	
	private static final Pattern DD_MMM_YYYY = Pattern.compile("^\\d{1,2}\\S{3}\\d{2,4}\\s*$");
	private static final Pattern DD_MMM_HHMMSS = Pattern.compile("^\\d{1,2}\\S{3}\\d{2,4}\\s+\\d{2}.\\d{2}.\\d{2}\\s*$");
	private static final Pattern DD_MMM_HHMM = Pattern.compile("^\\d{1,2}\\S{3}\\d{2,4}\\s+\\d{2}.\\d{2}\\s*$");
	
	private static final Pattern DD_MMM_HHMMSS_SLASH = Pattern.compile("^\\d{1,2}[/-]\\S{3}[/-]\\d{2,4}\\s+\\d{2}.\\d{2}.\\d{2}\\s*$");
	private static final Pattern DD_MMM_HHMM_SLASH = Pattern.compile("^\\d{1,2}[/-]\\S{3}[/-]\\d{2,4}\\s+\\d{2}.\\d{2}\\s*$");
	private static final Pattern DD_MMM_YYYY_SLASH = Pattern.compile("^\\d{1,2}[/-]\\S{3}[/-]\\d{2,4}\\s*$");
	
	private static final Pattern E_DD_MMM = Pattern.compile("^\\S{3}\\s+\\d{1,2}\\s+\\S{3}\\s+\\d{4}\\s*$");
	private static final Pattern E_MMM_DD = Pattern.compile("^\\S{3}\\s+\\S{3}\\s+\\d{1,2}\\s+\\d{2}.\\d{2}.\\d{2}\\s+\\d{4}\\s*$");
	
	private static final Pattern DD_DD_DD = Pattern.compile("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{2}\\s*");
	private static final Pattern DD_MMM_DD = Pattern.compile("^\\d{1,2}[/-]?\\S{3}[/-]?\\d{2}\\s*"); // also ddMMMyy
	
	public static final String ITALIAN_LOCALE = "it";
	public static final String ENGLISH_LOCALE = "en";
	public static final String AMERICAN_LOCALE = "us";
	public static final String GERMAN_LOCALE = "de";
	public static final String FRENCH_LOCALE = "fr";
	public static final String GREEK_LOCALE = "gk";
	public static final String DUTCH_LOCALE = "nl";
	public static final String DANISH_LOCALE = "da";
	public static final String FINNISH_LOCALE = "fi";
	public static final String NORWEGIAN_LOCALE = "no";
	public static final String AUSTRIAN_LOCALE = "au";

	private static String DEFAULT_LOCALE = ENGLISH_LOCALE; 
	
	
	private Locale instance_locale; // The locale for this DateUtil instance.
	private DSTCache cache; 
	private TimeZone tz;  // The time zone where all operations are made.
	
	private boolean formatwithtz; // Set to true if you want to apply the STD_ETL_DATE_FORMAT_TIME_ZONE instead of STD_ETL_DATE_FORMAT
	private String customFormat;
	/**
	 * Creates a new instance with the given locale.
	 * @param locale The locale for this DateUtil instance. 
	 */
	public DateUtil(String locale) {
		formatwithtz = false;
		customFormat = "";
		
		// A null code falls back to the static DEFAULT_LOCALE, which setDefaultLocale changes for
		// every instance created afterwards.
		if(locale == null){
			locale = DEFAULT_LOCALE;
		}
		instance_locale = translateLocale(locale);
		
		Log.put("[DateUtil] using locale " + locale, 20);
		cache = DSTCache.getInstance();
	}
	
	/**
	 * Set the time zone for all operations in this instance.
	 * @param timezone The time zone for this instance.
	 */
	public void setTimeZone(TimeZone timezone) {
		tz = timezone;
	}
	/**
	 * 
	 * @param val If True thedate will be formatted with timezone offset from GMT
	 */
	public void formatTSWithTimeZone(boolean val) {
		formatwithtz = val;
	}
	
	public void setCustomDateFormat(String customFormat)
	{
		this.customFormat = customFormat;
	}
	
	/**
	 * Parses the given string using the custom date format.
	 * 
	 * @param dateString The date string to be parsed.
	 * @return The parsed date, or null if no custom format is set, the string is empty or parsing fails.
	 */
	public Date parseDateStingUsingCustomFormat(String dateString)
	{
		if(customFormat.isEmpty())
			return null;
		
		if(dateString.isEmpty())
			return null;
		
		try
		{
			// This formatter uses the JVM default locale and time zone, not instance_locale or tz.
			DateFormat formatter = new SimpleDateFormat(customFormat);
		    return formatter.parse(dateString);
		}
		catch(Exception e)
		{
			return null;
		}
		
	}
	
	
	/**
	 * Parses a timestamp string in m/any of various formats 
	 * and returns a timestamp in the currently defined STD_ETL_DATE_FORMAT format.
	 * 
	 * @param timestamp The timestamp to be parsed.
	 * @return A formatted timestamp as a String.
	 * @throws ParseException
	 */
	public String readTimestamp(String timestamp) throws ParseException {	
		String retval = null;
		Date retdate = null;
		
		
		// With a custom format set, the pattern detection below is skipped and an unparsable
		// string yields null instead of ParseException.
		if(StringTools.isEmpty(customFormat))
		{
		
			// Without a custom format, a string already in "yyyy-MM-dd HH:mm:ss +hhmm" form is
			// returned as is, with neither tz nor formatwithtz applied. That is the shape written
			// when formatwithtz is true, so such output passes back through unchanged.
			if(isStdEtlFormatWithTzOffset(timestamp))
				return timestamp;
			
			retdate = readTimestampReturnObject(timestamp);			
		}
		else
			retdate = parseDateStingUsingCustomFormat(timestamp);
		
		if(retdate != null)
			retval = formatTimestampWithDefinedTZ(retdate);
		
		
		return retval;
	}
	
	private boolean isStdEtlFormatWithTzOffset(String ts) {
		Matcher match = null;
		match = YYYY_MM_DD_HHMMSS_TZ.matcher(ts);
		
		if(match.find())
		{
			return true;
		}
		
		return false;
	}

	/**
	 * 
	 * @param timestamp The String containing ts to be parsed.
	 * @return A java.util.Date object
	 * @throws ParseException
	 */
	public Date readTimestampReturnObject(String timestamp) throws ParseException {
		Date ret_date = null;

		// A null timestamp throws NullPointerException here, outside the try, rather than
		// ParseException.
		timestamp = timestamp.trim();
		
		try {
				// Order matters here. The millisecond form is tried first, then the numeric
				// patterns, then the name-based patterns, then the ISO form with 'T', and the
				// first non-null result wins.
				ret_date = findStdETLFormat(timestamp);
	
				if(ret_date == null)
				{
					ret_date = findCustomFormats(timestamp);
		
					if(ret_date == null)
					{
						ret_date = findCustomFormatWithNames(timestamp);

						if(ret_date == null)
						{
							// fall back to the compact ISO form with a 'T' separator
							SimpleDateFormat iSOCompact = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							
							// Only this last fallback reads the string in tz. All earlier formats
							// parse in the JVM default zone.
							if(tz != null)
								iSOCompact.setTimeZone(tz);
							
							ret_date = iSOCompact.parse(timestamp);
						}
					}
				
				}
			
		} 
		catch(Exception e)
		{
			// Every failure is reported as ParseException at offset 0. This includes the ISO parse
			// and any runtime exception from the helpers.
			throw new ParseException("Error parsing string " + timestamp,0);
		}
		
		return ret_date;
	}
	
	/**
	 * Formats a Date in the currently defined STD_ETL_DATE_FORMAT format.
	 * 
	 * @param timestamp The date to be converted.
	 * @return A formatted timestamp as a String.
	 */
	public String readTimestamp(Date timestamp) {
		String retval = null;
		if (timestamp != null) {
			retval = formatTimestampWithDefinedTZ(timestamp);
		}

		return retval;
	}
	
	/**
	 * Parses the given STD_ETL_DATE_FORMAT timestamp and writes it using the given format.
	 * 
	 * @param timestamp The timestamp to be formatted.
	 * @param format The requested format; if null the timestamp is returned unchanged.
	 * @return The formatted timestamp as a String.
	 */
	public String writeTimestamp(String timestamp, String format) {
		if (format != null) {
			String retval = null;
			// The input must be in STD_ETL_DATE_FORMAT, otherwise the result is null.
			Date ret_date = parseString(timestamp, STD_ETL_DATE_FORMAT);
			if (ret_date != null) {
				retval = formatTimestamp(ret_date, format);
			}
			return retval;
		}
		return timestamp;
	}
	
	/**
	 * Calculates the difference between the timestamp of two dates.
	 * 
	 * @param to The timestamp of date to which difference is to be calculated.
	 * @param since The timestamp of date from which difference is to be calculated.
	 * @return The difference between the given timestamps in millisconds.
	 */
	public long diffTs(String to, String since) {
		Date to_d = parseString(to, STD_ETL_DATE_FORMAT);
		Date since_d = parseString(since, STD_ETL_DATE_FORMAT);
		// Both strings must be in STD_ETL_DATE_FORMAT. When either fails to parse the result is
		// -1, the same value a real difference of -1 ms gives.
		if (to_d != null && since_d != null) {
			return (to_d.getTime() - since_d.getTime());
		}
		return -1;
	}
	
	/**
	 * Adds seconds to the given timestamp.
	 * 
	 * @param timestamp The timestamp to be modified.
	 * @param seconds The amount of seconds to add. Can be a negative number.
	 * @return The timestamp String with the new date.
	 */
	public String addSeconds(String timestamp, int seconds) {
		return add(timestamp, seconds, Calendar.SECOND, STD_ETL_DATE_FORMAT);
	}
	
	/**
	 * Adds hours to the given timestamp.
	 * 
	 * @param timestamp The timestamp to be modified.
	 * @param hours The amount of hours to add. Can be a negative number.
	 * @return The timestamp String with the new date.
	 */
	public String addHours(String timestamp, int hours) {
		// Calendar.HOUR adds whole hours and carries into the date, so 25 hours moves one day and
		// one hour ahead.
		return add(timestamp, hours, Calendar.HOUR, STD_ETL_DATE_FORMAT);
	}
	
	/**
	 * Adds days to the given timestamp.
	 * 
	 * @param timestamp The timestamp to be modified.
	 * @param days The amount of days to add. Can be a negative number.
	 * @return The timestamp String with the new date.
	 */
	public String addDays(String timestamp, int days) {
		return add(timestamp, days, Calendar.DATE, STD_ETL_DATE_FORMAT);
	}
	
	/**
	 * Adds milliseconds to the given timestamp.
	 * 
	 * @param timestamp The timestamp to be modified.
	 * @param milliseconds The amount of millieconds to add. Can be a negative number.
	 * @return The timestamp String with the new date.
	 */
	public String addMillis(String timestamp, int milliseconds) {
		return add(timestamp, milliseconds, Calendar.MILLISECOND, STD_ETL_DATE_FORMAT_MILLIS);
	}
	    		
	public String getPastDate(int days) {
		Date now = new Date();
	    long nowts = now.getTime();
	    // The long literal keeps the product from overflowing. As int, 25 days would give
	    // 2,160,000,000, above the int maximum of 2,147,483,647. Days are fixed 24-hour spans, so
	    // crossing a DST change shifts the wall-clock hour by one.
	    nowts -= (86400000L * days);
	    now.setTime(nowts);
	    return formatTimestamp(now,STD_ETL_DATE_FORMAT);
	}
	
	/**
	 * Returns a formatted date string reflecting the given date relocated to the requested 
	 * timezone.
	 * @param d The date to format.
	 * @param z The requested timezone.
	 * @return A String containing the formatted date in the requested timezone.
	 */
	public String relocateTs(Date d, TimeZone z) {
		// This ignores tz and formatwithtz. The output always carries the offset of z and uses the
		// JVM default locale.
		SimpleDateFormat sdf = new SimpleDateFormat(
				STD_ETL_DATE_FORMAT_TIME_ZONE); // yyyy-MM-dd HH:mm:ss Z
		sdf.setTimeZone(z);
		return sdf.format(d);
	}

	/**
	 * Performs an add operation on the given timestamp.
	 * 
	 * @param timestamp The timestamp to be modified.
	 * @param val The amount to be added
	 * @param calendar_idx The number associated with what is to be added (using the Calendar.X constants). Usually a Calendar.X constant.
	 * @param format The format the timestamp is read (or else STD_ETL_DATE_FORMAT) and written in.
	 * @return A string with the modified timestamp formatted in the given format, with the offset when formatwithtz is set
	 */
	private String add(String timestamp, int val, int calendar_idx, String format) {
		Date ret_date = null;
		// Read in tz, the zone the result is written in (the JVM default zone when tz is unset).
		SimpleDateFormat in = new SimpleDateFormat(format, instance_locale);
		if (tz != null)
			in.setTimeZone(tz);
		if (timestamp != null && !"".equals(timestamp)) {
			ret_date = in.parse(timestamp, new ParsePosition(0));
			if (ret_date == null) {
				in.applyPattern(STD_ETL_DATE_FORMAT);
				ret_date = in.parse(timestamp, new ParsePosition(0));
			}
		}
		if (ret_date != null) {
			// The calendar works in the same zone, so adding days keeps the wall-clock time there
			// across a DST change.
			Calendar c = Calendar.getInstance(in.getTimeZone());
			c.setTime(ret_date);
			c.add(calendar_idx, val); // as an instance of Calendar.X indicates
										// what is to be added.
			return formatTimestamp(c.getTime(), formatwithtz ? format + " Z" : format);
		}
		return null;
	}
	
	/**
	 * Returns the current timestamp in the currently defined STD_ETL_DATE_FORMAT format.
	 * @return The current timestamp as a formatted String.
	 */
	public String now() {
		return formatTimestampWithDefinedTZ(new Date());
	}
	/**
	 * Parses the given string to a Date.
	 * 
	 * @param string_date The date in string form.
	 * @param format The format of the given date.
	 * @return The date as a Date object.
	 */
	private Date parseString(String string_date, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, instance_locale);
		// Parsing never throws. A string that does not match gives null, text after the matched
		// pattern is ignored, and the JVM default time zone is used because tz is never applied
		// here. So a trailing ".123" is silently dropped when read with STD_ETL_DATE_FORMAT.
		return (formatter.parse(string_date, new ParsePosition(0)));
	}
	/**
	 * Checks whether today is a DST change day and the change hour has been reached.
	 * @return	1 on the DST begin day from 02:00 on,<br>
	 * 			-1 on the DST end day from 03:00 on,<br>
	 * 			0 otherwise.
	 */
	public int isDSTChange() {
		String year;
		String hour;
		Date[] dates;
		String curdate;
		String dstbegin;
		String dstend;
		int dstOffset = 0;

		year = formatTimestamp(new Date(), YYYY_FORMAT);
		hour = formatTimestamp(new Date(), HH_FORMAT);

		/*
		 * Get DST begin and end dates from DSTCache
		 */
		dates = cache.getDSTDates(Integer.parseInt(year));

		// Dates are compared as yyyy-MM-dd strings in tz, or in the JVM default zone when tz is
		// null. If both checks held, -1 would win because it is assigned last.
		curdate = formatTimestamp(new Date(), YYYY_MM_DD_FORMAT);
		dstbegin = formatTimestamp(dates[0], YYYY_MM_DD_FORMAT);
		dstend = formatTimestamp(dates[1], YYYY_MM_DD_FORMAT);

		// 02 and 03 are octal literals equal to 2 and 3. A leading-zero value such as 08 would not
		// compile.
		if (curdate.equals(dstbegin) && Integer.parseInt(hour) >= 02) {
			dstOffset = 1;
		}

		if (curdate.equals(dstend) && Integer.parseInt(hour) >= 03) {
			dstOffset = -1;
		}

		return dstOffset;
	}

	/**
	 * Applies the given format to the given timestamp.
	 * 
	 * @param date The origina timetamp as a java.util.Date object.
	 * @param format The format to be applied to the date string.
	 * @return The formatted timestamp as a String.
	 */
	private String formatTimestamp(Date date, String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, instance_locale);
		if (tz != null) {
			formatter.setTimeZone(tz);
		}
		return formatter.format(date);
	}
	
	/**
	 * Applies the currently defined format (STD_ETL_DATE_FORMAT by default) to the given timestamp.
	 * 
	 * @param date The origina timetamp as a java.util.Date object.
	 * @return The formatted timestamp as a String.
	 */
	private String formatTimestampWithDefinedTZ(Date date) {
		SimpleDateFormat format;
		
		// The " Z" form appends a numeric offset such as +0100, which isStdEtlFormatWithTzOffset
		// recognises when the string is read back.
		if(formatwithtz)
			format = new SimpleDateFormat(STD_ETL_DATE_FORMAT_TIME_ZONE, instance_locale);
		else
			format = new SimpleDateFormat(STD_ETL_DATE_FORMAT, instance_locale);
		
		// With tz unset, output is in the JVM default zone.
		if (tz != null) {
			format.setTimeZone(tz);
		}
		return format.format(date);
	}
	
	/**
	 * Parses a timestamp string in m/any of various numeric formats.
	 * 
	 * @param date The timestamp to be parsed.
	 * @return The parsed date, or null if no known format matches.
	 */
	private Date findCustomFormats(String date) {
		Matcher match = null;
		// DD_DD_DD is anchored only at the start, so it also matches the first eight characters of
		// a day-first date with a four-digit year. The "yy" format it selects still reads a
		// four-digit year literally, while a two-digit year is placed in the window from 80 years
		// before to 20 years after the present.
		Matcher twoDigitYear = DD_DD_DD.matcher(date);
		boolean isAmerican = false;
		// Only a Locale.US instance reads numeric dates month first, and every other locale reads
		// them day first. The year-first patterns further down ignore this flag.
		if (Locale.US.equals(instance_locale)) {
			isAmerican = true;
		}
		
		match = DD_MM_YYYY_HHMMSS_AM.matcher(date);
		// Patterns are tried from most to least specific and the first match returns. The AM check
		// must come before HHMMSS_S, because "." in these patterns matches any character and
		// "10:20:30 45" fits both.
		if (match.find()) {
			// Dashes become slashes so one format covers both separators, and dots become colons
			// so "10.20.30 PM" also parses.
			date = date.replace("-", "/");
			date = date.replace(".", ":");
			if (!isAmerican) {
				String format = TIMESTAMP_SQL_SLASH_AM_FORMAT;
				// Each branch calls find() on twoDigitYear at most once. A second call on the same
				// matcher would resume after the first match and return false.
				if (twoDigitYear.find()) {
					format = TIMESTAMP_SQL_SLASH_AM_FORMAT.replace(YYYY_FORMAT,
							"yy");
				}
				return parseString(date, format);
			}
			String format = TIMESTAMP_SQL_SLASH_AM_US_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_SQL_SLASH_AM_US_FORMAT.replace(
						YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = DD_MM_YYYY_HHMMSS_S.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			// 'S' reads a count of milliseconds, so the fraction is padded to three digits (.5 is 500)
			date = date.substring(0, match.start(1)) + (match.group(1) + "00").substring(0, 3);
			if (!isAmerican) {
				String format = TIMESTAMP_SQL_SLASH_MILLIS_FORMAT;
				if (twoDigitYear.find()) {
					format = TIMESTAMP_SQL_SLASH_MILLIS_FORMAT.replace(YYYY_FORMAT,
							"yy");
				}
				return parseString(date, format);
			}
			String format = TIMESTAMP_SQL_SLASH_MILLIS_US_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_SQL_SLASH_MILLIS_US_FORMAT.replace(
						YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = DD_MM_YYYY_HHMMSS.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			date = date.replace(".", ":");
			if (!isAmerican) {
				String format = DD_MM_YYYY_HHMMSS_SLASH_FORMAT;
				if (twoDigitYear.find()) {
					format = DD_MM_YYYY_HHMMSS_SLASH_FORMAT.replace(YYYY_FORMAT,
							"yy");
				}
				return parseString(date, format);
			}
			String format = TIMESTAMP_SQL_SLASH_US_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_SQL_SLASH_US_FORMAT.replace(YYYY_FORMAT,
						"yy");
			}
			return parseString(date, format);
		}
		match = DD_MM_YYYY_HHMM.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			date = date.replace(".", ":");
			if (!isAmerican) {
				String format = TIMESTAMP_SQL_SLASH_HHMM_FORMAT;
				if (twoDigitYear.find()) {
					format = TIMESTAMP_SQL_SLASH_HHMM_FORMAT.replace(YYYY_FORMAT,
							"yy");
				}
				return parseString(date, format);
			}
			String format = TIMESTAMP_SQL_SLASH_HHMM_US_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_SQL_SLASH_HHMM_US_FORMAT.replace(
						YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = DD_MM_YYYY_HH.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			if (!isAmerican) {
				String format = TIMESTAMP_SQL_SLASH_HH_FORMAT;
				if (twoDigitYear.find()) {
					format = TIMESTAMP_SQL_SLASH_HH_FORMAT.replace(YYYY_FORMAT, "yy");
				}
				return parseString(date, format);
			}
			String format = TIMESTAMP_SQL_SLASH_HH_US_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_SQL_SLASH_HH_US_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = DD_MM_YYYY.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			if (!isAmerican) {
				String format = DD_MM_YYYY_SLASH_FORMAT;
				if (twoDigitYear.find()) {
					format = DD_MM_YYYY_SLASH_FORMAT.replace(YYYY_FORMAT,
							"yy");
				}
				return parseString(date, format);
			}
			String format = MM_DD_YYYY_SLASH_FORMAT;
			if (twoDigitYear.find()) {
				format = MM_DD_YYYY_SLASH_FORMAT.replace(YYYY_FORMAT,
						"yy");
			}
			return parseString(date, format);
		}
		match = YYYY_MM_DD_HHMMSS_AM.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			String format = TIMESTAMP_YYYY_AM_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_YYYY_AM_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		
		match = YYYY_MM_DD_HHMMSS.matcher(date);
		if (match.find()) {
			// The trailing ".*" in the pattern accepts any suffix, which parseString then ignores.
			// Slashes become dashes to fit STD_ETL_DATE_FORMAT.
			date = date.replace("/", "-");
			String format = STD_ETL_DATE_FORMAT;
			if (twoDigitYear.find()) {
				format = STD_ETL_DATE_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = YYYY_MM_DD_HHMM.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			String format = TIMESTAMP_YYYY_HHMM_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_YYYY_HHMM_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = YYYY_MM_DD_HH.matcher(date);
		if (match.find()) {
			date = date.replace("-", "/");
			String format = TIMESTAMP_YYYY_HH_FORMAT;
			if (twoDigitYear.find()) {
				format = TIMESTAMP_YYYY_HH_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = YYYY_MM_DD.matcher(date);
		if (match.find()) {
			// yyyy/MM/dd
			date = date.replace("-", "/");
			String format = YYYY_MM_DD_SLASH_FORMAT;
			if (twoDigitYear.find()) {
				format = YYYY_MM_DD_SLASH_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		
		return null;
	}
	
	/**
	 * Parses a timestamp string with milliseconds using the
	 * STD_ETL_DATE_FORMAT = yyyy-MM-dd HH:mm:ss 
	 * 
	 * @param date The timestamp to be parsed.
	 * @return The parsed date, or null if the format does not match.
	 */
	private Date findStdETLFormat(String date) {
		Matcher match = null;
		// "." matches any character, so this accepts seconds followed by any one separator and one
		// to three digits. Parsing with STD_ETL_DATE_FORMAT stops after the seconds, so the
		// fraction is not kept.
		match = YYYY_MM_DD_HHMMSS_S.matcher(date);
		if (match.find()) {
			date = date.replace("/", "-");
			return parseString(date, STD_ETL_DATE_FORMAT);
		}
		
		return null;
	}

	/**
	 * Parses a timestamp string in m/any of various formats containing month or day names.
	 * 
	 * @param date The timestamp to be parsed.
	 * @return The parsed date, or null if no known format matches.
	 */
	private Date findCustomFormatWithNames(String date) {
		Matcher match = null;
		match = DD_MMM_YYYY.matcher(date);
		if (match.find()) {
			// Month names are read in instance_locale, so an abbreviation only parses in a locale
			// whose month names it uses.
			Matcher twoDigitYear = DD_MMM_DD.matcher(date);
			String format = DD_MMM_YYYY_FORMAT;
			if (twoDigitYear.find()) {
				format = DD_MMM_YYYY_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = DD_MMM_HHMMSS.matcher(date);
		if (match.find()) {
			Matcher twoDigitYear = DD_MMM_DD.matcher(date);
			String format = DD_MMM_HHMMSS_FORMAT;
			if (twoDigitYear.find()) {
				format = DD_MMM_HHMMSS_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}
		match = DD_MMM_HHMM.matcher(date);
		if (match.find()) {
			Matcher twoDigitYear = DD_MMM_DD.matcher(date);
			String format = DD_MMM_HHMM_FORMAT;
			if (twoDigitYear.find()) {
				format = DD_MMM_HHMM_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			return parseString(date, format);
		}

		match = DD_MMM_YYYY_SLASH.matcher(date);
		if (match.find()) {
			Matcher twoDigitYear = DD_MMM_DD.matcher(date);
			String format = DD_MMM_YYYY_SLASH_FORMAT;
			if (twoDigitYear.find()) {
				format = DD_MMM_YYYY_SLASH_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			date = date.replace("-", "/");
			return parseString(date, format);
		}
		match = DD_MMM_HHMMSS_SLASH.matcher(date);
		if (match.find()) {
			Matcher twoDigitYear = DD_MMM_DD.matcher(date);
			String format = DD_MMM_HHMMSS_SLASH_FORMAT;
			if (twoDigitYear.find()) {
				format = DD_MMM_HHMMSS_SLASH_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			date = date.replace("-", "/");
			date = date.replace(".", ":");
			return parseString(date, format);
		}
		match = DD_MMM_HHMM_SLASH.matcher(date);
		if (match.find()) {
			Matcher twoDigitYear = DD_MMM_DD.matcher(date);
			String format = DD_MMM_HHMM_SLASH_FORMAT;
			if (twoDigitYear.find()) {
				format = DD_MMM_HHMM_SLASH_FORMAT.replace(YYYY_FORMAT, "yy");
			}
			date = date.replace("-", "/");
			date = date.replace(".", ":");
			return parseString(date, format);
		}
		
		// Day and month names here are also read in instance_locale.
		match = E_DD_MMM.matcher(date);
		if (match.find()) {
			return parseString(date, E_DD_MMM_FORMAT);
		}
		match = E_MMM_DD.matcher(date);
		if (match.find()) {
			return parseString(date, E_MMM_DD_FORMAT);
		}
		return null;
	}
	
	/**
	 * Sets the default locale, which is used as the starting locale if none is given to the constructor. 
	 * @param default_locale The locale to be used each time a DateUtil instance is created.
	 */
	public static void setDefaultLocale(String default_locale){
		// Only instances constructed after this call are affected, not existing ones.
		DEFAULT_LOCALE = default_locale;
	}
	
	/**
	 * Returns the default locale being used.
	 * @return The default locale.
	 */
	public static String getDefaultLocale(){
		return DEFAULT_LOCALE;
	}
	
	public void getInstanceLocale(String language, String country){
		// This replaces the locale used by all later parsing and formatting. Month-first numeric
		// dates apply only when the result equals Locale.US.
		instance_locale = new Locale(language,country);
	}
	/**
	 * Translates a given locale code to its locale counter part.
	 * @param locale The locale code.
	 * @return The equivalent Locale.
	 */
	private Locale translateLocale(String locale) {
		Locale loc = null;
		
		if(ITALIAN_LOCALE.equals(locale)){
			loc = Locale.ITALIAN; 
		} else if(ENGLISH_LOCALE.equals(locale)){
			loc = Locale.ENGLISH; 
		} else if(AMERICAN_LOCALE.equals(locale)){
			loc = Locale.US;
		} else if (FRENCH_LOCALE.equals(locale)) {
			loc = Locale.FRENCH;
		} else if (GERMAN_LOCALE.equals(locale)) {
			loc = Locale.GERMAN; 
		} else if (GREEK_LOCALE.equals(locale)) {
			loc = new Locale("el","GR"); 
		} else if (AUSTRIAN_LOCALE.equals(locale)) {
			loc = new Locale("DE","AT");
		} else if (NORWEGIAN_LOCALE.equals(locale)) {
			loc = new Locale("no","NO");
		} else if (DANISH_LOCALE.equals(locale)) {
			loc = new Locale("da","DK");
		} else if (DUTCH_LOCALE.equals(locale)) {
			loc = new Locale("nl","NL");
		}else{
			// Unrecognised codes, including FINNISH_LOCALE which has no branch, get the JVM
			// default locale.
			loc = Locale.getDefault();
		}
		return loc; 
	}
}
