/*
 * Fetches the channel list and the programme guide from the server's XML endpoints, and keeps the
 * last fetched programme list as a serialized file under the app's external files directory.
 * loadChannels and loadProgrammes each choose between a gzip request and a plain request through
 * HttpRetriever, then pass the result to a parser; a Throwable is logged and the list stays empty.
 * loadProgrammes either fetches and, if asked, saves through writeCache, or loads through
 * readCache. In both cases it then blanks repeated episode titles. Both cache methods build the
 * same file path and skip disk access when PlaylistFile reports storage unavailable.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.ServiceListParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgrammeParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;
import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

public class EpgCache {
	
	
    /**
     * Returns the list deserialized from TVProgramme.obj. It returns an empty list when storage is
     * unavailable or when reading fails in any way: a missing file, corrupt data, or a different
     * stored class, since the unchecked cast's ClassCastException is caught too.
     */
    @SuppressWarnings("unchecked")
	private static ArrayList<TVProgramme> readCache(Context context,ArrayList<String>channelIds) {
		ArrayList<TVProgramme> tvProgramme = new ArrayList<TVProgramme>();
		String path = Environment.getExternalStorageDirectory().toString()+    "/Android/data/"+context.getPackageName()+"/files/";
		File dir = new File(path);
        dir.mkdirs();
		File file = new File(dir, "TVProgramme.obj");
		FileInputStream fis = null;
		ObjectInputStream in = null;
		boolean mExternalStorageAvailable = PlaylistFile.isStorageAvailable(true);
		if (!mExternalStorageAvailable) {
				Log.i("SD card not mounted","");
				
		}
		else {
			{
				Log.i("SDCard read","reading "+dir.toString()+"/TVProgramme.obj");
			}
			try {
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);
                tvProgramme = (ArrayList<TVProgramme>) in.readObject();
                Log.i("data read","");
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i("data not read","");
			}
			finally {
				// Only the file stream is closed. When the FileInputStream could not be opened,
				// fis is still null, and the resulting NullPointerException is absorbed.
				try {
					fis.close();
				} catch (NullPointerException e) {

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return tvProgramme;
    }
    
    
	
    /**
     * Requests all channels with the token as a query parameter and parses them with
     * ServiceListParser. On any Throwable it logs and returns a fresh empty list, so no exception
     * reaches the caller.
     */
    public static List<TVService> loadChannels(Context context,boolean useGzip,String url,String token) {
    	HttpRetriever httpRetriever=null;
    	List<TVService> tvServices =new ArrayList<TVService>();

        try {
			
			httpRetriever = new HttpRetriever();
			if ( useGzip) {
			    StringBuilder request = new StringBuilder();
			    request.setLength(0);
			    request.append("?token=").append(token);
			    int maxLength = 200000;
			    
				// The zipped fetch takes the query string apart from the URL, while the plain
				// branch appends it to the URL. Both parsers receive the same query string.
				String strResult = httpRetriever.fetchZippedText(context,url + "/xml/channels/all",request.toString(),maxLength);
				ServiceListParser serviceListParser = new ServiceListParser(context,3,strResult,null,request.toString());
				tvServices=serviceListParser.parseServices();
			} else {
				String strResult = HttpRetriever.getOrNull(url+"/xml/channels/all"+"?token="+token);
				ServiceListParser serviceListParser = new ServiceListParser(context,3,strResult,null,"?token="+token);
				tvServices=serviceListParser.parseServices();
			}
			
		} catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
			tvServices =new ArrayList<TVService>();
		}

		return tvServices;
	}

   /**
    * With readCache false, it posts an EPG request built from start, hours and channelIds. With
    * write set, the result replaces the cache even when the fetch failed and the list is empty.
    * With readCache true, no network call is made.
    */
   public static  List<TVProgramme> loadProgrammes(Context context,boolean useGzip,Calendar start,String url,String token, ArrayList<String> channelIds,int hours,boolean write, boolean readCache ) {
	 
	    String epgRequest;
		    List<TVProgramme> tvProgrammes=new ArrayList<TVProgramme>();	 
		    if (!readCache) {
				String strResult=null;
				epgRequest = FieldExtractor.buildEpgRequest(start,hours,channelIds);
				Log.i("BrowseEPG",epgRequest);
				Calendar dt = new GregorianCalendar();
	            int year = dt.get(Calendar.YEAR);
	            int month = dt.get(Calendar.MONTH) + 1; // Note: zero based!
	            int day = dt.get(Calendar.DAY_OF_MONTH);
	            String today = year + "-" + month + "-" + day;

				try {
					 // The parser gets either the fetched text, with mode 2, or the open response
					 // stream, with mode 1; the unused source is null.
					 if (useGzip) {
				    	strResult = HttpRetriever.fetchZipped(context,url + "/xml/programmes/nodescription/byepgrequest","?token="+token,epgRequest);
						TVProgrammeParser tvProgrammeParser = new TVProgrammeParser(context,false,false,2,strResult,null);
				 	    tvProgrammes = tvProgrammeParser.parseProgrammes();
				 	   
					 } else {
						 InputStream inputStream = HttpRetriever.openPostStream(url + "/xml/programmes/nodescription/byepgrequest" + "?token=" + token,epgRequest);
					     TVProgrammeParser tvProgrammeParser = new TVProgrammeParser(context,false,false,1,null,inputStream);
					     tvProgrammes = tvProgrammeParser.parseProgrammes();
					 }
					
			     }catch (Throwable t) {
					Log.e("Loadfeed", t.getMessage(), t);
				 }
		
				
		if (write)
			{
			writeCache(context,tvProgrammes);
			}
		}
		else {
			tvProgrammes = readCache(context,channelIds);
		}
	   // no more showing same name for all programmes.
		String lastEpisodeTitle = "";
		
		for (int i=0; i< tvProgrammes.size(); i++) {
			TVProgramme tvProgramme = tvProgrammes.get(i);
			
			if ((tvProgramme.episodeTitle != null) && (tvProgramme.episodeTitle.equals(lastEpisodeTitle) )) {
				tvProgramme.episodeTitle = "";
				tvProgrammes.set(i, tvProgramme);
			} else   {
				lastEpisodeTitle = tvProgramme.episodeTitle;
			}
		}
		return tvProgrammes;
		
   }
   
/**
 * Deletes the old file even when storage turns out to be unavailable, so a failed write leaves no
 * earlier cache behind. Any serialization failure is printed and logged.
 */
private static void writeCache(Context context,List<TVProgramme> tvProgrammes) {
	    String path = Environment.getExternalStorageDirectory().toString()+    "/Android/data/"+context.getPackageName()+"/files/";
		File dir = new File(path);
        dir.mkdirs();
		File file = new File(dir, "TVProgramme.obj");
		file.delete();
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		boolean mExternalStorageAvailable = PlaylistFile.isStorageAvailable(true);
		if (!mExternalStorageAvailable) {
				Log.i("SD card not mounted","");
				
		}
		else {
			{
				Log.i("SDCard write","writing "+dir.toString()+"/TVProgramme.obj");
			}
			try {
                fos = new FileOutputStream(file);
                out = new ObjectOutputStream(fos);
                out.writeObject(tvProgrammes);
                fos.flush();
				Log.i("data written","");
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i("data not saved","");
			}
			finally {
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
