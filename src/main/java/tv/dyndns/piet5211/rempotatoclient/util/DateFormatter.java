/*
 * Static helpers for text the app shows or sends. formatDateTime joins the locale's date and time
 * formats by a style code, login asks the server for a token for the selected profile and reads
 * the reply with FieldExtractor, and the escape methods turn text into HTML entities. Nothing is
 * kept between calls.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tv.dyndns.piet5211.rempotatoclient.ConnectionProfile;
import tv.dyndns.piet5211.rempotatoclient.ProfileDatabase;

public class DateFormatter {
	/**
	 * Formats follow the context's locale settings. Style 1 gives time then date, 3 date then
	 * time, 4 the long date then time, 5 only yyyy-MM-dd, and any other value the time alone.
	 */
	public static String formatDateTime(Context context, int style, long millis) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		String time = timeFormat.format(cal.getTime());
		String result = time;
		switch (style) {
		case 1:
			result = time + " " + dateFormat.format(cal.getTime());
			break;
		case 3:
			result = dateFormat.format(cal.getTime()) + " " + time;
			break;
		case 4:
			result = longDateFormat.format(cal.getTime()) + " " + time;
			break;
		case 5:
			result = (String) android.text.format.DateFormat.format("yyyy-MM-dd", millis);
		default:
			break;
		}
		return result;
	}

	/**
	 * Keeps only ASCII letters and digits, so "Ned 1!" becomes "Ned1"; accented letters are
	 * dropped too.
	 */
	public static String keepAlphanumeric(String str) {

		String retstr = "";
		for (int i = 0; i < str.length(); i++) {
			if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(Character.valueOf(
					str.charAt(i)).toString())) {
				retstr += str.charAt(i);
			}

		}

		return retstr;
	}

	/**
	 * Returns a LoginResult whose success is true only when the reply's result value is OK;
	 * loginOk or loginFailed is stored as errorMessage. If the reply has no body, the result keeps
	 * an empty message, a null token and success false.
	 */
	public static LoginResult login(boolean debug, ProfileDatabase profiles, String baseUrl, boolean loginDone, String loginFailed, String loginOk) {
		LoginResult result = new LoginResult();

		result.errorMessage = "";

		try {

			ConnectionProfile profile = profiles.getSelectedProfile();

			HttpClient client = new DefaultHttpClient(); // HTTP

			// User name and password are each passed through Base64Encoder.encode and sent as the
			// un and pw query parameters.
			String url = baseUrl + "/xml/login64?un=" + (Base64Encoder.encode(profile.getUser().getBytes()) + "&pw=" + (Base64Encoder.encode(profile.getPass().getBytes())));

			HttpParams httpParameters = client.getParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which
			// is the timeout for waiting for data.
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			// The same 20 seconds also bounds the wait for a connection from the client's
			// connection manager.
			ConnManagerParams.setTimeout(httpParameters, timeoutSocket);

			HttpGet get = new HttpGet(url);
			HttpResponse responseGet;

			responseGet = client.execute(get);

			HttpEntity resEntityGet = responseGet.getEntity();

			if (resEntityGet != null) {
				String response = EntityUtils.toString(resEntityGet);
				if (debug) {
					Log.i("Login response", response);
				}

				// The token is read before the result is checked and is reset to empty when the
				// login fails.
				result.token = FieldExtractor.extractValue(response, "token=");
				if (debug) {
					Log.i("Login token", result.token);
				}

				String resultString = FieldExtractor.extractValue(response, "result=");

				if (debug) {
					Log.i("Login ok", resultString);
				}

				// only a reply saying OK is a login; a refused one or a page without a result is not
				if (!resultString.equals("OK")) {
					if (debug) {
						Log.i("Login", "INCORRECT_CREDENTIALS");
					}
					result.errorMessage = loginFailed;

					result.token = "";

					result.success = false;

				} else {
					result.errorMessage = loginOk;

					result.success = true;
				}
			}

		} catch (Exception e) {
			// Any failure, from the profile lookup to a timeout, ends here and becomes a failed
			// result instead of being thrown to the caller.
			if (debug) {
				e.printStackTrace();
				Log.i("Login", "exception raised");
			}

			result.errorMessage = loginFailed;

			result.token = "";

			result.success = false;

			e.printStackTrace();

		}

		return result;

	}

	public static class LoginResult {
		public String errorMessage;
		public String token;
		public boolean success;
	}

	/**
	 * Escapes quotes, ampersands and angle brackets, writes a newline as the escaped text
	 * &lt;br/&gt;, and writes any char from 160 up as a decimal reference, so é (233) becomes
	 * &#233;.
	 */
	public static String escapeHtml(String text) {
		final StringBuffer result = new StringBuffer(text.length());
		final int textLength = text.length();

		for (int i = 0; i < textLength; ++i) {

			char ch = text.charAt(i);
			if (ch == '\"') {
				result.append("&quot;");
			} else if (ch == '&') {
				result.append("&amp;");
			} else if (ch == '<') {
				result.append("&lt;");
			} else if (ch == '>') {
				result.append("&gt;");
			} else if (ch == '\n') {
				result.append("&lt;br/&gt;");
			} else {
				final int code = ch & 0xffff;
				if (code < 160) {
					result.append(ch);
				} else {
					result.append("&#");
					result.append(new Integer(code).toString());
					result.append(';');
				}
			}
		}
		return result.toString();
	}
	
	/**
	 * Same escaping as escapeHtml, but spaces in a run alternate between a plain space and &nbsp;,
	 * so "a   b" becomes "a &nbsp; b" and the run keeps its width.
	 */
	public static String escapeHtmlKeepSpaces(String text) {
		final StringBuffer result = new StringBuffer(text.length());
		final int textLength = text.length();
		boolean lastWasSpace = false;

		for (int i = 0; i < textLength; ++i) {

			char ch = text.charAt(i);
			if (ch == ' ') {
				if (lastWasSpace) {
					result.append("&nbsp;");
					lastWasSpace = false;
				} else {
					lastWasSpace = true;
					result.append(' ');
				}
			} else if (ch == '\"') {
				result.append("&quot;");
				lastWasSpace = false;
			} else if (ch == '&') {
				result.append("&amp;");
				lastWasSpace = false;
			} else if (ch == '<') {
				result.append("&lt;");
				lastWasSpace = false;
			} else if (ch == '>') {
				result.append("&gt;");
				lastWasSpace = false;
			} else if (ch == '\n') {
				result.append("&lt;br/&gt;");
				lastWasSpace = false;
			} else {
				final int code = ch & 0xffff;
				if (code < 160) {
					result.append(ch);
					lastWasSpace = false;
				} else {
					result.append("&#");
					result.append(new Integer(code).toString());
					result.append(';');
					lastWasSpace = false;
				}
			}
		}
		return result.toString();
	}
}
