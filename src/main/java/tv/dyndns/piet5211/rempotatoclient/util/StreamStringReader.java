/*
 * Reads a whole stream as UTF-8 into a String one char at a time; if reading fails, the text read
 * so far is returned.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class StreamStringReader {
	public String readStream(InputStream in) {
		BufferedReader reader = null;
		InputStreamReader inputReader = null;
		StringWriter writer = null;
		try {
			inputReader = new InputStreamReader(in, "UTF-8");
			// A buffer size of 1 means each read pulls a single char from the decoder.
			reader = new BufferedReader(inputReader, 1);
			writer = new StringWriter();

			int n;
			while ((n = reader.read()) >= 0) {
				writer.write(n);
			}
		} catch (EOFException e) {
			Log.i("EOFException", "in convertToStream2");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
				inputReader.close();
				reader.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}
}
