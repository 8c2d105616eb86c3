/*
 * Parses a dictionary XML document of item elements, each with key and value children wrapping a
 * string element, into a list of key-value entries. The constructor fixes where the XML comes
 * from: sourceType 1 fetches baseUrl plus path over HTTP, 2 reads the given stream, and 3 treats
 * baseUrl itself as the XML text. parseEntries wires SAX listeners that fill one shared entry and
 * append a copy at the end of each item. It then runs the parse for the chosen source and returns
 * the entries collected.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.util.Xml.Encoding;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

public class DictionaryParser {
	private final URL url;
	private Context context;
	private String baseUrl;
	private String path;
	private int sourceType;// 1: from url, 2: from an input stream, 3: from XML as a String
	private InputStream inputStream;

	public DictionaryParser(Context context, int sourceType, String baseurl,InputStream inputStream, String path) {
		this.context = context;
		this.baseUrl = baseurl;
		this.sourceType = sourceType;
		this.inputStream=inputStream;
		this.path = path;
		try {
			// Only sourceType 1 needs a well-formed base URL, and a malformed one fails here as a
			// RuntimeException rather than later during parsing.
			if (sourceType == 1)
				url = new URL(baseurl);
			else
				url = new URL("http://dummy.com/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream openStream() {
		// The two strings are joined with no separator, so one of them must supply the slash
		// between base and path.
		return HttpRetriever.openStream(context, baseUrl + this.path, 200000);
	}

	public List<DictionaryEntry> parseEntries() {
		final DictionaryEntry currentEntry = new DictionaryEntry();
		RootElement root = new RootElement("dictionary");
		final List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();

		android.sax.Element itemElement = root.getChild("item");
		itemElement.setEndElementListener(new EndElementListener() {

			public void end() {
				// A copy is stored because currentEntry is reused, and clearing both fields keeps
				// an item that lacks a key or value from inheriting the previous item's strings.
				entries.add(currentEntry.copy());
				currentEntry.key = "";
				currentEntry.value = "";

			}
		});

		android.sax.Element keyElement = itemElement.getChild("key");
		keyElement.setEndElementListener(new EndElementListener() {
			public void end() {

			}
		});
		
		keyElement.getChild("string").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentEntry.key = body;
					}
				});
		
		android.sax.Element valueElement = itemElement.getChild("value");
		valueElement.setEndElementListener(new EndElementListener() {
			public void end() {

			}
		});
		valueElement.getChild("string").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentEntry.value = body;
					}
				});

		
		
		try {
			switch(this.sourceType){
			case 1:
				InputStream stream = openStream();
				if (stream != null) {
					Xml.parse(stream, Encoding.UTF_8, root.getContentHandler());
				}
				break;
			case 2:
				if (inputStream!= null) {
					Xml.parse(inputStream, Encoding.UTF_8, root.getContentHandler());
				}
				break;
				
			case 3:
				if (!(baseUrl == null || baseUrl.equals(""))) {
					Xml.parse(baseUrl, root.getContentHandler());
				}
				break;
			}
			
			
		} catch (SocketTimeoutException ste) {

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return entries;
	}

}
