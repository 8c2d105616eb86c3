/*
 * Reads an RPMusicBlob XML document into a list of Artist names, fetched over HTTP or parsed from
 * an in-memory string. parseArtists wires android.sax listeners so that each Name fills one shared
 * Artist, and every closing RPMusicArtist appends a copy of it. For remote input, openStream adds
 * pathSuffix to source and passes the preference-based timeout to HttpRetriever.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.R;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

/**
 * Parses the list of artists from the method GetArtists
 * 
 */
public class ArtistParser
{
	private Context context;
	private String source;
	private boolean remote;
	private final URL url;
	/**
	 * This is appended only to the address that openStream requests. The URL built in the
	 * constructor uses src without it.
	 */
	private String pathSuffix;
	private SharedPreferences prefs;

	public ArtistParser(Context context, boolean remoteAccess, String src, String suffix)
	{
		remote = remoteAccess;
		source = src;
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		pathSuffix = suffix;
		try
		{
			if (remote)
				url = new URL(src);
			else
				url = new URL("http://dummy.com/");
		} catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("deprecation")
	protected InputStream openStream()
	{
		String defaultTimeOut = "200000";
		int timeOut;

		// An empty timeOutMusic value uses the default. A non-numeric value throws
		// NumberFormatException, which parseArtists rethrows wrapped in a RuntimeException.
		String timeOutSetting = prefs.getString("timeOutMusic", defaultTimeOut);
		if (timeOutSetting.equals(""))
			timeOutSetting = defaultTimeOut;
		timeOut = Integer.valueOf(timeOutSetting);

		return HttpRetriever.openStream(context, source + pathSuffix, timeOut);
	}

	public List<Artist> parseArtists()
	{
		final Artist current = new Artist();

		RootElement root = new RootElement("RPMusicBlob");
		final List<Artist> artists = new ArrayList<Artist>();

		Element artistList = root.getChild("Artists");
		Element artist = artistList.getChild("RPMusicArtist");
		Element name = artist.getChild("Name");

		artistList.setEndElementListener(new EndElementListener()
		{

			public void end()
			{

			}
		});

		artist.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// The shared Artist is not reset, so an RPMusicArtist without a Name repeats the
				// previous name.
				artists.add(current.copy());
			}
		});

		name.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.artistName = body;
			}
		});

		try
		{

			if (remote)
			{
				InputStream is = openStream();
				// A null stream ends remote parsing with an empty list after connectionLost is
				// called.
				if (is == null)
					SongListParser.connectionLost(context);
				else
					Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} else
			{
				// In local mode source holds XML text. A null or empty string yields an empty
				// list.
				if (source != null && !source.equals(""))
					Xml.parse(source, root.getContentHandler());
				else
					SongListParser.connectionLost(context);
			}
		} catch (SocketTimeoutException e)
		{
			SongListParser.connectionLost(context);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return artists;

	}

}
