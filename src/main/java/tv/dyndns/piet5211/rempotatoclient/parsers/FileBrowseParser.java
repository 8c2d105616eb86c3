/*
 * Builds a flat list of FileItem entries from a FileBrowseResult XML document: directories first
 * as they appear, then files, both in one list. A single shared FileItem is filled from each
 * BrowseItem's IsDirectory and Name, and a copy of it is appended at each BrowseItem's end. Names
 * are prefixed with the BaseDirectory text once that element has closed. Input comes over HTTP
 * with a fixed timeout, or from an XML string when not remote.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.content.Context;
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

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

/**
 * Parses the XML result from the FileBrowse method
 * 
 */
public class FileBrowseParser
{

	private Context context;
	private String source;
	private boolean remote;
	private final URL url;
	/**
	 * This is an instance field, so it keeps its value across calls. A second parseFileBrowse on
	 * the same parser starts with the previous base until the new BaseDirectory element closes.
	 */
	private String baseDirectory = "";

	public FileBrowseParser(Context context, boolean remoteAccess, String src)
	{
		remote = remoteAccess;
		source = src;
		this.context = context;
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
		// Unlike the music parsers, this uses a fixed timeout instead of reading one from the
		// preferences.
		return HttpRetriever.openStream(context, source, 200000);
	}

	public List<FileItem> parseFileBrowse()
	{
		// Only isDirectory and name are written during parsing. selected and label are copied
		// unchanged from the fresh instance, so they stay false and null.
		final FileItem current = new FileItem();

		RootElement root = new RootElement("FileBrowseResult");
		final List<FileItem> items = new ArrayList<FileItem>();

		Element baseDir = root.getChild("BaseDirectory");
		Element directories = root.getChild("Directories");
		Element dirItem = directories.getChild("BrowseItem");

		Element isDir = dirItem.getChild("IsDirectory");
		Element dirName = dirItem.getChild("Name");

		directories.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
			}
		});

		dirItem.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				items.add(current.copy());
			}
		});

		isDir.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.isDirectory = Boolean.parseBoolean(body);
			}
		});

		dirName.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// For example, a base of "C:\Media" and the name "Films" give "C:\Media\Films".
				// This works only if BaseDirectory closes before the items in document order;
				// otherwise the bare name is used.
				if (baseDirectory.equals(""))
					current.name = body;
				else
					current.name = baseDirectory + "\\" + body;
			}
		});

		Element files = root.getChild("Files");
		Element fileItem = files.getChild("BrowseItem");

		Element isFile = fileItem.getChild("IsDirectory");
		Element fileName = fileItem.getChild("Name");

		files.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
			}
		});

		fileItem.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				items.add(current.copy());
			}
		});

		isFile.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.isDirectory = Boolean.parseBoolean(body);
			}
		});

		fileName.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				if (baseDirectory.equals(""))
					current.name = body;
				else
					current.name = baseDirectory + "\\" + body;
			}
		});

		// This listener updates the field read by both Name listeners, so later items pick up the
		// new base.
		baseDir.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				baseDirectory = body;
			}
		});

		try
		{
			if (remote)
			{
				InputStream is = openStream();
				// No connection message is shown here. A null stream, a timeout or an empty local
				// source simply return whatever items were collected so far, possibly none.
				if (is != null)
					Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} else
			{
				if (source != null && !source.equals(""))
					Xml.parse(source, root.getContentHandler());
			}
		} catch (SocketTimeoutException e)
		{
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return items;
	}

}
