/*
 * Lets the user pick a playlist or name a new one, and returns the choice to the calling activity.
 * onCreate reads theme preferences, lists the .m3u files in the app's external data directory
 * through listPlaylistFiles, and populateButtons adds one button per file. A tap on a playlist
 * button, or OK in the new-list dialog, puts the name under "playlistname" in the launching
 * intent, sets RESULT_OK and finishes. A long press instead opens PlayListDialog for that
 * playlist. The menu and the cast UI counter work as in SearchEPGUI.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

public class SelectPlayList extends ActionBarActivity {
    SharedPreferences preferences;
    private boolean debugMode;
    private int customButtonStyle;
    private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castManager = RemPotatoClient.getCastManager(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("UsePaleTheme", false) == true)
            setTheme(R.style.LightThemeSelector);
        debugMode = preferences.getBoolean("Debug", false);

        customButtonStyle = Integer.valueOf(preferences.getString("custombuttons", "0"));
        switch (customButtonStyle) {
            case 1:
            case 3:
            case 6:
                setTheme(R.style.CustomButton);
                break;
            case 2:
            case 4:
            case 5:
                setTheme(R.style.CustomButtonSmall);
                break;
        }

        setContentView(R.layout.selectplaylist);


        //Get files only with .m3u extension from Android/data/appname/files
        String playlistFiles[] = listPlaylistFiles();   //Method to get directory listing, given below
        // A null array (the directory could not be listed) produces a toast; an empty one simply
        // adds no buttons.
        populateButtons(playlistFiles);

        Button newlist = (Button) findViewById(R.id.newlist);
        newlist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The launching intent is reused as the result, so any extras the caller sent come
                // back alongside playlistname.
                final Intent resultIntent = getIntent();
                final EditText input = new EditText(SelectPlayList.this);

                new AlertDialog.Builder(SelectPlayList.this).setTitle(getResources().getString(R.string.CreatenewPlaylist)).setMessage(getResources().getString(R.string.EnternameofPlaylist)).setView(input).setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        // The name is returned exactly as typed, without an .m3u suffix; an empty
                        // entry returns an empty string.
                        resultIntent.putExtra("playlistname", value.toString());

                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog and leaves this activity open.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
            }


        });

    }

    private void populateButtons(final String[] playlistFiles) {
        final LinearLayout ll = (LinearLayout) findViewById(R.id.linlayout);
        if (playlistFiles == null) {
            Toast.makeText(getBaseContext(), R.string.NoPlaylistsFound, Toast.LENGTH_LONG).show();
        } else {
            for (int i = 0; i < playlistFiles.length; i++) {
                final Button b = new Button(this);
                // The array index doubles as the view id, which the long-press handler forwards as
                // buttonId.
                b.setId(i);
                // Drops the last four characters, the .m3u suffix that the filter guarantees, so
                // "rock.m3u" is shown and returned as "rock".
                b.setText(playlistFiles[i].substring(0, playlistFiles[i].length() - 4));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                b.setLayoutParams(lp);

                ll.addView(b);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent resultIntent = getIntent();

                        // Returns the visible label, so the caller gets the name without the file
                        // suffix.
                        resultIntent.putExtra("playlistname", (String) b.getText());
                        setResult(RESULT_OK, resultIntent);
                        finish();

                    }


                });
                // A long press opens the dialog that deletes this playlist.
                b.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Intent dialogIntent = new Intent(SelectPlayList.this, PlayListDialog.class);
                        dialogIntent.putExtra("buttonId", v.getId());
                        // The dialog receives the suffix-free name together with the button's
                        // index id.
                        dialogIntent.putExtra("playlistname", (String) b.getText());
                        startActivity(dialogIntent);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Returns bare file names, not paths, in whatever order File.list gives them, which is not
     * guaranteed to be sorted. File.list returns null when the path is not a readable directory.
     */
    private String[] listPlaylistFiles() {
        File f = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + this.getPackageName() + "/files/");
        // The result of mkdirs is ignored; if the directory still does not exist, list returns
        // null and populateButtons shows the toast.
        f.mkdirs();    //Create dir if non-existant
        //Passing an anonymous implementation of the FilenameFilter class
        return f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".m3u");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.about_menu, menu);

        // The cast route button appears only when this boolean preference is true. Otherwise a
        // placeholder item with the disabled-route icon is shown, and tapping it opens InApps.
        if (preferences.getBoolean(" Betaa1dVoorCast   ", false) == true)
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        else {
            // The placeholder reuses the menu resource id as its item id.
            MenuItem menuItem = menu.add(0, R.menu.about_menu, 0, "");
            if (preferences.getBoolean("UsePaleTheme", false) == true)
                menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
            else
                menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    Intent inappactivity = new Intent(SelectPlayList.this, InApps.class);
                    startActivity(inappactivity);
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with incrementUiCounter in onResume, which fetches the manager again before
        // incrementing.
        castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        castManager = RemPotatoClient.getCastManager(this);
        castManager.incrementUiCounter();
    }


}
