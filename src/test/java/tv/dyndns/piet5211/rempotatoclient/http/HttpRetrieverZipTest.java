/*
 * Tests HttpRetriever.fetchZippedText against a local JDK HTTP server started before each test and
 * stopped after it. The server answers only the "/xml/channels/all/zip" path, with the XML
 * deflated and then Base64-encoded, and records the raw query of the last request. The tests check
 * that the reply comes back as the original text, that the caller's query reaches the server, and
 * that a path the server does not serve gives empty text.
 */
package tv.dyndns.piet5211.rempotatoclient.http;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetrieverZipTest {
	/**
	 * The callsign holds non-ASCII letters, so the test also checks that the text is decoded as
	 * UTF-8 after inflating.
	 */
	private static final String XML = "<ArrayOfTVService><TVService><Callsign>\u00c9t\u00e9 TV</Callsign></TVService></ArrayOfTVService>";
	private HttpServer server;
	private String base;
	private String lastQuery;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xml/channels/all/zip", exchange -> {
			// Stored so the test can check that the query the retriever sent arrived unchanged.
			lastQuery = exchange.getRequestURI().getRawQuery();
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(zipped)) {
				d.write(XML.getBytes("UTF-8"));
			}
			// Deflated first and then Base64-encoded, the reverse of the order in which the reply
			// is expected to be decoded.
			byte[] body = Base64.encode(zipped.toByteArray(), Base64.DEFAULT);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges, so each test starts
		// with a new server.
		server.stop(0);
	}

	@Test
	public void zippedReplyIsDecodedAndInflated() {
		String text = new HttpRetriever().fetchZippedText(RuntimeEnvironment.getApplication(),
				base + "/xml/channels/all", "?token=T", 5000);
		assertEquals(XML, text);
		assertEquals("token=T", lastQuery);
	}

	@Test
	public void aFailedZipFetchGivesEmptyText() {
		// The server has no handler for this path and answers 404, so the fetch fails and must
		// give "" instead of throwing.
		assertEquals("", new HttpRetriever().fetchZippedText(RuntimeEnvironment.getApplication(),
				base + "/xml/nothing", "?token=T", 5000));
	}
}
