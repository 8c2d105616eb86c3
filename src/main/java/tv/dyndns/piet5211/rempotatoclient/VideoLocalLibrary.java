/*
 * Lists playlist entries for the subfolders of the device's Download folder and plays them one
 * after another through StreamVideo. On create it reads stream settings from default preferences,
 * builds the adapter over mediaItems and starts a background thread that scans the folder; the UI
 * thread then fills the adapter and dismisses the progress dialog. After a scan the list begins
 * with a latest-media entry and a play-all entry, followed by one entry per subfolder. When a
 * started player returns OK, the result handler picks the next playable entry after the returned
 * index and starts the player again, chaining playback through the list. Typing in the search box
 * filters the adapter.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;

public class VideoLocalLibrary extends ActionBarActivity {

    /**
     * Replaced by each scan on the worker thread and read on the UI thread only after the scan has
     * ended.
     */
    private List<FileItem> mediaItems = new ArrayList<FileItem>();
    /**
     * Names of mediaItems in order; stays null if the scan fails before building it, which makes
     * onLoadFinished show the no-data toast.
     */
    private List<String> fileNames;
    private VideoLibraryAdapter adapter;
    private EditText searchBox;
    private ListView listView;
    /**
     * Interrupted by onDestroy so a scan that ends late does not post its result to a finished
     * activity.
     */
    private Thread loadThread;
    public ProgressDialog progressDialog;
    private String streamToken;
    private String streamUrl;
    private boolean useVplayerGeneral;
    private boolean isTrial;
    private boolean debugMode;
    private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
    private String directory;
    private SharedPreferences preferences;
    private String serverCapabilities;
    private float waitSecondsForServer;

    private TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            // Each keystroke refilters the adapter on the whole current text.
            adapter.getFilter().filter(s);
        }
    };

    /**
     * Sorts case-insensitively by comparing upper-cased names, then reloads the adapter the same
     * way onLoadFinished does. The two fixed entries are sorted along with the folder entries, so
     * they can move away from the top.
     */
    private void sortByTitle() {
        try {
            Comparator<FileItem> comparator = new Comparator<FileItem>() {

                public int compareItems(FileItem f1, FileItem f2) {
                    return (f1.name.toUpperCase().compareTo(f2.name.toUpperCase()));
                }

                public int compare(FileItem lhs, FileItem rhs) {
                    return compareItems(lhs, rhs);
                }
            };
            Collections.sort(mediaItems, comparator);
        } catch (Throwable t) {
            Log.e("Loadfeed", t.getMessage(), t);
        }
        listView.setAdapter(adapter);
        if (mediaItems != null && !mediaItems.isEmpty()) {
            adapter.notifyDataSetChanged();
            // The adapter is cleared and refilled one item at a time from mediaItems.
            adapter.clear();
            for (int i = 0; i < mediaItems.size(); i++) {
                adapter.add(mediaItems.get(i));
            }
        }

        adapter.notifyDataSetChanged();

        if (mediaItems == null || mediaItems.size() == 0) {
            Toast.makeText(this.getBaseContext(), R.string.Nodata, Toast.LENGTH_LONG).show();
        }

    }

    private void startLoading() {
        loadThread = new Thread(new Runnable() {

            // The interrupt flag is checked only after the scan, so an interrupt during the scan
            // lets the scan finish but suppresses the UI update.
            private void finishIfNotInterrupted() {
                if (!loadThread.isInterrupted()) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            onLoadFinished();
                        }
                    });
                }
            }

            private void scanDownload() {
                scanDownloadFolder();
            }

            public void run() {
                Log.d("VideoLocalLibrary", "Thread run()");
                scanDownload();
                finishIfNotInterrupted();
            }
        });
        // The dialog is created before the thread starts, so onLoadFinished always finds one to
        // dismiss.
        showProgressDialog();
        loadThread.start();

    }

    protected void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.RetrievingFolders));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void loadDirectory(String path) {
        startLoading();
    }

    protected void scanDownloadFolder() {

        try {
            String root = Environment.getExternalStorageDirectory().toString();

            // Only direct subfolders of Download are kept; plain files there are filtered out.
            File dir = new File(root + "/Download/");
            final File[] files = dir.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            // Assigned before the loop, so if listFiles returns null (folder missing or
            // unreadable) the exception from the loop is caught with mediaItems left empty and
            // fileNames unchanged.
            mediaItems = new ArrayList<FileItem>();
            for (File f : files) {
                final FileItem folderItem = new FileItem();
                // Each subfolder becomes an entry naming its index.m3u8 playlist; example: folder
                // "show1" gives "show1/index.m3u8".
                folderItem.name = f.getName() + "/index.m3u8";
                folderItem.isDirectory = false;
                folderItem.selected = true;
                folderItem.label = "";
                mediaItems.add(folderItem);
            }
            final FileItem playAll = new FileItem();
            // Marked as a directory so the chaining in onActivityResult skips it.
            playAll.isDirectory = true;
            playAll.label = "";
            playAll.name = "Play all in this folder sequentially";
            // Both fixed entries are inserted at index 0, play-all first, so the final order is
            // latest media, play all, then folders; example: folders a and b give [latest, play
            // all, a/index.m3u8, b/index.m3u8].
            mediaItems.add(0, playAll);
            final FileItem latestMedia = new FileItem();

            latestMedia.isDirectory = false;
            latestMedia.label = "";
            // Falls back to "-" when no latest media is stored.
            latestMedia.name = preferences.getString("latestMedia", "-");
            mediaItems.add(0, latestMedia);

            fileNames = new ArrayList<String>();
            for (final FileItem f : mediaItems) {
                fileNames.add(f.name);
            }

        } catch (Throwable t) {
            Log.e("Loadfeed", t.getMessage(), t);
        }

    }

    /**
     * Runs on the UI thread after the scan; clearing the search box drops any filter text left
     * from before.
     */
    protected void onLoadFinished() {
        listView.setAdapter(adapter);
        if (mediaItems != null && !mediaItems.isEmpty()) {
            adapter.notifyDataSetChanged();
            adapter.clear();
            for (int i = 0; i < mediaItems.size(); i++) {
                adapter.add(mediaItems.get(i));
            }
        }

        adapter.notifyDataSetChanged();

        if (fileNames == null || fileNames.size() == 0) {
            Toast.makeText(this.getBaseContext(), R.string.Nodata, Toast.LENGTH_LONG).show();
        }

        searchBox.setText(""); // empty list filter
        progressDialog.dismiss();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 0:
            switch (resultCode) {
            case Activity.RESULT_OK:
                // -1 when the player returned no index, so the search below starts at 0.
                int i = data.getIntExtra("index", -1);
                // The bound keeps the increment from overflowing.
                if (i < Integer.MAX_VALUE - 1) {
                    // Advances at least once past the returned index, then keeps skipping
                    // directories, the play-all entry, an entry named "Locally downloaded files"
                    // and the latest-media entry. Example: items [latest, play all, a, b] with
                    // returned index 2 give i = 3, so b plays next; returned index 3 gives i = 4,
                    // which fails the size check and playback stops.
                    do { // skip all directories or predetermined items
                        i++;
                    } while (adapter.items.size() > i
                            && (adapter.items.get(i).isDirectory
                            || adapter.items.get(i).name
                            .equals("Play all in this folder sequentially")
                            || adapter.items.get(i).name
                            .equals("Locally downloaded files") || adapter.items
                            .get(i).name
                            .equals(preferences.getString("latestMedia", "-"))));
                    if (adapter.items.size() > i) {// safety
                        // Resets these playback flags before each chained start.
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(this).edit();
                        editor.putInt("defaultaudiotrack", -1);
                        editor.putBoolean("VideoPlayAborted", false);
                        editor.putBoolean("commingFromRecTV", false);
                        editor.commit();
                        Intent playIntent = new Intent(this, StreamVideo.class);
                        playIntent.putExtra("liveTV", false);
                        playIntent.putExtra("local", true);
                        playIntent.putExtra("playMore", true);
                        playIntent.putExtra("url", streamUrl);
                        playIntent.putExtra("token", streamToken);
                        playIntent.putExtra("UseVplayerGeneral", useVplayerGeneral);
                        playIntent.putExtra("istrial", isTrial);
                        playIntent.putExtra("debug", debugMode);
                        playIntent.putExtra("waitSecondsForServerToStartStream",
                                waitSecondsForServer);
                        playIntent.putExtra("title", adapter.items.get(i).name);
                        playIntent.putExtra("filename", adapter.items.get(i).name);
                        playIntent.putExtra("idshow", adapter.items.get(i).name);
                        playIntent.putExtra("index", i);
                        playIntent.putExtra("startImmediately", true);
                        // Request code 0 brings the player's result back here, so each finished
                        // item starts the next one.
                        startActivityForResult(playIntent, 0);
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.castManager = RemPotatoClient.getCastManager(this);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("UsePaleTheme", false)) {
            // Applied before setContentView so the layout is inflated with this theme.
            this.setTheme(R.style.LightThemeSelector);
        }

        this.setContentView(R.layout.recordings_layout);
        listView = (ListView) findViewById(android.R.id.list);
        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.addTextChangedListener(searchWatcher); // set listener
        listView.setTextFilterEnabled(true);
        grabFocus();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Bundle extras = getIntent().getExtras();

        // Stream settings come from preference keys with the "Jordan" suffix, not from the intent;
        // only directory comes from the extras, which must be present since getExtras is
        // dereferenced directly.
        streamUrl = preferences.getString("urlJordan", "");
        streamToken = preferences.getString("tokenJordan", "");
        useVplayerGeneral = preferences.getBoolean("UseVplayerGeneralJordan", false);
        isTrial = preferences.getBoolean("istrialJordan", false);
        debugMode = preferences.getBoolean("debugJordan", false);
        directory = extras.getString("directory", "");
        waitSecondsForServer = preferences.getFloat(
                "waitSecondsForServerToStartStreamJordan", 0F);
        serverCapabilities = preferences.getString("serverCapabilitiesJordan", "");

        adapter = new VideoLibraryAdapter(this, R.layout.recordings_row, mediaItems,
                streamUrl, directory, false);

        // Filtering goes through the search box watcher, not through the list's own text filter.
        listView.setTextFilterEnabled(false);

        setTitle(directory);
        // Shows the progress dialog and starts the background scan.
        loadDirectory(directory);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.video_list_menu, menu);
        // When this preference is true the real cast route button is added; otherwise a
        // placeholder route icon matching the theme opens the InApps screen.
        if (preferences.getBoolean(" Betaa1dVoorCast   ", false)) {
            this.castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        } else {
            MenuItem routeItem = menu
                    .add(0, R.menu.video_list_menu, 0, "");
            if (preferences.getBoolean("UsePaleTheme", false)) {
                routeItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
            } else {
                routeItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
            }
            routeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            routeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(final MenuItem item) {

                    Intent iap = new Intent(VideoLocalLibrary.this, InApps.class);
                    startActivity(iap);

                    return true;
                }
            });

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchBox.removeTextChangedListener(searchWatcher); // remove listener
        if (loadThread != null) {
            // Lets the worker skip posting onLoadFinished once the activity is gone.
            loadThread.interrupt();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.sort_title) {
            sortByTitle();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with incrementUiCounter in onResume so the cast manager's count of visible
        // screens stays balanced.
        this.castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast manager is fetched again on resume before incrementUiCounter() is called, rather than reusing
        // the instance from onCreate.
        this.castManager = RemPotatoClient.getCastManager(this);
        this.castManager.incrementUiCounter();
    }

    private void grabFocus() {
        // Keeps the soft keyboard hidden when the screen opens even though the search box is
        // present.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}
