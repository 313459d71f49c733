/*
 * Maps a vendor column type name to a coarse ColumnType category, and holds one column's name,
 * category, size and nullability in public fields.
 */
package com.lorvitec.cpit.etl;

public class ColumnMetadata {
	public static enum ColumnType {
		NUMERIC, VARCHAR, CHAR, TIMESTAMP, DATE, CLOB, BLOB, UNKNOWN;


		/**
		 * Lower-cases the name and tries the categories in order, so the first match wins; null or
		 * unmatched names give UNKNOWN. For example, "timestamp without time zone" gives
		 * TIMESTAMP, "timestamp(0) without time zone" gives DATE, and "interval" is excluded from
		 * the "int" prefix.
		 */
		public static ColumnType assignColumnType(String vendortype) {
			if (vendortype != null) {
				vendortype = vendortype.toLowerCase();
				if (vendortype.contains("varchar") || vendortype.contains("character varying"))
					return VARCHAR;
				else if (vendortype.equals("char"))
					return CHAR;
				// Numeric
				else if (vendortype.equals("numeric") || vendortype.equals("number") || vendortype.equals("integer") ||
					vendortype.equals("float") || vendortype.equals("double") || vendortype.equals("bigint") || vendortype.equals("smallint") || (vendortype.startsWith("int") && !vendortype.startsWith("interval")))
					return NUMERIC;
				else if (vendortype.equals("timestamp") || vendortype.contains("timestamp without"))
					return TIMESTAMP;
				else if (vendortype.equals("date") || vendortype.contains("timestamp(0) without"))
					return DATE;
				else if (vendortype.equals("clob"))
					return CLOB;
				else if (vendortype.equals("blob"))
					return BLOB;
			}
			return UNKNOWN;
		}

	};

	public String columnName;
	public ColumnType columnType;
	public long columnSize;
	public boolean isNullable;

}
