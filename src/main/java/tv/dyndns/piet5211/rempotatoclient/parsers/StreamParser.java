/*
 * Converts an ArrayOfAVStream XML document into a list of MediaStream records. One shared
 * MediaStream is filled by text listeners on each AVStream's child elements, and a copy is
 * appended when the AVStream element closes. When remote, the document comes from HttpRetriever
 * with a fixed timeout; otherwise source itself is parsed as XML text. No connection message is
 * shown for a missing stream or a timeout; the list is simply returned.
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
 * Parses the XML stream file info from the RP server
 * 
 */
public class StreamParser
{
	private Context context;
	private String source;
	private boolean remote;
	private final URL url;

	public StreamParser(Context context, boolean remoteAccess, String src)
	{
		remote = remoteAccess;
		source = src;
		this.context = context;
		try
		{
			// A remote src must be a valid URL, or construction throws a RuntimeException wrapping
			// MalformedURLException.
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
		// The timeout is the same fixed value that FileBrowseParser uses; there is no preference
		// lookup here.
		return HttpRetriever.openStream(context, source, 200000);
	}

	public List<MediaStream> parseStreams()
	{
		// This instance is shared by all listeners and never cleared. A later AVStream that lacks,
		// for example, Language keeps the previous stream's language.
		final MediaStream current = new MediaStream();
		
		RootElement root = new RootElement("ArrayOfAVStream");
		final List<MediaStream> streams = new ArrayList<MediaStream>();

		// Only direct AVStream children of the root are matched; elements at other paths are
		// ignored by android.sax.
		Element avStream = root.getChild("AVStream");
		Element streamIndex = avStream.getChild("StreamIndex");
		Element codecTag = avStream.getChild("CodecTag");
		Element codecName = avStream.getChild("CodecName");
		Element channels = avStream.getChild("Channels");
		Element codecType = avStream.getChild("CodecType");
		Element width = avStream.getChild("Width");
		Element height = avStream.getChild("Height");
		Element duration = avStream.getChild("DurationSeconds");
		Element language = avStream.getChild("Language");
		Element sar = avStream.getChild("SampleAspectRatio");
		Element dar = avStream.getChild("DisplayAspectRatio");

		avStream.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				// The child listeners have already run by this point, so the copy reflects every
				// field read inside this AVStream.
				streams.add(current.copy());
			}
		});

		streamIndex.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// The body is stored exactly as read, so callers must parse any numbers
				// themselves.
				current.streamIndex = body;
			}
		});

		codecTag.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.codecTag = body;
			}
		});

		codecName.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.codecName = body;
			}
		});

		channels.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.channels = body;
			}
		});

		codecType.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.codecType = body;
			}
		});

		width.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.width = body;
			}
		});

		height.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.height = body;
			}
		});

		duration.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.durationSeconds = body;
			}
		});

		language.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.language = body;
			}
		});

		sar.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.sampleAspectRatio = body;
			}
		});

		dar.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				current.displayAspectRatio = body;
			}
		});

		try
		{
			if (remote)
			{
				InputStream is = openStream();
				// A null stream skips parsing and leaves the list empty.
				if (is != null)
					Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} else
			{
				// A null or empty local source also gives an empty list.
				if (source != null && !source.equals(""))
					Xml.parse(source, root.getContentHandler());
			}
		} catch (SocketTimeoutException e)
		{
		} catch (Exception e)
		{
			// Any other failure, including malformed XML, is rethrown as an unchecked
			// RuntimeException, and the streams gathered so far are lost.
			throw new RuntimeException(e);
		}

		return streams;

	}

}
