/*
 * Parses a pop-up definition with PopupInfo.fromJson, which is given a parser that has not been
 * advanced. The tests check its field infos, its media infos and the number and date formatters
 * they carry. Expected strings are written for the US locale, which setUp makes the default before
 * each test and the Turkish test restores in its finally block.
 */
package com.esri.core.map.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A pop-up info read from JSON formats number and date values. */
@RunWith(RobolectricTestRunner.class)
public class PopupInfoTest {

	/**
	 * Three field infos: POP with two decimal places and digit grouping, FOUNDED with a short
	 * date, and NAME with a null format plus an unknown nested member that parsing must pass over.
	 * The single media info is a pie chart over fields A and B.
	 */
	static final String JSON = "{\"title\":\"{NAME}\",\"description\":null,\"showAttachments\":true,"
			+ "\"fieldInfos\":[{\"fieldName\":\"POP\",\"label\":\"Population\",\"visible\":true,\"isEditable\":false,"
			+ "\"format\":{\"places\":2,\"digitSeparator\":true}},"
			+ "{\"fieldName\":\"FOUNDED\",\"label\":\"Founded\",\"visible\":true,\"format\":{\"dateFormat\":\"shortDate\"}},"
			+ "{\"fieldName\":\"NAME\",\"label\":\"Name\",\"visible\":true,\"format\":null,\"unknown\":{\"a\":[1]}}],"
			+ "\"mediaInfos\":[{\"title\":\"Ages\",\"type\":\"piechart\",\"value\":{\"fields\":[\"A\",\"B\"]}}]}";

	@Before
	public void setUp() {
		// The expected grouping commas and month-first dates are US conventions, so each test
		// starts from that default.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void parsesAndFormatsNumbersAndDates() throws Exception {
		PopupInfo info = PopupInfo.fromJson(EsriJsonUtils.createJsonParserFromString(JSON));
		assertEquals("{NAME}", info.getTitle());
		assertEquals(3, info.getFieldInfos().length);
		assertEquals(PopupMediaInfo.MEDIA_TYPE.PIECHART, info.getMediaInfos()[0].getType());
		assertEquals("B", ((PopupChartMediaValue) info.getMediaInfos()[0].getValue()).getFields()[1]);

		PopupFormatValue number = info.getFieldInfo("POP").getFormat();
		// 1234567.891 rounded to two places is 1234567.89, and digit separation adds the commas.
		assertEquals("1,234,567.89", number.formattedValue(1234567.891));
		// whole values show no fraction; non-numbers are passed through
		assertEquals("5", number.formattedValue(5.0));
		assertEquals("n/a", number.formattedValue("n/a"));

		Calendar day = Calendar.getInstance();
		// Clearing first zeroes every field, so the instant carries no stray seconds or
		// milliseconds from the current time.
		day.clear();
		day.set(2001, Calendar.MARCH, 5, 14, 30);
		PopupFormatValue date = info.getFieldInfo("FOUNDED").getFormat();
		// A Long of milliseconds and a Date for the same instant must give the same text.
		assertEquals("03/05/2001", date.formattedValue(day.getTimeInMillis()));
		assertEquals("03/05/2001", date.formattedValue(day.getTime()));
		assertEquals("", date.formattedValue(null));
		assertNull(info.getFieldInfo("NAME").getFormat());
	}

	/** Type and format names read the same under a Turkish locale; a null media list is no list. */
	@Test
	public void parsesUnderATurkishLocaleAndWithNullMedia() throws Exception {
		// Under tr-TR, upper-casing with the default locale turns i into a dotted capital İ, so a
		// name such as piechart would no longer match PIECHART. These assertions hold only if
		// names are matched without that locale.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			PopupInfo info = PopupInfo.fromJson(EsriJsonUtils.createJsonParserFromString(
					JSON.replace("shortDate", "shortDateShortTime")));
			assertEquals(PopupMediaInfo.MEDIA_TYPE.PIECHART, info.getMediaInfos()[0].getType());
			assertTrue(info.getFieldInfo("FOUNDED").getFormat() instanceof PopupDateFormatValue);
		} finally {
			// Restoring the locale here keeps the later parse and other tests on the US locale
			// even when an assertion above fails.
			Locale.setDefault(Locale.US);
		}
		// A null mediaInfos value must leave getMediaInfos null rather than an empty array, while
		// the showAttachments member after it is still read.
		PopupInfo info = PopupInfo.fromJson(EsriJsonUtils.createJsonParserFromString(
				"{\"title\":\"T\",\"mediaInfos\":null,\"showAttachments\":true}"));
		assertTrue(info.isShowAttachments());
		assertNull(info.getMediaInfos());
	}

	@Test
	public void dateFormatsFollowTheirPattern() {
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2001, Calendar.MARCH, 5, 14, 30);
		Long millis = day.getTimeInMillis();
		// Each pattern is applied to the same instant: the 12-hour form shows 2:30 PM and the
		// 24-hour form shows 14:30.
		assertEquals("March 2001", new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.LONGMONTHYEAR).formattedValue(millis));
		assertEquals("03/05/2001 2:30 PM", new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.SHORTDATESHORTTIME).formattedValue(millis));
		assertEquals("03/05/2001 14:30", new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.SHORTDATESHORTTIME24).formattedValue(millis));
		assertEquals("05 Mar 2001", new PopupDateFormatValue(PopupDateFormatValue.DATE_FORMAT.DAYSHORTMONTHYEAR).formattedValue(millis));
		// Zero places and no digit separator print an Integer with neither a fraction nor commas.
		assertEquals("1234567", new PopupNumberFormatValue(0, false).formattedValue(1234567));
	}
}
