/*
 * Parses programme XML in two shapes into TVProgramme objects: with isInfoBlob set, the programmes
 * sit under TVProgrammeInfoBlob and OtherShowingsInSeries; otherwise they sit directly under
 * ArrayOfTVProgramme. The same set of tag listeners is attached to whichever TVProgramme element
 * was chosen. They fill ids, titles, description, file name, flags, programme type, times,
 * original air date and callsign into one working object, which is copied when each element ends.
 * sourceMode 0 fetches source over HTTP, 1 reads the given stream, and 2 parses source as XML
 * text. Parse failures are ignored or logged rather than thrown, and the list built so far is
 * returned.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
import android.net.ParseException;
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

public class TVProgrammeParser {

	private final URL url;
	private Context context;
	private String source;
	private int sourceMode;
	private boolean isFromUrl;
	private InputStream inputStream;
	private boolean isInfoBlob;
	private String buffer = "";

	public TVProgrammeParser(Context context, boolean isInfoBlob,
			boolean isFromUrl, int sourceMode, String source,
			InputStream inputStream) {
		this.isInfoBlob = isInfoBlob;
		this.isFromUrl = isFromUrl;
		this.sourceMode = sourceMode;
		this.inputStream = inputStream;
		this.source = source;
		this.context = context;
		try {
			// Here sourceMode 0 means a URL, whereas the other parsers use 1 for that. Only this
			// mode needs source to be a well-formed URL, and a malformed one fails in the
			// constructor as a RuntimeException.
			if (sourceMode == 0) {
				url = new URL(source);
			} else {
				url = new URL("http://dummy.com/");
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream openStream() {
		return HttpRetriever.openStream(context, source, 200000);
	}

	public List<TVProgramme> parseProgrammes() {
		// Never reset between elements, so a tag missing from a later TVProgramme leaves the value
		// from the one before, programType included.
		final TVProgramme currentProgramme = new TVProgramme();
		final List<TVProgramme> Programmes = new ArrayList<TVProgramme>();

		RootElement root;
		android.sax.Element m;
		// Both branches leave m pointing at the TVProgramme element, so the listeners below are
		// set up once for either layout.
		if (this.isInfoBlob) {
			root = new RootElement("TVProgrammeInfoBlob");
			android.sax.Element pml = root.getChild("OtherShowingsInSeries");
			pml.setEndElementListener(new EndElementListener() {

				public void end() {

				}
			});
			m = pml.getChild("TVProgramme");
			m.setEndElementListener(new EndElementListener() {
				public void end() {
					Programmes.add(currentProgramme.copy());
				}
			});
		} else {
			root = new RootElement("ArrayOfTVProgramme");

			m = root.getChild("TVProgramme");
			m.setEndElementListener(new EndElementListener() {
				public void end() {
					Programmes.add(currentProgramme.copy());
				}
			});
		}

		// TVProgrammeId and Id both write the id, so whichever tag comes later in an element
		// wins.
		m.getChild("TVProgrammeId").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setId(body);
					}
				});
		m.getChild("Id").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setId(body);
					}
				});
		m.getChild("MCProgramID").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.mcProgramId = body;
					}
				});
		m.getChild("Title").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setTitle(body);
					}
				});
		m.getChild("EpisodeTitle").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.episodeTitle = body;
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
		m.getChild("Filename").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setFileName(body);
					}
				});
		m.getChild("IsFirstShowing").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setFirstShowing(Boolean.parseBoolean(body));
					}
				});
		m.getChild("IsSeries").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setSeries(Boolean.parseBoolean(body));
					}
				});
		m.getChild("IsDRMProtected").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setDrmProtected(Boolean.parseBoolean(body));
					}
				});

		// Maps the programme type to a code kept in programType: None is 0, Sport 1, News 2,
		// Movie 3, Documentary 4, Kids 5 and All 6. Unknown text gives -1.
		m.getChild("ProgramType").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// The checks compare exact, case-sensitive text with no trimming, so
						// surrounding whitespace also ends at -1, unlike the time fields below,
						// which are trimmed first.
						currentProgramme.programType = -1;
						if (body.equals("All"))
							currentProgramme.programType = 6;
						if (body.equals("Documentary"))
							currentProgramme.programType = 4;
						if (body.equals("Kids"))
							currentProgramme.programType = 5;
						if (body.equals("Movie"))
							currentProgramme.programType = 3;
						if (body.equals("News"))
							currentProgramme.programType = 2;
						if (body.equals("None"))
							currentProgramme.programType = 0;
						if (body.equals("Sport"))
							currentProgramme.programType = 1;

					}
				});

		m.getChild("StartTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Trimming allows whitespace around the digits. Empty or non-numeric text
						// still throws NumberFormatException, which the generic catch logs, ending
						// the parse with the programmes completed so far.
						currentProgramme.setStartTime(Long.parseLong(body
								.trim()));
					}
				});
		m.getChild("StopTime").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setEndTime(Long.parseLong(body.trim()));
					}
				});
		m.getChild("OriginalAirDate").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Read with the same trimmed parse as the start and stop times, so the
						// same failure rule holds.
						currentProgramme.setOriginalAirDate(Long.parseLong(body.trim()));
					}
				});

		m.getChild("WTVCallsign").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentProgramme.setCallsign(body);
					}
				});

		try {
			// A sourceMode other than 0, 1 or 2, a null stream or an empty source returns an empty
			// list without a message, unlike the parsers that call connectionLost.
			switch (sourceMode) {
			case 0:
				InputStream stream = openStream();
				if (stream != null) {
					Xml.parse(stream, Encoding.UTF_8, root.getContentHandler());
				}
				break;
			case 1:
				if (inputStream != null) {
					Xml.parse(inputStream, Encoding.UTF_8,
							root.getContentHandler());
				}
				break;

			case 2:
				if (!(source == null || source.equals(""))) {
					Xml.parse(source, root.getContentHandler());
				}
				break;
			}
		} catch (SocketTimeoutException ste) {

		} catch (ParseException e) {

		} catch (Exception e) {
			// Other exceptions are logged and their stack trace printed rather than rethrown, so
			// the caller still receives the possibly partial list.
			Log.i("Exception", "TVProgrammeparser");
			e.printStackTrace();
		}

		return Programmes;
	}
}
