package tv.dyndns.piet5211.rempotatoclient.http;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tv.dyndns.piet5211.rempotatoclient.util.StreamStringReader;

/**
 * Each call creates a fresh DefaultHttpClient with no shared connection pool. Timeouts are in
 * milliseconds unless noted.
 */
public class HttpRetriever
{
    private static String logTag = "HttpRetriever";

    /**
     * Open the URL and return the response body as a stream.
     *
     * @param URL
     *            URL to get
     * @return response stream or null if there was an error
     */
    public static InputStream openStream(Context c,String URL, int timeout)
    {
        InputStream ret=null;
        // Create client and set timeouts
        HttpGet request = new HttpGet(URL);
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams p = client.getParams();
        HttpConnectionParams.setConnectionTimeout(p, timeout);
        HttpConnectionParams.setSoTimeout(p, timeout);
        // Also limits how long the client waits for a pooled connection.
        ConnManagerParams.setTimeout(p, timeout);
        HttpConnectionParams.setSocketBufferSize(p, 8192);
        try
        {
            HttpResponse response = client.execute(request);
            // Check the response status, anything other than 200
            // indicates an error.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                Log.w("retrieveStream", "Error " + response.getStatusLine().getStatusCode() + " for URL " + URL);
                // The non-200 response body is left unread here.
                return ret;
            }
            ret = response.getEntity().getContent();
        }
        catch (IOException e)
        {
            // Abort connection
            request.abort();
            Log.w("retrieveStream", "Error for URL " + URL, e);
        }
        return ret;
    }

    /**
     * Retrieve the contents from the URL and return it as a string.
     *
     * @param URL
     *            URL to get
     * @return URL contents or null if there was an error
     */
    public static String getWithTimeout(int timeoutSecs,String URL)
    {
        // timeoutSecs is in seconds; for example, 5 becomes 5000 ms for each limit below.
        String ret = null;
        // Create client and set timeouts
        DefaultHttpClient c = new DefaultHttpClient();
        HttpParams p = c.getParams();
        HttpConnectionParams.setConnectionTimeout(p, timeoutSecs * 1000);
        HttpConnectionParams.setSoTimeout(p, timeoutSecs * 1000);
        ConnManagerParams.setTimeout(p, timeoutSecs * 1000);
        HttpConnectionParams.setSocketBufferSize(p, 8192);
        Log.i(logTag, "url=" + URL);
        HttpGet request = new HttpGet(URL);
        try
        {
            HttpResponse response = c.execute(request);
            // Check the response status, anything other than 200
            // indicates an error.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                Log.w("retrieve", "Error " + response.getStatusLine().getStatusCode() + " for URL " + URL);
                return ret;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                // Read the content stream
                ret = EntityUtils.toString(entity);
            }
        }
        catch (IOException e)
        {
            // Abort connection
            request.abort();
            Log.w("retrieve", "Error for URL " + URL, e);
        }
        return ret;
    }

    /**
     * Post to the zip URL and return the base64 encoded, compressed response as a string.
     * @param url
     *            base URL
     * @return URL contents or an empty string if there was an error
     */
    public static String fetchZipped(Context c,String url, String stream, String xmlstring)
    {
        // The stream suffix is appended directly after "/zip", so it must supply its own leading
        // separator if one is needed.
        String URL = url + "/zip"+stream;
        Base64InputStream decoded;
        String returnString = "";
        StreamStringReader reader=new StreamStringReader();
        try
        {
            InputStream is = openPostStream(URL, xmlstring);
            // Any exception raised on construction or while reading ends with "" as the result.
            decoded = new Base64InputStream(is, Base64.DEFAULT);
            // Inflater(false) expects a zlib header and checksum, not raw deflate data.
            InflaterInputStream inflated = new InflaterInputStream(decoded, new Inflater(false));
            returnString = reader.readStream(inflated);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnString;
    }

    /**
     * Retrieve the contents from the URL and return it as a string.
     *
     * @param URL
     *            URL to get
     * @return URL contents, "!!Error " and the status code for a non-200 status,
     *         or null if there was an error
     */
    public static String get(String URL)
    {
        // Sets no timeouts, so the library defaults apply. Unlike the other getters, a non-200
        // status returns a marker string, not null.
        String ret = null;
        // Create client
        DefaultHttpClient c = new DefaultHttpClient();
        HttpParams p = c.getParams();
        HttpConnectionParams.setSocketBufferSize(p, 8192);
        HttpGet request = new HttpGet(URL);
        try
        {
            HttpResponse response = c.execute(request);
            // Check the response status, anything other than 200
            // indicates an error.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                Log.w("retrieve", "Error " + response.getStatusLine().getStatusCode() + " for URL " + URL);
                // getOrNull relies on this exact "!!Error " prefix.
                return "!!Error " + response.getStatusLine().getStatusCode();
            }
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                // Read the content stream
                ret = EntityUtils.toString(entity);
            }
        }
        catch (IOException e)
        {
            // Abort connection
            request.abort();
            Log.w("retrieve", "Error for URL " + URL, e);
        }
        return ret;
    }

    public static String postXml(String URL, String xmlstring)
    {
        String ret = null;
        // 1000 * 200 = 200000 ms, that is 200 seconds, for connect, read and pool wait.
        int timeout = 1000 * 200;
        // Create client and set timeouts
        DefaultHttpClient c = new DefaultHttpClient();
        HttpParams p = c.getParams();
        HttpConnectionParams.setConnectionTimeout(p, timeout);
        HttpConnectionParams.setSoTimeout(p, timeout);
        ConnManagerParams.setTimeout(p, timeout);
        HttpConnectionParams.setSocketBufferSize(p, 8192);
        HttpPost request = new HttpPost(URL);
        try
        {
            StringEntity body = new StringEntity(xmlstring, "UTF-8");
            body.setContentType("application/atom+xml");
            request.setEntity(body);
            HttpResponse response = c.execute(request);
            // Check the response status, anything other than 200
            // indicates an error.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                Log.w("retrieveByPost", "Error " + response.getStatusLine().getStatusCode() + " for URL " + URL);
                return ret;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                // The entity is reread through the response; an I/O failure there yields null
                // instead of reaching the catch below.
                ret = HttpBodyReader.responseToString(response);
            }
        }
        catch (IOException e)
        {
            request.abort();
            Log.w("retrieveByPost", "Error for URL " + URL, e);
        }
        return ret;
    }

    /**
     * Returns an inflating stream over a GET response. If openStream returns null, the failure
     * only shows on the first read. The caller must close the stream.
     */
    public static InputStream openZipStream(Context c,String url, String stream, int timeout)
    {
        String URL = url + "/zip"+stream;
        Base64InputStream decoded;
        InflaterInputStream inflated=null;
        try
        {
            InputStream is = openStream(c,URL, timeout);
            decoded = new Base64InputStream(is, Base64.DEFAULT);
            inflated = new InflaterInputStream(decoded, new Inflater(false));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return inflated;
    }
    /**
     * Unlike the other requests, the status code is not checked, so an error body is returned as
     * content. Any exception gives null.
     */
    public static InputStream openPostStream (String URL, String xmlstring)
    {
        InputStream ret = null;
        int timeout = 1000 * 200;
        // Create client and set timeouts
        HttpClient c = new DefaultHttpClient();
        HttpParams p = c.getParams();
        HttpConnectionParams.setConnectionTimeout(p, timeout);
        HttpConnectionParams.setSoTimeout(p, timeout);
        HttpConnectionParams.setSocketBufferSize(p, 8192);
        ConnManagerParams.setTimeout(p, timeout);
        try
        {
            StringEntity body = new StringEntity(xmlstring, "UTF-8");
            body.setContentType("application/atom+xml");
            HttpPost request = new HttpPost(URL);
            request.setEntity(body);
            HttpResponse response = c.execute(request);
            // The stream keeps the connection open until the caller closes it.
            ret = response.getEntity().getContent();
        }
        catch (Exception e)
        {
            Log.w("retrieveStreamByPost", "Error for URL " + URL, e);
        }
        return ret;
    }

    /**
     * Folds both a failed request and a non-200 status into null.
     */
    public static String getOrNull(String URL)
    {
        String body = get(URL);
        if (body == null || body.startsWith("!!Error "))
            return null;
        return body;
    }

    /**
     * Retrieve the contents from the URL and return it as a string.
     *
     * @param URL
     *            URL to get
     * @return URL contents or null if there was an error
     */
    public static String getLongTimeout(String URL)
    {
        // Fixed 20000 ms (20 seconds) limits for connect, read and pool wait.
        String ret = null;
        // Create client and set timeouts
        DefaultHttpClient c = new DefaultHttpClient();
        HttpParams p = c.getParams();
        HttpConnectionParams.setConnectionTimeout(p, 20000);
        HttpConnectionParams.setSoTimeout(p, 20000);
        ConnManagerParams.setTimeout(p, 20000);
        HttpConnectionParams.setSocketBufferSize(p, 8192);
        Log.i(logTag, "url=" + URL);
        HttpGet request = new HttpGet(URL);
        try
        {
            HttpResponse response = c.execute(request);
            // Check the response status, anything other than 200
            // indicates an error.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                Log.w("retrieve", "Error " + response.getStatusLine().getStatusCode() + " for URL " + URL);
                return ret;
            }
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                // Read the content stream
                ret = EntityUtils.toString(entity);
            }
        }
        catch (IOException e)
        {
            // Abort connection
            request.abort();
            Log.w("retrieve", "Error for URL " + URL, e);
        }
        return ret;
    }
    // Get base64 encoded, compressed data from URL
    public String fetchZippedText(Context c, String URL, String stream, int timeout)
    {
        // Reassigns the parameter, so the logged and fetched URL includes the "/zip" suffix.
        URL = URL + "/zip"+stream;
        Base64InputStream decoded;
        String returnString = "";

        StreamStringReader reader=new StreamStringReader();
        try
        {
            InputStream is = openStream(c,URL, timeout);
            decoded = new Base64InputStream(is, Base64.DEFAULT);
            InflaterInputStream inflated = new InflaterInputStream(decoded, new Inflater(false));
            returnString = reader.readStream(inflated);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnString;
    }
}
