package com.lorvitec.util;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Turns the properties of a stored connection (CONNECTION_PROPS) into ETL extract keys.
 */
public class ConnectionUtil {

	public static final String EXTRACT_PREFIX = "extract.";
	public static final String EXTRACT_DATABASE_PREFIX = "extract.database.";

	/**
	 * A name that is already an extract key is kept; any other name, such as url, user, driver or
	 * password.secured, becomes extract.database.&lt;name&gt;.
	 */
	public static Properties getTranslatedConnectionProperties(Properties connProps, Integer connectionid, String connectionType) {
		Properties res = new Properties();
		for (Enumeration<?> e = connProps.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String key = name.startsWith(EXTRACT_PREFIX) ? name : EXTRACT_DATABASE_PREFIX + name;
			res.setProperty(key, connProps.getProperty(name));
		}
		return res;
	}
}
