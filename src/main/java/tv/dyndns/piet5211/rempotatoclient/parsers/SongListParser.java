/*
 * Parses an ArrayOfRPMusicSong XML document into MusicSong objects holding id, title, artist id
 * and duration. It fetches the document from source when fromUrl is set, or parses source as XML
 * text otherwise. It also owns connectionLost, which the other parsers call to report a missing
 * stream or a timeout. The fetch timeout comes from shared preferences and is read when the stream
 * is opened.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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

public class SongListParser {
	private final URL url;
	private boolean fromUrl;
	private String source;
	private Context context;
	private SharedPreferences prefs;
	public SongListParser(Context context, boolean fromUrl, String source) {
		this.fromUrl = fromUrl;
		this.source = source;
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			if (fromUrl)
				url = new URL(source);
			else
				url = new URL("http://dummy.com/");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Shows the "connection lost" toast on the main thread; the parsers run on worker threads. */
	static void connectionLost(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, R.string.Connectionlost, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected InputStream openStream() {
		// The preference is stored as a string, and a missing key or an empty value both fall back
		// to 200000. Non-numeric text makes Integer.valueOf throw, which parseSongs turns into a
		// RuntimeException.
		String timeOutSetting = prefs.getString("timeOutMusic", "200000");
		if (timeOutSetting.equals(""))
			timeOutSetting = "200000";
		int timeOut = Integer.valueOf(timeOutSetting );
		return HttpRetriever.openStream(context, source, timeOut);
	}
	
	public List<MusicSong> parseSongs() {
		// currentMusic is never reset, so a song lacking a tag keeps the text set by the song
		// before it.
		final MusicSong currentMusic = new MusicSong();
	 	RootElement root = new RootElement("ArrayOfRPMusicSong");
		final List<MusicSong> songs = new ArrayList<MusicSong>();
		android.sax.Element song  = root.getChild("RPMusicSong");
		song.setEndElementListener(new EndElementListener(){
			public void end() {
				songs.add(currentMusic.copy());
			}
		});
		
		song.getChild("ID").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMusic.id=body;
			}
		});
		
		song.getChild("Title").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMusic.title=body;
			}
		});

		song.getChild("ArtistID").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMusic.artistId=body;
			}
		});
		
		song.getChild("Duration").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				// Duration is stored as raw text, not converted to a number.
				currentMusic.duration=body;
			}
		});		

		try {
			if (fromUrl) {
				InputStream stream = openStream();
				if (stream == null) {
					connectionLost(context);
				} else {
					Xml.parse(stream, Encoding.UTF_8,
						root.getContentHandler());
				}
			} else if (source == null || source.equals("")) {
				// A null or empty string has no XML to parse, so it is reported like a lost
				// connection.
				connectionLost(context);

			} else {
				Xml.parse(source, root.getContentHandler());
			}
		} catch (SocketTimeoutException ste) {

			// A timeout shows the toast and returns the songs parsed before the parse stopped.
			connectionLost(context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return songs;
	}
}
