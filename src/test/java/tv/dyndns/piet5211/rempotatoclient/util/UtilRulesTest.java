/*
 * Robolectric tests for helper rules used when talking to the server: pulling values out of XML
 * replies with FieldExtractor, building an EPG request body, converting between Unix milliseconds
 * and ticks, formatting dates in numbered styles, Base64 encoding, and a login answered by a page
 * that carries no result. The login test talks to a running server reached through
 * AppHarness.server() after AppHarness.setUpDone; the other tests are plain calls on literal
 * inputs.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.dyndns.piet5211.rempotatoclient.AppHarness;
import tv.dyndns.piet5211.rempotatoclient.ProfileDatabase;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void fieldExtractorReadsValuesAndElements() {
		String reply = "<LoginResult result=\"OK\" token=\"abc123\"/>";
		// extractValue returns the quoted text after the given name= without its quotes:
		// token="abc123" gives abc123.
		assertEquals("abc123", FieldExtractor.extractValue(reply, "token="));
		// An attribute that is not there gives an empty string rather than null, and a null reply
		// to extractElement does the same.
		assertEquals("", FieldExtractor.extractValue(reply, "missing="));
		assertEquals("yes", FieldExtractor.extractElement("<r><Success>yes</Success></r>", "Success"));
		assertEquals("", FieldExtractor.extractElement(null, "Success"));
		// extractElements returns the text of every matching element in document order, here three
		// string entries.
		assertEquals(Arrays.asList("a", "b", "c"),
				FieldExtractor.extractElements("<x><string>a</string><string>b</string><string>c</string></x>", "string"));
	}

	/**
	 * A child element inside string must be returned as raw text, <b>a</b>, and the search must go
	 * on after the closing tag so the second entry is still found.
	 */
	@Test
	public void elementsWithChildTagsAreEachReadOnce() throws Exception {
		// read on a daemon thread, so an endless read fails the wait instead of holding the test
		assertEquals(Arrays.asList("<b>a</b>", "b"), CompletableFuture.supplyAsync(() -> FieldExtractor.extractElements(
				"<x><string><b>a</b></string><string>b</string></x>", "string")).get(5, TimeUnit.SECONDS));
	}

	@Test
	public void aLoginAnsweredByAPageWithoutAResultFails() {
		AppHarness.setUpDone("0");
		// The login goes to a path the server does not serve, so the reply is an error page with
		// no result attribute; the call must report failure and hand back the failure text it was
		// given, failed, as errorMessage.
		DateFormatter.LoginResult login = DateFormatter.login(false, new ProfileDatabase(RuntimeEnvironment.getApplication()),
				AppHarness.server().getUrl() + "/nothing", false, "failed", "ok"); // the server's page "no such page"
		assertFalse(login.success);
		assertEquals("failed", login.errorMessage);
	}

	@Test
	public void epgRequestSpansTheAskedHoursInTicks() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		// A two-hour window from the Unix epoch in UTC: the start is 621355968000000000 ticks, and
		// the stop adds 2 × 3600 s × 10,000,000 ticks per second = 72,000,000,000, giving
		// 621356040000000000.
		String body = FieldExtractor.buildEpgRequest(cal, 2, new ArrayList<String>(Arrays.asList("7", "9")));
		assertTrue(body.contains("<TVServiceID>7</TVServiceID><StartTime>621355968000000000</StartTime><StopTime>621356040000000000</StopTime>"));
		// Each service id in the list gets its own request entry with the same window.
		assertTrue(body.contains("<TVServiceID>9</TVServiceID>"));
	}

	@Test
	public void ticksAndMillisRoundTrip() {
		// Unix time 0 is 621355968000000000 ticks and one millisecond is 10,000 ticks, so 1234567
		// ms survives the round trip exactly.
		assertEquals(621355968000000000L, TimeUtils.unixMillisToTicks(0));
		assertEquals(1234567L, TimeUtils.ticksToUnixMillis(TimeUtils.unixMillisToTicks(1234567L)));
	}

	@Test
	public void dateStylesAndBase64() {
		Calendar cal = Calendar.getInstance();
		// The date is set in the default time zone, so the styles are compared with each other
		// rather than with fixed clock strings, except style 5.
		cal.set(2024, Calendar.MARCH, 5, 14, 30, 0);
		long ms = cal.getTimeInMillis();
		String time = DateFormatter.formatDateTime(RuntimeEnvironment.getApplication(), 2, ms);
		// Style 1 must begin with the style 2 text and a space, and style 3 must end with a space
		// and that text.
		assertTrue(DateFormatter.formatDateTime(RuntimeEnvironment.getApplication(), 1, ms).startsWith(time + " "));
		assertTrue(DateFormatter.formatDateTime(RuntimeEnvironment.getApplication(), 3, ms).endsWith(" " + time));
		assertEquals("2024-03-05", DateFormatter.formatDateTime(RuntimeEnvironment.getApplication(), 5, ms));
		// no line breaks even for long input, since the result goes into URLs
		String b64 = Base64Encoder.encode(new byte[100]);
		assertEquals(-1, b64.indexOf('\n'));
		// The three bytes 0x3F 0x3F 0x3E encode to Pz8+, so the standard '+' must be used rather
		// than a URL-safe letter, and three bytes need no padding.
		assertEquals("Pz8+", Base64Encoder.encode("??>".getBytes()));
	}
}
