package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class that implements PopupFormatValue, which handles formatting date fields
 * for presentation to the end user. This includes fields that are represented
 * as milliseconds since the start of the epoch, as well as
 * java.util.Date objects. By default, objects are formatted using
 * the current locale of the system that is running this code.
 */

public class PopupDateFormatValue extends PopupFormatValue {
	public enum DATE_FORMAT {
		SHORTDATE, SHORTMONTHYEAR, LONGMONTHDAYYEAR, DAYSHORTMONTHYEAR, LONGDATE, SHORTDATESHORTTIME, SHORTDATESHORTTIME24, LONGMONTHYEAR, YEAR;
	}

	/**
	 * One SimpleDateFormat is shared by every call on this instance, and SimpleDateFormat is not
	 * thread-safe.
	 */
	SimpleDateFormat format = null;

	/**
	 * Construct a PopupDateFormatValue to format date values.
	 */
	public PopupDateFormatValue() {
		// Starts with the default-locale pattern. setFormat(DATE_FORMAT) later replaces this
		// pattern in place.
		this.format = new SimpleDateFormat();

	}

	/**
	 * Construct a PopupDateFormatValue with a specific date format.
	 * 
	 * @param format
	 *            Specifies the DATE_FORMAT of how the date value will be
	 *            returned.
	 */
	public PopupDateFormatValue(DATE_FORMAT format) {
		// this() must run first so that format is non-null before setFormat applies a pattern to
		// it.
		this();
		this.setFormat(format);
	}

	/**
	 * Retrieve the java.text.SimpleDateFormat object used to format date field
	 * values.
	 * 
	 * @return java.text.SimpleDateFormat object.
	 */
	public SimpleDateFormat getFormat() {
		return format;
	}

	/**
	 * Set the java.text.SimpleDateFormat object used to format date field
	 * values.
	 * 
	 * @param format
	 *            Specifies the java.text.SimpleDateFormat object.
	 */
	public void setFormat(SimpleDateFormat format) {
		// Replaces the formatter object. A later setFormat(DATE_FORMAT) changes the pattern of the
		// object passed here.
		this.format = format;
	}

	/**
	 * Set the format that the date field will be returned in.
	 * 
	 * @param format
	 *            Specifies the DATE_FORMAT value to be used for returning the
	 *            value.
	 */
	public void setFormat(DATE_FORMAT format) {
		// A null or unlisted DATE_FORMAT falls through to the IllegalArgumentException below.
		if (DATE_FORMAT.SHORTDATE.equals(format)) {
			this.format.applyPattern("MM/dd/yyyy");
		} else if (DATE_FORMAT.LONGMONTHDAYYEAR.equals(format)) {
			this.format.applyPattern("MMMM dd, yyyy");
		} else if (DATE_FORMAT.SHORTMONTHYEAR.equals(format)) {
			this.format.applyPattern("MMM yyyy");
		} else if (DATE_FORMAT.DAYSHORTMONTHYEAR.equals(format)) {
			this.format.applyPattern("dd MMM yyyy");
		} else if (DATE_FORMAT.LONGDATE.equals(format)) {
			this.format.applyPattern("EEEE, MMMM dd, yyyy");
		} else if (DATE_FORMAT.SHORTDATESHORTTIME.equals(format)) {
			this.format.applyPattern("MM/dd/yyyy h:mm a");
		} else if (DATE_FORMAT.SHORTDATESHORTTIME24.equals(format)) {
			this.format.applyPattern("MM/dd/yyyy HH:mm");
		} else if (DATE_FORMAT.LONGMONTHYEAR.equals(format)) {
			this.format.applyPattern("MMMM yyyy");
		} else if (DATE_FORMAT.YEAR.equals(format)) {
			this.format.applyPattern("yyyy");
		} else {
			throw new IllegalArgumentException("Invalid format");
		}
	}

	/**
	 * This method allows for formatting dates as a localized String. It
	 * supports java.util.Date and java.lang.Long objects.
	 * 
	 * @param value
	 *            containing the field to be represented in the local format.
	 * @return String containing the date in the configured local format. An
	 *         empty String if the parameter is null.
	 */
	@Override
	public String formattedValue(Object value) {
		if (value == null) {
			return "";
		}
		// A Long is read as milliseconds since the epoch and shown in the default time zone. For
		// example, 0L is midnight 1 January 1970 UTC. Integer and other Number types are not
		// converted. They fall through to toString().
		if (value instanceof Long) {
			return this.format.format(new Date(((Long) value).longValue()));
		}
		if (value instanceof Date) {
			return this.format.format((Date) value);
		} else {
			// Values that are neither Long nor Date are not formatted, only turned into text.
			return value.toString();
		}
	}

}
