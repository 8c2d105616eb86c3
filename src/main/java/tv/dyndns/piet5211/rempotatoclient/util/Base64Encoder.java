package tv.dyndns.piet5211.rempotatoclient.util;

import android.util.Base64;

/**
 * Standard Base64 for request parameters and bodies (no line breaks, since callers put the result
 * in URLs).
 */
public class Base64Encoder
{
	public static String encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
