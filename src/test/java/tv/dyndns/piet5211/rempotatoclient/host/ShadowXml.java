/*
 * Stands in for android.util.Xml's three SAX parse entry points under Robolectric. Each public
 * overload wraps its input in a SAX InputSource and passes it to one private method. That method
 * makes a new namespace-aware JDK SAX parser on every call, sets the caller's handler and parses,
 * so no parser state is shared between calls.
 */
package tv.dyndns.piet5211.rempotatoclient.host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Part of the host: the device parses XML with its native Expat, which Robolectric does not carry, so
 * android.util.Xml's SAX entry points are served by the JDK's namespace-aware parser.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			parse(new InputSource(new StringReader(xml)), handler);
		} catch (IOException e) {
			// parse(String, ...) declares no IOException, so one coming from the shared method is
			// rethrown as an AssertionError.
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
		parse(new InputSource(in), handler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
			throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// Android's encoding names use underscores while SAX expects the standard names, so UTF_8
		// becomes "UTF-8" and ISO_8859_1 becomes "ISO-8859-1".
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, handler);
	}

	private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness on, the handler's element callbacks receive namespace URIs
			// and local names.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// A parser configuration failure is wrapped in a SAXException, so each entry point
			// keeps its declared exceptions.
			throw new SAXException(e);
		}
	}
}
