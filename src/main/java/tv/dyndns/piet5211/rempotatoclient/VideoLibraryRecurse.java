/*
 * Shows every filtered media file under a server folder and all its subfolders as one grouped,
 * expandable list. onCreate takes connection settings and the folder from the intent extras and
 * calls startLoad. Its thread runs collectEntries recursively: each folder is fetched by
 * fetchEntries, subfolders are entered, and files are added to the shared items list with the name
 * cut down to its folder-relative part and the folder kept in the label. After all folders are
 * read, finishLoad dismisses the dialog and sorts by title on the UI thread; the menu re-sorts by
 * title or folder. Clicking a child rebuilds its full path and starts StreamVideo when the server
 * reports HTTP live streaming.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.annotation.TargetApi;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileBrowseParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;

public class VideoLibraryRecurse extends ExpandableListActivity {
	
	/**
	 * Appended to only by the loading thread, under a lock on this list; sorted and read on the UI
	 * thread only after loading ends.
	 */
	private List<FileItem> items = new ArrayList<FileItem>();
	
	private String directory;
	private String token;
	private String serverUrl;
	private boolean useVplayer;
	private boolean isTrial;
	private boolean debug;
	private float waitSeconds;
	
	private String serverCapabilities;
	
	private GroupedVideoAdapter adapter;
	private ProgressDialog progressDialog;
	
	private Thread loadThread;
	private SharedPreferences prefs;

	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
		// A platform screen: its pale theme is the platform's, which has the action bar used below.
		if (prefs.getBoolean("UsePaleTheme", false)){
			setTheme(android.R.style.Theme_Material_Light);
		}

		if (Build.VERSION.SDK_INT >= 14) {
			// The home button needs the API 14 action bar, hence the version check.
			getActionBar().setHomeButtonEnabled(true);
		}
		
		Bundle extras = getIntent().getExtras();
	
		// All settings come from the intent extras, so the launching screen must supply them.
		serverUrl = extras.getString("url");
		token = extras.getString("token");
		useVplayer = extras.getBoolean("UseVplayerGeneral");
		isTrial = extras.getBoolean("istrial");
		debug = extras.getBoolean("debug");
		directory = extras.getString("directory");
		waitSeconds = extras.getFloat("waitSecondsForServerToStartStream");
		// onChildClick calls indexOf on this value, so the extra must be present.
		serverCapabilities = extras.getString("serverCapabilities");
		
		adapter =   new GroupedVideoAdapter(this, items, serverUrl);
		
		setTitle(directory);
		startLoad(directory);
		
	}
	
    private void startLoad(final String directory) {
        
        // Loading and handing over to the UI thread run one after the other on this thread, so
        // finishLoad sees the list only after every folder has been read.
        loadThread = new Thread(new Runnable() {

            /** Do the feedloading and feedparsing on a background Thread */
            private void loadInBackground() {
                loadDirectory(directory);
            }

            /** Send the result over to the UI Thread to be displayed */
            private void finishOnUiThread() {
                // After onDestroy interrupts the thread, the finished list is dropped instead of
                // being shown.
                if (!loadThread.isInterrupted()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finishLoad();
                        }
                    });
                }
            }

            @Override
            public void run() {
                Log.d("VideoLibraryRecurse", "Thread run()");
                loadInBackground();
                finishOnUiThread();
            }
        });
        // The dialog is shown before the thread starts, so finishLoad's dismiss always follows
        // show.
        showProgress();

        // Start the thread
        loadThread.start();
    }
    
    /** Fetches and parses the entries of a single folder */
    private List<FileItem> fetchEntries(String directory) {
    	
    	// Stays empty if parsing fails, so callers get an empty list rather than an exception.
    	List<FileItem> items = new ArrayList<FileItem>();  
    	
		String postText = "<?xml version=\"1.0\" encoding=\"utf-16\"?> "
				+ "<FileBrowseRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"> "
				+ "<FullPath>" + DateFormatter.escapeHtml(directory) + "</FullPath> "
				+ "<Filters><string>*.wmv</string><string>*.avi</string>"
				+ "" +
				"<string>*.mpg</string><string>*.mpeg</string><string>*.mov</string><string>*.flv</string>" +
				"<string>*.wtv</string><string>*.mkv</string><string>*.vob</string><string>*.dvr-ms</string><string>*.m4v</string>" +
				"<string>*.mp4</string><string>*.mts</string><string>*.m2ts</string><string>*.ts</string>" +
				"" +
				"<string>*.rm</string><string>*.rmvb</string><string>*.mp3</string><string>*.sbf</string></Filters>  "
				+ "</FileBrowseRequest>";

    	// A stored "token" preference overrides the one from the intent. The field is replaced, so
    	// later playback intents carry it too.
    	token = prefs.getString("token",token);
        final String url = serverUrl + "/xml/filebrowse/dir?token="
                + token;
        // A blocking post made on the loading thread, one request per folder visited.
        String xml = HttpRetriever.postXml(url, postText);
        
    	// A failed request becomes "", so the parser always receives a string.
    	if (xml == null)
    		xml = "";

    	try {
    		FileBrowseParser parser = new FileBrowseParser(VideoLibraryRecurse.this, false, xml);
    		items = parser.parseFileBrowse();
    	} catch (Throwable e) {
    		Log.e("Loadfeed", e.getMessage(), e);
    	}
    	    	
        return items;

    }
    
    /**
     * Sorts by folder then name, because the key is label plus name upper-cased. Example: label
     * "C:\v" with names "b.mkv" and "a.mkv" gives keys "C:\VB.MKV" and "C:\VA.MKV", so a.mkv comes
     * first within that folder.
     */
    private void sortByDirectory() {

        try {

            Comparator<FileItem> cmp = new Comparator<FileItem>() {
                public int compare(FileItem lhs, FileItem rhs) {                	
                    return ((lhs.label+lhs.name).toUpperCase().compareTo((rhs.label+rhs.name).toUpperCase()));
                }

            };

            Collections.sort(items, cmp);
        } catch (Throwable e) {
            Log.e("Loadfeed", e.getMessage(), e);
        }


        setListAdapter(adapter); 
        registerForContextMenu(getExpandableListView());
        

        if (items != null && items.size() != 0) {

            adapter.notifyDataSetChanged();

            adapter.setItems(items, true);

        }

        adapter.notifyDataSetChanged();

        if (items == null || items.size() == 0) {
            Toast.makeText(getBaseContext(), R.string.Nodata,
                    Toast.LENGTH_LONG).show();
        }

    }
    
    /**
     * Sorts by file name alone, so files from different folders are mixed together in name order.
     */
    private void sortByTitle() {

        try {

            Comparator<FileItem> cmp = new Comparator<FileItem>() {
                public int compare(FileItem lhs, FileItem rhs) {                
                    return (lhs.name.toUpperCase().compareTo(rhs.name.toUpperCase()));                                   
                }
            };

            Collections.sort(items, cmp);
        } catch (Throwable e) {
            Log.e("Loadfeed", e.getMessage(), e);
        }


        setListAdapter(adapter); 
        registerForContextMenu(getExpandableListView());
        

        if (items != null && items.size() != 0) {

            adapter.notifyDataSetChanged();

            adapter.setItems(items, false);
               
        }

        adapter.notifyDataSetChanged();

        if (items == null || items.size() == 0) {
            Toast.makeText(getBaseContext(), R.string.Nodata,
                    Toast.LENGTH_LONG).show();
        }

    }
    
    
    /** The method will recurse into all contained folders to fetch a flattened list*/ 
    private void collectEntries(String path) {
		// Get entries in the current folder
		List<FileItem> children = fetchEntries(path);
		
		if (children == null) {
			Toast.makeText(this, R.string.Connectionlost, Toast.LENGTH_LONG).show();
		}
		
		for (FileItem f : children) {
			// The directory's name is used as the full path for the next request. Recursion goes
			// as deep as the folder tree, with one HTTP post per folder.
			if (f.isDirectory) {
				// recurse into the child folder
				collectEntries(f.name);
			} else {
				synchronized (items) {
					// The path is matched anywhere in the name, and the match plus the separator
					// that follows it is cut off. For path "C:\v" and name "C:\v\a.mkv", the name
					// becomes "a.mkv"; a path that ends in its separator, such as "D:\", has none
					// after it.
					int searchIdx = f.name.indexOf(path);
					// When the path does not occur in the name, the file keeps the name and label
					// the parser gave it.
					if (searchIdx != -1) {
						f.name =f.name.substring(searchIdx+path.length()+(path.endsWith("\\") ? 0 : 1));
						f.label = path;
					}
					// keep the file name relative to its folder, the folder goes into the label
					items.add(f);
				}
			}
		}
	}
    
    /**
     * Cancelling only hides the dialog; the loading thread keeps running and finishLoad still
     * follows.
     */
    protected void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(
                R.string.RetrievingFolders));
        progressDialog.setMessage(getResources().getString(R.string.pleasewait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);

        progressDialog.show();
    }

    /**
     * Runs on the loading thread and returns only after every subfolder has been visited.
     */
    protected void loadDirectory(String path) {
    	collectEntries(path);
    }


    /** Called on the UI thread when loading has finished */
    protected void finishLoad() {
        // Dismiss the progress indicator
        progressDialog.dismiss();
        // The first display is ordered by title.
        sortByTitle();

    }
    

	@Override
	public boolean onChildClick(
			ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		
		// onChildClick rebuilds the full path as label + "\" + name (no "\" after a label that
		// ends in one). That path is only correct when the label holds the folder set in
		// collectEntries.
		super.onChildClick(parent, v, groupPosition, childPosition, id);
		
		FileItem item = (FileItem) adapter.getChild(groupPosition,childPosition);				
		
        String name= item.name;
        String label = item.label;  
        // Example: label "C:\v" and name "a.mkv" give "C:\v\a.mkv"; label "D:\" and name "x.ts"
        // give "D:\x.ts".
        String path = String.valueOf(label).endsWith("\\") ? label + name : label + "\\" + name;
		
		// Playback starts only when the server lists HTTP live streaming; otherwise a toast
		// explains that it cannot stream.
		if (serverCapabilities.indexOf("STREAM-HTTPLIVE") != -1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VideoLibraryRecurse.this);
			SharedPreferences.Editor editor = prefs.edit();
			// Clears the stored audio track and playback flags before the player opens.
			editor.putInt("defaultaudiotrack", -1);
			editor.putBoolean("VideoPlayAborted", false);
        	editor.putBoolean("commingFromRecTV", false);
			editor.commit();
			Intent intent = new Intent(this, StreamVideo.class);
			intent.putExtra("liveTV", false);
			intent.putExtra("url", serverUrl);
			intent.putExtra("local", false);
			intent.putExtra("token", token);
			intent.putExtra("UseVplayerGeneral", useVplayer);
			intent.putExtra("istrial", isTrial);
			intent.putExtra("title", name);
			// The player gets the full path as filename and idshow but only the bare name as
			// title; it is started without a result, so nothing plays after it.
			intent.putExtra("filename", path);
			intent.putExtra("idshow", path);
			intent.putExtra("debug", debug);
			intent.putExtra("waitSecondsForServerToStartStream",
					waitSeconds);
			startActivity(intent);
		} else {	
			Toast.makeText(getBaseContext(),
					R.string.ServerCantStream, Toast.LENGTH_LONG).show();
		}
        
        // Always reports the click as handled, whether or not playback started.
        return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.video_list_menu2, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The interrupt flag makes the loading thread skip finishLoad; any request already under
		// way still finishes.
		if (loadThread != null)
			loadThread.interrupt();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
	
		// Both sorts reorder the same list and rebuild the adapter from it.
		if (id == R.id.sort_directory) {
			sortByDirectory();
		} else if (id == R.id.sort_title) {
			sortByTitle();
		} else if (id == android.R.id.home) {
			Intent intent = new Intent(this, RemPotatoClient.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			        Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
