/*
 * Turns an RPRecordingsBlob XML document into a list of Recording objects, one per RPRecording
 * inside RPRecordings. With fromUrl set, the XML is fetched from source; otherwise source is the
 * XML text. SAX listeners write each tag's text into one working Recording and append a copy when
 * an RPRecording ends. Errors are not passed on to the caller: a null stream or empty source gives
 * an empty list, a timeout is ignored, and any other exception is logged, returning the recordings
 * gathered so far.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;
import android.util.Xml.Encoding;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

public class RecordingsParser{
	private final URL url;
	private boolean fromUrl;
	private String source;
	private Context context;

	public RecordingsParser(Context context, boolean fromUrl, String source) {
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

	protected InputStream openStream() {
		return HttpRetriever.openStream(context, source, 200000);
	}

	public List<Recording> parseRecordings() {
		// This instance is not cleared between elements, so a field absent from a later
		// RPRecording keeps the value set by an earlier one.
		final Recording currentRecording = new Recording();
		RootElement root = new RootElement("RPRecordingsBlob");
		final List<Recording> Recordings = new ArrayList<Recording>();

		android.sax.Element rsml = root.getChild("RPRecordings");
		rsml.setEndElementListener(new EndElementListener() {

			public void end() {

			}
		});

		android.sax.Element m = rsml.getChild("RPRecording");
		m.setEndElementListener(new EndElementListener() {
			public void end() {
				Recordings.add(currentRecording.copy());
			}
		});

		m.getChild("Id").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.id = body;
					}
				});

		m.getChild("RPRequestID").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.requestId = body;
					}
				});

		m.getChild("TVProgrammeID").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.programmeId = body;
					}
				});
		m.getChild("RequestType").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.requestType = body;
					}
				});
		m.getChild("Title").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.title = body;
					}
				});
		m.getChild("ManualRecordingStartTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// ManualRecordingStartTime is kept as raw text, unlike StartTime and
						// StopTime, which are parsed into longs.
						currentRecording.manualStartTime = body;
					}
				});
		m.getChild("StartTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Long.valueOf fails on empty or non-numeric text, and that exception ends
						// the parse and is only logged, so the list stops at the recordings
						// completed before it.
						currentRecording.startTime = Long.valueOf(body);
					}
				});
		m.getChild("StopTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.stopTime = Long.valueOf(body);
					}
				});
		
		m.getChild("StreamId").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentRecording.streamId = body;
					}
				});
	

		try {
			if (fromUrl) {
				InputStream stream = openStream();
				if (stream != null) {
					Xml.parse(stream, Encoding.UTF_8, root.getContentHandler());
				}
			} else if (!(source == null || source.equals(""))) {
				Xml.parse(source, root.getContentHandler());
			}
		} catch (SocketTimeoutException ste) {

		} catch (Exception e) {
			// The empty string prefix turns a null message into the text null instead of passing
			// null to Log.d.
			Log.d("PRECOrdingblobparser", "" + e.getMessage());
		}

		return Recordings;
	}

}
