/*
 * Reads a recordings blob XML whose TVProgrammes element holds TVProgramme children, turning each
 * into a TVProgramme with id, title, service id, description, series flag and start and stop
 * times. The XML is fetched from source as a URL, or, when fromUrl is false, source is parsed as
 * the XML text itself. Listeners fill one shared programme, and the end of each TVProgramme
 * appends a copy and partly resets it. A null stream, an empty string or a socket timeout shows
 * the connection-lost toast through SongListParser and returns the list collected so far, while
 * other failures become a RuntimeException.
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

public class ProgrammeListParser {
	private final URL url;
	private boolean fromUrl;
	private String source;
	private Context context;

	public ProgrammeListParser(Context context, boolean fromUrl, String source) {
		this.fromUrl = fromUrl;
		this.source = source;
		this.context = context;
		try {
			if (fromUrl)
				url = new URL(source);
			else
				url = new URL("http://dummy.com/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clears only the description and the two times, so id, title, service id and series flag keep
	 * the previous programme's values when the next element omits them.
	 */
	private void resetProgramme(TVProgramme p) {
		p.setDescription("");
		p.setStartTime((long) 0);
		p.setEndTime((long) 0);
	}

	protected InputStream openStream() {
		return HttpRetriever.openStream(context, source, 200000);
	}

	public List<TVProgramme> parseProgrammes() {
		final TVProgramme currentProgramme = new TVProgramme();
		// Reset before the first element so that the first programme also starts from an empty
		// description and zero times.
		resetProgramme(currentProgramme);
		RootElement root = new RootElement("RPRecordingsBlob");
		final List<TVProgramme> Programmes = new ArrayList<TVProgramme>();

		android.sax.Element pml = root.getChild("TVProgrammes");
		pml.setEndElementListener(new EndElementListener() {

			public void end() {

			}
		});

		android.sax.Element m = pml.getChild("TVProgramme");
		m.setEndElementListener(new EndElementListener() {
			public void end() {
				Programmes.add(currentProgramme.copy());
				resetProgramme(currentProgramme);
			}
		});

		m.getChild("Id").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setId(body);
					}
				});
		m.getChild("Title").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setTitle(body);
					}
				});
		m.getChild("ServiceID").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.serviceId = body;
					}
				});
		m.getChild("Description").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setDescription(body);
					}
				});

		m.getChild("IsSeries").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Boolean.valueOf yields true only for the text true in any letter case,
						// and any other text, including an empty body, gives false.
						currentProgramme.setSeries(Boolean.valueOf(body));
					}
				});

		m.getChild("StartTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Long.valueOf throws NumberFormatException on non-numeric text, which the
						// catch below rethrows as a RuntimeException, losing the partial list.
						currentProgramme.setStartTime(Long.valueOf(body));
					}
				});
		m.getChild("StopTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setEndTime(Long.valueOf(body));
					}
				});

		try {
			if (fromUrl) {
				InputStream stream = openStream();
				if (stream == null) {
					SongListParser.connectionLost(context);
				} else {
					Xml.parse(stream, Encoding.UTF_8, root.getContentHandler());
				}
			} else if (source == null || source.equals("")) {
				SongListParser.connectionLost(context);

			} else {
				Xml.parse(source, root.getContentHandler());
			}
		} catch (SocketTimeoutException ste) {

			SongListParser.connectionLost(context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return Programmes;
	}

}
