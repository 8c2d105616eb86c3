package tv.dyndns.piet5211.rempotatoclient.util;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.InputStream;

/**
 * Standard Base64 for request parameters and bodies (no line breaks, since callers put the result
 * in URLs), and the decoding stream through which the server's "zip" replies are read.
 */
public class Base64Encoder
{
	public static String encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Decodes the Base64 text read from the wrapped stream; flags are android.util.Base64's.
	 */
	public static class DecodingInputStream extends Base64InputStream
	{
		public DecodingInputStream(InputStream in, int flags)
		{
			super(in, flags);
		}
	}
}
