/*
 * Turns an RPMusicBlob XML document into a list of Album records, either fetched over HTTP or
 * parsed from a string already in memory. The constructor fixes which mode is used. parseAlbums
 * registers android.sax listeners that fill one shared Album as each RPMusicAlbum is read, and it
 * appends a copy of that Album when the element closes. openStream supplies the HTTP input, with a
 * timeout taken from the shared preferences.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.app.Activity;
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
 * Parses the list of albums from the method GetAlbums
 * 
 */
public class AlbumParser
{
	private Activity activity;
	private String source;
	private boolean remote;
	private final URL url;
	private SharedPreferences prefs;

	public AlbumParser(Activity activ, boolean remoteAccess, String src)
	{
		remote = remoteAccess;
		source = src;
		activity = activ;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		try
		{
			// When remote is true, src must be a well-formed URL, or construction fails with a
			// RuntimeException that wraps the MalformedURLException. In local mode src is not
			// checked here.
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

		// An empty timeOutMusic setting falls back to the default. A non-numeric value such as
		// "abc" makes Integer.valueOf throw NumberFormatException, which parseAlbums wraps in a
		// RuntimeException.
		String timeOutSetting = prefs.getString("timeOutMusic", defaultTimeOut);
		if (timeOutSetting.equals(""))
			timeOutSetting = defaultTimeOut;
		timeOut = Integer.valueOf(timeOutSetting);
		
		return HttpRetriever.openStream(activity, source, timeOut);
	}

	public List<Album> parseAlbums()
	{
		// The same mutable Album is reused for every record and its fields are not cleared in
		// between. An album with no ArtistID element therefore keeps the previous album's
		// artistId.
		final Album current = new Album();

		RootElement root = new RootElement("RPMusicBlob");
		final List<Album> albums = new ArrayList<Album>();

		Element albumList = root.getChild("Albums");

		Element album = albumList.getChild("RPMusicAlbum");
		Element artistId = album.getChild("ArtistID");
		Element id = album.getChild("ID");
		Element title = album.getChild("Title");

		albumList.setEndElementListener(new EndElementListener()
		{

			public void end()
			{

			}
		});

		album.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// The child text listeners have already run by the time this parent end fires, so
				// the copy holds the ID, Title and ArtistID just read.
				albums.add(current.copy());
			}
		});

		id.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.albumId = body;
			}
		});

		title.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.title = body;
			}
		});

		artistId.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.artistId = body;
			}
		});

		try
		{
			if (remote)
			{
				InputStream is = openStream();
				// Connection failure is reported with a toast, and an empty list is returned
				// instead of an exception.
				if (is == null)
					SongListParser.connectionLost(activity);
				else
					try
					{
						Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
					} finally
					{
						is.close();
					}
			} else
			{
				// In local mode source is the XML text itself, not a URL. A null or empty source
				// leaves the list empty.
				if (source != null && !source.equals(""))
					Xml.parse(source, root.getContentHandler());
				else
					SongListParser.connectionLost(activity);
			}
		} catch (SocketTimeoutException e)
		{
			// Albums added before a timeout stay in the list, so the result may be partial.
			SongListParser.connectionLost(activity);
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return albums;

	}

}
