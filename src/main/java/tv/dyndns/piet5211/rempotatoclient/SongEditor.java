package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistData;
import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;

/**
 * Activity that allows user to edit and rearrange a playlist.
 * 
 */
public class SongEditor extends Activity {
	/**
	 * Playlist editor. Song i is shown by a button whose view id is i, so after any reorder the
	 * ids and labels must be renumbered to match the arrays.
	 */
	SharedPreferences preferences;

	private boolean debug;
	private String serverUrl;
	/* Stores the button style */
	private int buttonStyle;
	/* Stores the amount of songs. */
	private int songCount = 0;
	/* Stores the songnames of the playlist. */
	private String[] songNames = { "" };
	/* Stores the uris of the playlist. */
	private String[] songUris = { "" };
	/* Reference to the playlist that is being edited. */
	private PlaylistFile playlist = null;
	/** Indicates whether the playlist has been modified. */
	private boolean modified = false;
	/**
	 * Temporary playlist used to supply AudioPlayerActivity with a playlist
	 * when a single track is played
	 */
	PlaylistFile tempPlaylist = new PlaylistFile("tempplaylist.tmp");
	
	/**
	 * Save the playlist by first deleting the file and then adding the lines to
	 * the file one by one
	 */
	private void savePlaylist() {
		// Delete the file
		playlist.deleteFile(false, this);
		// And then recreate it with the songnames and urls
		for (int i = 0; i < songCount; i++) {
			// Entries with a null URI are left out. Each entry is written as an EXTINF line
			// followed by its URI.
			if (songUris[i] == null) {
				continue;
			}
			playlist.writeLine(true, false, this,  "#EXTINF:2," + songNames[i]);
			playlist.writeLine(true, false, this, songUris[i]);
		}
	}

	/**
	 * Move a song from a given oldPosition to a given newPosition
	 * 
	 * @param v
	 *            The button view, the id number of this view is used for the
	 *            calculation.
	 * @param newPosition
	 *            The new playlist position of this view.
	 */
	private void moveSong(View v, int newPosition) {
		// Builds the new order by skipping oldPosition in the source and leaving newPosition empty
		// in the target. Example: with 4 songs, moving 3 to 0 gives the order 3,0,1,2.
		modified = true;
		// Get the buttons id number
		int oldPosition = v.getId();
		String[] tmpUris = new String[songCount];
		String[] tmpSongNames = new String[songCount];
		int j = 0;
		// First just remove the old position, move all other songs piecewise to
		// a new array
		for (int i = 0; i < songCount;) {
			if (i == oldPosition) {
				i++;
				continue;
			}
			// Leave the new position free for the song that is to be moved
			if (j == newPosition) {
				j++;
				continue;
			}
			tmpSongNames[j] = songNames[i];
			tmpUris[j] = songUris[i];
			i++;
			j++;
			// The two indices advance separately, so the loop stops as soon as either one reaches
			// the end.
			if (i >= songCount || j >= songCount) {
				break;
			}
		}
		// Now add the song to the new position
		tmpSongNames[newPosition] = songNames[oldPosition];
		tmpUris[newPosition] = songUris[oldPosition];
		// And then finally switch array references
		songNames = tmpSongNames;
		songUris = tmpUris;
		// Finally fix the buttonlabels
		for (int i = 0; i < songCount; i++) 
		{
			// findViewById(i) relies on the button ids staying 0..songCount-1 after every edit.
			Button b = (Button) findViewById(i);
			b.setText(i + " " + songNames[i]);
			b.setId(i);
		}
	}

	/**
	 * Add the list of song buttons to the activity with the given linear
	 * layout.
	 * 
	 * @param ll
	 *            The linear layout to be added to the activity.
	 */
	private void addSongButtons(LinearLayout ll) {
		

		for (int i = 0; i < songCount; i++) {
			Button b = new Button(this);
			// Use the position as a button id so it can get moved easily
			b.setId(i);
			b.setText(i + " " + songNames[i]);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			b.setLayoutParams(params);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = v.getId();
					// Play a song using a temporarily created playlist file
					tempPlaylist.deleteFile(false, SongEditor.this);
					if (songUris[position] != null) {
						tempPlaylist.writeLine(false, false, SongEditor.this, "#EXTINF:2,"
								+ songNames[position]);
						tempPlaylist.writeLine(false, false, SongEditor.this,
								songUris[position]);
					}
					openPlayer(tempPlaylist);
				}
			});
			b.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Intent dialogIntent = new Intent(SongEditor.this,
							EditorDialog.class);
					dialogIntent.putExtra("buttonId", v.getId());
					startActivityForResult(dialogIntent, 1);
					return true;
				}
			});
			
			ll.addView(b);

		}
	}

	/**
	 * Open the playerwindow with the given playlist
	 * 
	 * @param newPlaylist
	 *            The playlist to load in the player
	 */
	private void openPlayer(PlaylistFile newPlaylist) {

		Bundle extras = new Bundle();
		extras.putSerializable("File", newPlaylist);

		Intent i = new Intent(this, AudioPlayerActivity.class);
		i.putExtras(extras);
		startActivity(i);

	}

	/**
	 * Remove the song at the given position and hide the last button
	 * 
	 * @param v
	 *            The button view.
	 * @param position
	 *            The playlist position of the song to remove.
	 */
	private void removeSong(View v, int position) {
		modified = true;
		// Expects songCount to be at least 1. The arrays shrink by one, and the last button is
		// hidden instead of removed from the layout.
		String[] tmpUris = new String[songCount - 1];
		String[] tmpSongNames = new String[songCount - 1];
		int j = 0;
		// Copy all other songs piecewise to a new array
		for (int i = 0; i < songCount; i++) {
			if (i == position) {
				continue;
			}
			tmpUris[j] = songUris[i];
			tmpSongNames[j] = songNames[i];
			j++;
		}

		songNames = tmpSongNames;
		songUris = tmpUris;
		for (int i = 0; i < songCount - 1; i++) 
		{
			Button b = (Button) findViewById(i);
			b.setText(i + " " + songNames[i]);
			b.setId(i);			
		}
		findViewById(songCount-1).setVisibility(View.GONE);
		
		// Must come last, because the loops above use the old count.
		songCount--;
	}

	/**
	 * Swap two adjacent songs with given offset from a given oldPosition
	 * 
	 * @param v
	 *            The button view, the id number of this view is used for the
	 *            calculation.
	 * @param offset
	 *            The offset of the song to be swapped from the clicked song.
	 */
	private void swapSongs(View v, int offset) {
		modified = true;
		// Get the buttons id number
		int oldPosition = v.getId();
		// Swaps at the ends are ignored. Note that modified is still set to true.
		if (offset > 0 && oldPosition >= songCount - 1) {
			return;
		}
		if (offset < 0 && oldPosition <= 0) {
			return;
		}
		String tmpUri = songUris[oldPosition];
		String tmpSongName = songNames[oldPosition];

		songUris[oldPosition] = songUris[oldPosition + offset];
		songNames[oldPosition] = songNames[oldPosition + offset];
		songUris[oldPosition + offset] = tmpUri;
		songNames[oldPosition + offset] = tmpSongName;
		// Fix labels
		Button b = (Button) findViewById(oldPosition + offset);
		Button me = (Button) findViewById(oldPosition);
		me.setText(oldPosition + " " + songNames[oldPosition]);
		me.setId(oldPosition);

		b.setText(oldPosition + offset + " " + songNames[oldPosition + offset]);
		b.setId(oldPosition + offset);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) 
			{
				int choice = data.getExtras().getInt("command");
				final int buttonId = data.getExtras().getInt("buttonId");
				// The numbers are command codes sent back by EditorDialog for the chosen button.
				switch (choice) {
				case 6:
					swapSongs(findViewById(buttonId), 1);
					break;
				case 5:
					removeSong(findViewById(buttonId), buttonId);
					break;
				case 4:
					tempPlaylist.deleteFile(false, this);
					if (songUris[buttonId] != null) {
						tempPlaylist.writeLine(false, false, this, "#EXTINF:2,"
								+ songNames[buttonId]);
						tempPlaylist.writeLine(false, false, this, songUris[buttonId]);
					}
					openPlayer(tempPlaylist);
					break;
				case 3:
					moveSong(findViewById(buttonId), 0);
					break;
				case 2:
					moveSong(findViewById(buttonId), songCount - 1);
					break;
				case 1:
					swapSongs(findViewById(buttonId), -1);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Handles the back button press
	 */
	@Override
	public void onBackPressed() {
		// Saving happens only here, when the user confirms. The playlist is sent back as the
		// result under "File".
		if (modified) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.Unsavedchanges))
					.setMessage(getResources().getString(R.string.saveChanges))
					.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							savePlaylist();
							Intent i = getIntent();
							Bundle extras = new Bundle();
							extras.putSerializable("File", playlist);
							i.putExtras(extras);
							setResult(Activity.RESULT_OK, i);
							finish();
						}

					}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							return;
						}
					}).show();
		} else {
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean usePaleTheme = preferences.getBoolean("UsePaleTheme", false);
        if (usePaleTheme)
        {
        	setTheme(R.style.LightThemeSelector);
        }
		debug = preferences.getBoolean("Debug", false);
		// Must be a number string, or Integer.valueOf throws. Styles 1-6 pick a button theme, and
		// any other value keeps the current theme.
		buttonStyle = Integer.valueOf(preferences.getString("custombuttons", "0"));
		switch (buttonStyle) 
		{
			case 1:
				setTheme(R.style.CustomButton);
				break;
			case 2:
	        	setTheme(R.style.CustomButtonSmall);
				break;
			case 3:
				setTheme(R.style.CustomButton);
				break;
			case 4:
	        	setTheme(R.style.CustomButtonSmall);
				break;
			case 5:
	        	setTheme(R.style.CustomButtonSmall);
				break;
			case 6:
	        	setTheme(R.style.CustomButton);
				break;
		}
		ProfileDatabase profileDatabase = ProfileDatabase.getInstance(this);
		ConnectionProfile profile = profileDatabase.getSelectedProfile();
		String host = profile.getHost();
		if(host.length()  > 6 && host.substring(0, 7).toLowerCase().equals("http://"))
		{
			host = host.toLowerCase();
		}
		else
		{
			host = "http://" + host;
		}
		serverUrl = host + ":" + profile.getPort();
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			playlist = (PlaylistFile) extras.getSerializable("File");
			PlaylistData playlistData = playlist.readPlaylist(this);
			ArrayList<String> uris = null;
			ArrayList<String> titles = null;
			if (playlistData != null) 
			{
				uris = playlistData.entries;
				titles = playlistData.titles;
			}
			else
			{
				Toast.makeText(this, R.string.Playlistempty, Toast.LENGTH_LONG).show();
			}
			// When the playlist cannot be read, songCount stays 0, so no buttons are added.
			if (uris != null) {
				songCount = uris.size();
				if (debug) {
					// titles is assumed not null whenever uris is set. If there are fewer titles
					// than URIs, the missing names are padded with empty strings below; titles
					// past the last URI are left out.
					if (songCount != titles.size()) {
						Log.w("AudioPlayerActivity",
								"Number of songnames is not the same as number of Uris");
					}
				}
				// fill in urls and songnames
				songUris = new String[songCount];
				songNames = new String[songCount];
				for (int i = 0; i < titles.size() && i < songCount; i++) {
					songNames[i] = titles.get(i);
				}
				// pad missing songnames
				for (int i = titles.size(); i < songCount; i++) {
					songNames[i] = "";
				}
				for (int i = 0; i < songCount; i++) {
					songUris[i] = uris.get(i);
				}
			}
		}

		setContentView(R.layout.songeditor);

		// Fill the layout with a button for each song in the playlist...
		LinearLayout layout = (LinearLayout) findViewById(R.id.linlayout);
		addSongButtons(layout);
		Toast.makeText(this, R.string.PressPlay, Toast.LENGTH_LONG).show();
	}
}
