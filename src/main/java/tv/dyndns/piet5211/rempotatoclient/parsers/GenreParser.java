/*
 * Parses an RPMusicBlob XML document into a list of Genre names, taken from HTTP or from an
 * in-memory XML string. parseGenres registers android.sax listeners: each Name sets the shared
 * Genre, and each closing RPMusicGenre appends a copy. openStream reads the timeout from the
 * preferences before calling HttpRetriever.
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
 * Parses the list of genres from the method GetGenres
 * 
 */
public class GenreParser
{
	private Context context;
	private String source;
	private boolean remote;
	private final URL url;
	private SharedPreferences prefs;

	public GenreParser(Context context, boolean remoteAccess, String src)
	{
		remote = remoteAccess;
		source = src;
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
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

	protected InputStream openStream()
	{
		String defaultTimeOut = "200000";
		int timeOut;

		String timeOutSetting = prefs.getString("timeOutMusic", defaultTimeOut);
		// An empty timeOutMusic value falls back to the default. Non-numeric text throws
		// NumberFormatException, which parseGenres wraps in a RuntimeException.
		if (timeOutSetting.equals(""))
			timeOutSetting = defaultTimeOut;
		timeOut = Integer.valueOf(timeOutSetting);

		return HttpRetriever.openStream(context, source, timeOut);
	}

	public List<Genre> parseGenres()
	{
		// This one instance is overwritten for every genre, which is why the end listener stores a
		// copy rather than this object itself.
		final Genre current = new Genre();

		RootElement root = new RootElement("RPMusicBlob");
		final List<Genre> genres = new ArrayList<Genre>();

		Element genreList = root.getChild("Genres");
		Element genre = genreList.getChild("RPMusicGenre");
		Element name = genre.getChild("Name");

		genreList.setEndElementListener(new EndElementListener()
		{

			public void end()
			{

			}
		});

		genre.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				genres.add(current.copy());
			}
		});

		name.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.genreName = body;
			}
		});

		try
		{
			if (remote)
			{
				InputStream is = openStream();
				// When the stream is null, connectionLost is called and the returned list stays
				// empty.
				if (is == null)
					SongListParser.connectionLost(context);
				else
					Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} else
			{
				// In local mode source is parsed as XML content. A null or empty value yields no
				// genres.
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

		return genres;

	}

}
