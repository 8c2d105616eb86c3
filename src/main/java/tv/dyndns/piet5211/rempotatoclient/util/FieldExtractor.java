/*
 * String searches over server replies without an XML parser: quoted attribute values, text between
 * plain tags, and the EPG request document, whose times come from TimeUtils.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class FieldExtractor {
	/**
	 * The value starts one character after fieldName, skipping its opening quote, and ends at the
	 * next quote: for token="ab12" it returns ab12. A missing field or closing quote gives an
	 * empty string.
	 */
	public static String extractValue(String result, String fieldName) {

		int index = result.indexOf(fieldName);
		if (index == -1) {
			return "";
		} else {
			int endIndex = result.indexOf("\"", index + fieldName.length() + 1);
			if (endIndex == -1) {
				return "";
			} else {
				return result.substring(index + fieldName.length() + 1, endIndex);
			}
		}

	}

	/**
	 * startCal is moved forward by startStopOffset hours, so the caller's calendar changes; with
	 * an offset of 3, each channel gets one EPGRequest whose StopTime is 3 hours of ticks after
	 * its StartTime.
	 */
	public static String buildEpgRequest(Calendar startCal, int startStopOffset, ArrayList<String> channels) {

		Long startTime = TimeUtils.unixMillisToTicks(startCal.getTimeInMillis());
		startCal.add(Calendar.HOUR, startStopOffset);
		Long endTime = TimeUtils.unixMillisToTicks(startCal.getTimeInMillis());

		Iterator<String> it = channels.iterator();

		String result = "<?xml version=\"1.0\" encoding=\"utf-16\"?><ArrayOfEPGRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";

		while (it.hasNext()) {

			result += "<EPGRequest> <TVServiceID>" + it.next() + "</TVServiceID>" + "<StartTime>" + startTime.toString() + "</StartTime>" + "<StopTime>"
					+ endTime.toString() + "</StopTime>" + " </EPGRequest>";

		}

		result += "</ArrayOfEPGRequest>";

		Log.i("xml", result);
		return 	result;

	}

	/**
	 * Matches only tags without attributes and takes the first opening and first closing tag; a
	 * null xml or a missing element gives an empty string.
	 */
	public static String extractElement(String xml, String elementName) {

		if (xml == null) {
			return "";
		}
		
		int beginIndex = xml.indexOf("<" + elementName + ">");
		int endIndex = xml.indexOf("</" + elementName + ">");

		if (beginIndex == -1 || endIndex == -1) {
			return "";
		}
		return xml.substring(beginIndex + ("<" + elementName + ">").length(), endIndex);

	}

	/**
	 * Unlike extractElement, this returns null for null xml and an empty list when no element is
	 * found.
	 */
	public static List<String> extractElements(String xml, String elementName) {

		List<String> result = new ArrayList<String>();

		if (xml != null) {
			while (true) {
				int beginIndex = xml.indexOf("<" + elementName + ">");
				int endIndex = xml.indexOf("</" + elementName + ">");

				if (beginIndex == -1 || endIndex == -1) {
					return result;
				}

				String singular = xml.substring(beginIndex + ("<" + elementName + ">").length(), endIndex);

				result.add(singular);

				// remove the element just read so the next one is found
				xml = xml.substring(endIndex + ("</" + elementName + ">").length());

			}
		} else {
			return null;
		}

	}

	public static boolean containsText(String xml, String text) {
		if (xml != null) {
			return xml.indexOf(text) != -1;
		} else {
			return false;
		}
	}
}
