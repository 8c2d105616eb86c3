/*
 * Lists the songs from a server's song-list response and lets the user check songs to play or
 * download. onCreate takes the response from the launching Intent, or from a stored allsongs.xml
 * file. loadSongs parses it on a worker thread into songs and the parallel titles list, and
 * populateList binds titles to a multiple-choice list on the UI thread. The buttons go through
 * handleSelection, which maps checked rows back to songs. It then either starts MusicPlayOption or
 * runs startDownload, a worker thread that saves each song as an MP3 under the app's external
 * files directory while a cancelable progress dialog shows. Typing in the search box filters the
 * list and clears the checks.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.apache.http.util.ByteArrayBuffer;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.MusicSong;
import tv.dyndns.piet5211.rempotatoclient.parsers.SongListParser;
import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

public class SongList extends ActionBarActivity {

	private String url;
	private String token;
	private ListView songListView;
	private ArrayAdapter<String> adapter;

	private List<String> titles;
	private EditText searchBox;
	/**
	 * Toggle state for the select-all button; it flips on each press, whatever the user has
	 * checked by hand.
	 */
	private boolean allSelected = false;
	private ProgressDialog progressDialog;
	/**
	 * Written by the progress dialog's cancel listener on the UI thread and read by the download
	 * thread, so it is volatile.
	 */
	private volatile boolean cancelled = false;
	private Thread downloadThread;
	/**
	 * Set by handleSelection just before a download starts; the download thread builds each song
	 * URL from it.
	 */
	private String serverUrl;
	private Thread loadThread;

	SharedPreferences prefs;
	private int customButtons;
	private ProgressDialog loadingDialog;

	private TextView emptyView;
	/**
	 * songs and titles share indexes: parseSongs builds titles[i] from songs[i].title, and
	 * handleSelection relies on that to map a list row back to its song.
	 */
	private List<MusicSong> songs = new ArrayList<MusicSong>();

	private int retryCount = 0;
	/**
	 * Updated by the download thread for each song and read on the UI thread to build the progress
	 * message.
	 */
	String currentSongTitle="";
	private VideoCastManager castManager;
	String downloadDir="";

	/**
	 * Gathers the checked rows into three parallel arrays (song id, artist id, title) and either
	 * hands them to MusicPlayOption (playSongs true) or downloads them. The arrays are sized by
	 * the number of entries in the checked-position map, which can include rows that were later
	 * unchecked, so trailing slots may stay null.
	 */
	private void handleSelection(boolean playSongs) {
		boolean atLeastOneSubmitted = false;

		SparseBooleanArray checked = songListView.getCheckedItemPositions();
		String[] selectedUrls = new String[checked.size()];
		String[] artistIds = new String[checked.size()];
		String[] titles = new String[checked.size()];
		// Checked songs fill the slots from 0 on; the slots past them stay null.
		int chosen = 0;

		for (int i = 0; i < checked.size(); i++) {
			// Item position in adapter
			int position = checked.keyAt(i);
			// Only items that are still checked
			if (checked.valueAt(i)) {
				// ArrayAdapter's item id is the row's position in its current, possibly filtered,
				// list.
				int id= (int) adapter.getItemId(position);
				int newpos=0;
				boolean found=false;
				// Map the (possibly filtered) adapter position back to the full song list
				for (MusicSong song : songs) {
					if (adapter.getCount() != 0){
						// The first song whose title equals the row's text wins, so of two songs
						// sharing a title the earlier one is taken; newpos then holds that song's
						// index in songs.
						if(song.title.equals(adapter.getItem(id))){
							found=true;
							break;
						}
					}
					newpos++;
				}
				// When no title matches, the filtered position is used directly as an index into
				// songs.
				if (!found){
					newpos=id;
				}
				Log.i("titel", songs.get(newpos).title);
				Log.i("id", songs.get(newpos).id);
				selectedUrls[chosen] = songs.get(newpos).id;
				artistIds[chosen] = songs.get(newpos).artistId;
				titles[chosen++] = songs.get(newpos).title;
				atLeastOneSubmitted = true;
			}
		}

		if (atLeastOneSubmitted) {

			if(playSongs){
				Intent secondaryActivity = new Intent(SongList.this,
						MusicPlayOption.class);

				Bundle b = new Bundle();
				b.putStringArray("songurls", selectedUrls);
				b.putStringArray("titles", titles);
				b.putStringArray("artistIds", artistIds);
				b.putString("url", url);
				b.putString("token", token);
				secondaryActivity.putExtras(b);
				startActivity(secondaryActivity);
			}
			else{
				ProfileDatabase database = ProfileDatabase.getInstance(this);
				ConnectionProfile selectedProfile = database.getSelectedProfile();
				String serverHost = selectedProfile.getHost();
				serverHost = serverHost.length() > 6
						&& serverHost.substring(0, 7).toLowerCase()
								.equals("http://") ? serverHost.toLowerCase()
						: "http://" + serverHost;
				serverUrl = serverHost + ":" + selectedProfile.getPort();
				if (selectedUrls[0] == null){
					Toast.makeText( getBaseContext(), 
							getResources().getString(R.string.Nosongselected), 
							Toast.LENGTH_LONG).show();
					}
				else{
					startDownload(selectedUrls, artistIds, titles);
				}
			}
		} else {
			Toast.makeText(SongList.this, R.string.Nosongselected,
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Downloads each non-null id one after another on a background thread, after showing the
	 * progress dialog. An IOException for one song is logged and the loop moves on, so one failed
	 * song does not stop the rest.
	 */
	private void startDownload(final String[] selectedUrls,
			final String[] artistIds, final String[] titles) {
		downloadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d("SongList", "Thread run()");
				// Back (cancelled) stops the download before the next song.
				for (int i=0; i< selectedUrls.length && !cancelled;i++) {
					// The null slots past the checked songs are skipped.
					if (selectedUrls[i] == null){
						continue;
						}
					String selectedUrl=selectedUrls[i];
					// The server receives the song id Base64-encoded in the query string, encoded
					// from the id's bytes in the platform default charset.
					String downloadUrl = serverUrl + "/downloadsong64?id="
					+ Base64Encoder.encode((selectedUrl).getBytes());

					// The saved file is named artistId-title.mp3, so downloading the same song
					// again overwrites the earlier file.
					currentSongTitle=artistIds[i]+"-"+titles[i]+".mp3";
					String currentMp3 = artistIds[i]+"-"+titles[i]+".mp3";

					try {
						// The dialog may only be touched on the UI thread, so the message update
						// is posted there.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								updateDownloadMessage();
							}
						});
					// The directory is created on first use; mkdirs also creates any missing
					// parent folders.
					downloadDir = Environment
							.getExternalStorageDirectory()
							.toString()
							+"/Android/data/"
							+ getPackageName() + "/files/downloadedmp3s/";
					File fileDownloadDir = new File(downloadDir); 
					if (!fileDownloadDir.exists()){
							fileDownloadDir.mkdirs();
						}
						
						URL url = new URL(downloadUrl);
						File file = new File(fileDownloadDir, currentMp3);
						// Canonical paths resolve segments such as .. inside the artist or title,
						// so a name that would land outside downloadedmp3s is rejected before
						// anything is written.
						if (!isInsideDir(fileDownloadDir, file)) {
							throw new IOException("File name outside download directory: "
									+ currentMp3);
						}
						long startTime = System.currentTimeMillis();
						Log.d("DownloadManager", "download begining");
						Log.d("DownloadManager", "download url:" + url);
						Log.d("DownloadManager", "downloaded file name:"
								+ currentMp3);

						InputStream is = url.openConnection().getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);

						// The whole song is read into memory first, one byte per read from the
						// buffered stream, and is written to the file in a single call once the
						// stream ends; 5000 is only the buffer's starting capacity.
						ByteArrayBuffer baf = new ByteArrayBuffer(5000);

						int current = 0;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}

						FileOutputStream fos = new FileOutputStream(file);
						fos.write(baf.toByteArray());
						fos.flush();
						fos.close();
						Log.d("DownloadManager", "download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");
						
					}catch (IOException e) {
						Log.d("DownloadManager", "Error: " + e);
					}
				}
				onDownloadDone();
				
				// onDestroy interrupts this thread; in that case the finished dialog is not shown.
				if(!downloadThread.isInterrupted()){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showDownloadFinished();
						}
					});
				}
			}
		});
		// cancelled is cleared before the dialog is shown, because showDownloadProgress only shows
		// the dialog while cancelled is false.
		cancelled = false;
		showDownloadProgress();
		downloadThread.start();
	}

	/**
	 * Fetches a song list on a worker thread and opens it in SongList on the UI thread. A failed
	 * request shows lostMessage and still opens SongList, with an empty response.
	 */
	static void openFetched(final Activity activity, final String baseUrl, final String token, final String songsUrl,
			final CharSequence lostMessage) {
		new Thread(new Runnable() {
			public void run() {
				final String fetched = HttpRetriever.getOrNull(songsUrl);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						String response = fetched;
						if (response == null) {
							response = "";
							Toast.makeText(activity, lostMessage, Toast.LENGTH_LONG).show();
						}
						// Put the response of the server into the activity
						Intent i = new Intent(activity, SongList.class);
						i.putExtra("url", baseUrl);
						i.putExtra("token", token);
						// The key is spelled "reponse", and SongList reads the same key.
						i.putExtra("reponse", response);
						activity.startActivity(i);
					}
				});
			}
		}).start();
	}

	/**
	 * Appending the separator makes a sibling folder whose name merely starts with the same text
	 * fail the check. With dir /d/mp3, the file /d/mp3/a.mp3 passes against /d/mp3/, but
	 * /d/mp3x/a.mp3 does not. getCanonicalPath can throw IOException, which reaches the download
	 * loop's catch.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Parses on a worker thread and binds the list on the UI thread; the loading dialog shown here
	 * is dismissed by populateList. A thread interrupted by onDestroy skips the UI step.
	 */
	private void loadSongs(final String response){
		loadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d("SongList", "Thread run()");
				parseSongs(response);

				if(!loadThread.isInterrupted()){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							populateList();
						}
					});
				}
			}
		});
		showLoadingDialog();
		loadThread.start();
	}

	protected void showDownloadProgress() {
		progressDialog = new ProgressDialog(this);
		// currentSongTitle here is still the previous download's title, or empty;
		// updateDownloadMessage replaces the text once the first song starts.
		progressDialog.setMessage(String.format(getResources().getString(R.string.pleasewait)+", downloading %s. "+ getResources().getString(R.string.backStops), currentSongTitle));
		progressDialog.setIndeterminate(true);
		// Back cancels the dialog and sets cancelled, which stops the download thread before its
		// next song; each new download starts with it cleared.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled  = true;
			}
		});
		// BadTokenException is thrown when the activity's window is no longer valid; it is logged
		// rather than propagated.
		try {
			if (!cancelled) {
				progressDialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			Log.w("SongList", e.getMessage());

		}
	}


	/**
	 * A null response, or a page whose h1 reads Remote Potato Error, yields an empty titles list
	 * and leaves songs untouched. An empty response skips parsing, so titles is rebuilt from songs
	 * as they already are (empty on first load). A parse failure is logged, and titles is still
	 * built from whatever songs holds.
	 */
	protected void parseSongs(String response) {
		try {
			if (response == null
					|| FieldExtractor.extractElement(response, "h1").equals(
							"Remote Potato Error")) {
				titles = new ArrayList<String>(0);
				return;
			}

	        if (!response.equals("")){
				SongListParser songsParser = new SongListParser(this, false,
						response);
				songs = songsParser.parseSongs();
	        }
		} catch (Throwable e) {
			Log.e("Loadfeed", e.getMessage(), e);
		}
		titles = new ArrayList<String>(songs.size());

		for (MusicSong song : songs) {
			titles.add(song.title);
		}

	}

	protected void updateDownloadMessage() {
		progressDialog.setMessage(String.format(getResources().getString(R.string.pleasewait)+", downloading %s. "+ getResources().getString(R.string.backStops), currentSongTitle));
	}

	protected Void onDownloadDone() {
		return null;
	}
	
	protected void showDownloadFinished(){
		progressDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(getResources().getString(R.string.DownloadFinished2)+" "+downloadDir);

		builder.setNeutralButton(getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							final DialogInterface dialog,
							final int which) {
					}
				});
		builder.show();
	}
	protected void showLoadingDialog(){
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getResources().getString(R.string.LoadingallSongs));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	protected void populateList() {
        
        // emptyView keeps its layout text when there are no titles and is cleared otherwise.
        if (titles != null && titles.size() > 0){
			emptyView.setText("");
        }
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, titles);
		songListView.setAdapter(adapter);
		songListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// An empty filter string resets any earlier filtering so all titles show.
		adapter.getFilter().filter("");
		adapter.notifyDataSetChanged();
		loadingDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Themes are applied before super.onCreate and setContentView so the inflated views use
		// them.
		if (prefs.getBoolean("UsePaleTheme", false) ){
			setTheme(R.style.LightThemeSelector);
		}
		// custombuttons is stored as a string. 1, 3 and 6 select the normal custom button style,
		// 2, 4 and 5 the small one, and any other number, such as the default 0, keeps the current
		// theme.
		customButtons = Integer.valueOf(prefs.getString("custombuttons","0"));
		switch(customButtons){
		case 1:
		case 3:
		case 6:
			this.setTheme(R.style.CustomButton);
			break;
		case 2:
		case 4:
		case 5:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		}
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);

		setContentView(R.layout.songlist);

		songListView = (ListView) findViewById(R.id.ListView01);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);
		songListView.setTextFilterEnabled(true);

		url = b.getString("url");
		token = b.getString("token");
		String allSongResponse = b.getString("reponse");
		// A missing response, or the value usefile, means the song list is read from the first
		// line of the stored allsongs.xml file instead.
		if (allSongResponse == null || allSongResponse.equals("usefile")) {
			PlaylistFile playlistFile = new PlaylistFile("allsongs" + ".xml");
			allSongResponse = playlistFile.readFirstLine(false, this);
		}
		emptyView = (TextView) findViewById(R.id.empty);


	     
		Button selectionButton = (Button) findViewById(R.id.selection);
		selectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSelection(true);
			}
		});
		Button downloadButton = (Button) findViewById(R.id.download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSelection(false);
			}
		});
		Button unselectAllButton = (Button) findViewById(R.id.unselectall);
		unselectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks or unchecks every row the adapter currently shows, so while a search is
				// active only the filtered rows change.
				if (allSelected) {
					for (int i = 0; i < adapter.getCount(); i++) {
						songListView.setItemChecked(i, false);
					}
					allSelected = false;
				} else {
					for (int i = 0; i < adapter.getCount(); i++) {
						songListView.setItemChecked(i, true);
					}
					allSelected = true;
				}

			}
		});
		loadSongs(allSongResponse);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
        getMenuInflater().inflate(R.menu.about_menu, menu);
        // With this preference on, the cast route button is added; otherwise a placeholder item
        // with a disabled route icon opens InApps.
        if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
        	castManager.addMediaRouterButton(menu,
                    R.id.media_route_menu_item);
        } 
        else{
	        MenuItem buyitem = menu.add(Menu.NONE, R.menu.about_menu, Menu.NONE, "");
	        if (prefs.getBoolean("UsePaleTheme", false)){
	                buyitem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
	                }
	        else{
	                buyitem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
	        }
	        buyitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
	        buyitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

	                @Override
	                public boolean onMenuItemClick(MenuItem menuItem) {
	                        Intent secondaryActivity = new Intent(SongList.this, InApps.class);
	                        startActivity(secondaryActivity);
	                        return true;
	                }
	        });
		}
        return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		searchBox.removeTextChangedListener(searchWatcher);
		if(downloadThread!=null){
			downloadThread.interrupt();
		}
		if(loadThread!=null){
			loadThread.interrupt();
		}
	}
	@Override
    protected void onPause() {
            super.onPause();
            // onPause and onResume pair the cast manager's UI counter decrement and increment;
            // onResume fetches the manager again before incrementing.
            castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
            super.onResume();
            castManager =RemPotatoClient.getCastManager(this);
            castManager.incrementUiCounter();
    }

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filtering changes which title sits at each position, so all checks are cleared to
			// keep handleSelection from mapping a check to a different song.
			SongList.this.adapter.getFilter().filter(s);
			// Unselect all when searching
			for (int i = 0; i < SongList.this.adapter.getCount(); i++) {
				SongList.this.songListView.setItemChecked(i, false);
			}
		}
	};

}
