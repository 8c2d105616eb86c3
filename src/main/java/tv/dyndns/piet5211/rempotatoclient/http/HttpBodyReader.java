package tv.dyndns.piet5211.rempotatoclient.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.protocol.HTTP;

/**
 * Reads HTTP response bodies into strings according to
 * the content-type setting of the http environment.
 */
public class HttpBodyReader {

	/**
	 * Read a response body as a string.
	 * 
	 * @param entity
	 * @return The entity content encoded and read as string
	 * @throws IOException
	 */
	public static String entityToString(final HttpEntity entity) throws IOException {
		// Reads the whole body into memory and decodes it with the declared charset, or HTTP's
		// default when none is given.
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		InputStream instream = entity.getContent();
		if (instream == null) {
			return "";
		}
		// An unknown length (-1) passes this check; only declared lengths above int range are
		// rejected.
		if (entity.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		String charset = getContentCharset(entity);
		if (charset == null) {
			charset = HTTP.DEFAULT_CONTENT_CHARSET;
		}
		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// Closing the reader also closes the entity stream, in both the success and the error
			// path.
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Returns null on any parse or I/O failure. After an I/O error the entity is consumed so the
	 * connection can be released.
	 */
	public static String responseToString(final HttpResponse respDoc) {
		HttpEntity resEntity = null;
		String responseString=null;
		try {
			resEntity = respDoc.getEntity();
			responseString = entityToString(resEntity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			if (resEntity != null) {
				try {
					resEntity.consumeContent();
				} catch (IOException e1) {
				}
			}
		}
		return responseString;
	}
	/**
	 * Obtains character set of the entity, if known.
	 * 
	 * @param entity
	 *            must not be null
	 * @return the character set, or null if not found
	 * @throws ParseException
	 *             if header elements cannot be parsed
	 * @throws IllegalArgumentException
	 *             if entity is null
	 */
	public static String getContentCharset(final HttpEntity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		String charset = null;
		// Only the first header element is examined; a charset parameter on any later element is
		// ignored.
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}
		return charset;
	}

}
