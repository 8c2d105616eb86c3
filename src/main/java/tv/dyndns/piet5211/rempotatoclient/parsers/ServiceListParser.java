/*
 * Builds a list of TVService objects from an ArrayOfTVService XML document, reading each
 * TVService's unique id, callsign, favourite flag, channel and sub-channel numbers and logo
 * address. sourceMode picks the input: 1 opens source through HttpRetriever's zip stream with
 * extra passed along, 2 parses the supplied stream, and 3 parses source as XML text. The tag
 * listeners fill one working TVService, which is copied at the end of each element.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.util.Xml.Encoding;
import android.widget.Toast;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.R;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

public class ServiceListParser {
	private final URL url;
	private Context context;
	private String extra;
	private String source;
	private int sourceMode;
	private InputStream inputStream;

	public ServiceListParser(Context context, int sourceMode, String source,
			InputStream inputStream, String extra) {
		this.context = context;
		this.source = source;
		this.sourceMode = sourceMode;
		this.inputStream = inputStream;
		this.extra = extra;

		try {
			if (sourceMode == 1)
				url = new URL(source);
			else
				url = new URL("http://dummy.com/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream openStream() {
		// Only sourceMode 1 reaches this call, and extra is handed to HttpRetriever unchanged.
		return HttpRetriever.openZipStream(context, source, extra, 200000);
	}

	public List<TVService> parseServices() {
		final TVService currentService = new TVService();
		RootElement root = new RootElement("ArrayOfTVService");
		final List<TVService> Services = new ArrayList<TVService>();

		android.sax.Element msl = root.getChild("TVService");
		msl.setEndElementListener(new EndElementListener() {
			public void end() {
				Services.add(currentService.copy());
				// Only logoUri is cleared, so a service without LogoUri gets an empty string,
				// while other tags missing from an element keep the previous service's values.
				currentService.logoUri = "";
			}
		});

		msl.getChild("UniqueId").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentService.uniqueId = body;
					}
				});

		msl.getChild("Callsign").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentService.callsign = body;
					}
				});



		msl.getChild("IsFavorite").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// parseBoolean gives true only for true in any letter case and false for
						// anything else, including an empty body.
						currentService.isFavorite = Boolean.parseBoolean(body);
					}
				});

		msl.getChild("MCChannelNumber").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentService.channelNumber = body;
					}
				});

		msl.getChild("MCSubChannelNumber").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentService.subChannelNumber = body;
					}
				});

		msl.getChild("LogoUri").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentService.logoUri = body;
					}
				});

		try {
			// A sourceMode other than 1, 2 or 3 parses nothing and returns an empty list. A null
			// stream in modes 1 and 2 shows the connection-lost toast, but an empty string in mode
			// 3 returns quietly.
			switch (sourceMode) {
			case 1:
				InputStream stream = openStream();
				if (stream == null) {
					SongListParser.connectionLost(context);
				} else {
					Xml.parse(stream, Encoding.UTF_8, root.getContentHandler());
				}
				break;
			case 2:

				if (inputStream == null) {
					SongListParser.connectionLost(context);
				} else {
					Xml.parse(inputStream, Encoding.UTF_8,
							root.getContentHandler());
				}
				break;

			case 3:

				if (!(source == null || source.equals(""))) {
					Xml.parse(source, root.getContentHandler());
				}
				break;
			}

		} catch (SocketTimeoutException ste) {

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return Services;
	}
}
