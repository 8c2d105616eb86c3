/*
 * Offers actions on a set of songs passed in through the intent extras: play them, add them to the
 * selected playlist, or play, edit, delete and switch that playlist. For playback the songs become
 * M3U-style lines in a temporary playlist file, each an #EXTINF line followed by a server stream
 * URL with the song id Base64-encoded. One button hands that file to AudioPlayerActivity; the
 * other plays it entry by entry through any external audio app, chaining songs in onActivityResult
 * with the song index as request code. The selected playlist name lives in shared preferences and
 * in currentPlaylist.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistData;
import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;

public class MusicPlayOption extends Activity {
	private ArrayList<String> urls;
	private Intent viewIntent;
	/**
	 * Scratch file rebuilt from the passed songs by both play buttons; it is deleted before each
	 * rebuild so it holds only the current selection.
	 */
	PlaylistFile tempPlaylist = new PlaylistFile("tempplaylist.tmp");
	/**
	 * Playlist the edit, delete, add and play-playlist buttons act on; its file name is the
	 * selected playlist name plus .m3u, and it is replaced when a new playlist is picked.
	 */
	PlaylistFile currentPlaylist;
	String token;
	String url;
	String playlistName;
	ArrayList<String> songs = new ArrayList<String>();
	SharedPreferences preferences;
	/**
	 * Shared by both confirm-dialog buttons; only the positive one deletes, so choosing No just
	 * closes the dialog.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				currentPlaylist.deleteFile(true, MusicPlayOption.this);
				break;
			}
		}
	};
	private Button selectPlaylistButton;
	/**
	 * Size of the list last passed to playSongs; onActivityResult treats request codes below it as
	 * song indices.
	 */
	private int listSize=0;
	private boolean debug;
	private int customButtons;
	/**
	 * Opens song i with whatever app handles an audio ACTION_VIEW, using i as the request code so
	 * its return can start song i+1. For a three-song list, song 0 ending with RESULT_OK plays 1,
	 * then 2, and the chain stops after 2.
	 */
	private void playSongs(ArrayList<String> songList, int i, boolean shuffle) {
		viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.parse(songList.get(i)), "audio/*");
			listSize = songList.size();
			try {
				// If no app can play audio, the chain stops here and only a toast is shown.
				startActivityForResult(viewIntent, i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getResources().getString(R.string.Audioplayernotfound), Toast.LENGTH_LONG).show();
			}
	}
	/**
	 * Reads the playlist file and starts external playback from its first entry; nothing plays
	 * while urls is null.
	 */
	private void loadPlaylistAndPlay(
			PlaylistFile playlist) {
		PlaylistData playlistData = playlist.readPlaylist(this);
		if (playlistData!=null)
			urls = playlistData.entries;
		if(urls!=null)
			playSongs(urls, 0, false);
	}
	/**
	 * Hands the playlist file, as a serializable extra under "File", to AudioPlayerActivity, which
	 * does the playing; unlike playSongs, no result comes back.
	 */
	public void playPlaylist(PlaylistFile file) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("File", file);
		Intent intent = new Intent(this, AudioPlayerActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data){
	if (debug)
		Log.i("in OnActivityResult", "in OnActivityResult");
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	// result of the playlist selection screen
	case 2147483646:
		// A cancelled selection leaves everything unchanged. The chosen name is saved under
		// currentplaylist so onCreate reopens it next time, and currentPlaylist is rebuilt so
		// later button presses use the new file.
		if (resultCode == RESULT_OK){
			 playlistName = data.getExtras().getString("playlistname");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("currentplaylist", playlistName);
		editor.commit();
		selectPlaylistButton.setText(getResources().getString(R.string.SelectotherPlaylistthan)+" "+playlistName);
		((TextView) findViewById(R.id.playlisttext)).setText("currently selected playlist: "+playlistName);
		currentPlaylist = new PlaylistFile(playlistName +".m3u");
	}
	}
	// request codes below listSize are song indices; start the next song when one finishes
	for (int i=0;i<listSize;i++)
	{
	if(requestCode==i){
		if (debug)
			Log.i("requestcode,resultcode", requestCode+" "+resultCode);
	// Only a song that ended with RESULT_OK advances, and the last index (listSize-1) starts
	// nothing.
	if(resultCode==RESULT_OK){
		if(i<listSize-1)	playSongs(urls, i+1, false);
	}
	}
	}
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final String[] songUrls;
		final Bundle extras = getIntent().getExtras();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Themes are set before super.onCreate and setContentView so they apply to the layout.
		if (preferences.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		 playlistName = preferences.getString("currentplaylist", "playlist");
		currentPlaylist = new PlaylistFile(playlistName+".m3u");
		this.debug = preferences.getBoolean("Debug", false);
		// Integer.valueOf throws NumberFormatException if the stored value is not a number. Values
		// 1 to 6 pick a button style that replaces the pale theme set above; 0, 7 and any other
		// value keep the current theme.
		customButtons = Integer
				.valueOf(preferences.getString("custombuttons", "0"));
		switch (customButtons) {
		case 0:
		case 7:
			break;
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
		super.onCreate(savedInstanceState);
		// The extras bundle must be present or these calls throw; titles and artistIds are read at
		// the same index as songurls, so they must be at least as long.
		url = extras.getString("url");
		token = extras.getString("token");
		songUrls = extras.getStringArray("songurls");
		final String[] titles = extras.getStringArray("titles");
		final String[] artistIds = extras.getStringArray("artistIds");
		setContentView(R.layout.musicplayoption);
		Button buttonPlayAlsoWMA = (Button) findViewById(R.id.ButtonPlayAlsoWMA);
		buttonPlayAlsoWMA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SongList fills the slots from 0 on, so a null first slot means no song.
				if (songUrls[0] == null)
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.Nosongselected),
							Toast.LENGTH_LONG).show();
				else {
					
					// Clearing first keeps songs from an earlier press out of the scratch file;
					// null slots are skipped below.
					tempPlaylist.deleteFile(false, MusicPlayOption.this);
					for (int i = 0; i < songUrls.length; i++)
						if (songUrls[i] != null) {
							// Each song becomes two lines: an #EXTINF header with a dummy title,
							// then its stream URL with the song id Base64-encoded from the
							// string's bytes.
							tempPlaylist.writeLine(false,false, MusicPlayOption.this, "#EXTINF:2,dummy");
							tempPlaylist.writeLine(false,false, MusicPlayOption.this, url
									+ "/streamsong64?id="
									+ Base64Encoder.encode(songUrls[i].getBytes()));
						}
					// Plays through the external-app chain rather than AudioPlayerActivity.
					loadPlaylistAndPlay(tempPlaylist);
				}
			}
		});

		Button buttonPlay = (Button) findViewById(R.id.ButtonPlay);
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the button above, there is no empty-selection check; with all slots null,
				// nothing is written before the scratch file is handed on.
				tempPlaylist.deleteFile(false, MusicPlayOption.this);
				for (int i = 0; i < songUrls.length; i++)
					if (songUrls[i] != null) {
						// Header carries the artist id and title found at the same index as the
						// song URL.
						tempPlaylist.writeLine(false,false, MusicPlayOption.this, "#EXTINF:2,"+artistIds[i]+ " "+titles[i]);
						tempPlaylist.writeLine(false,false, MusicPlayOption.this, url
								+ "/streamsong64?id="
								+ Base64Encoder.encode(songUrls[i].getBytes()));
					}
					playPlaylist(tempPlaylist);
				}
			});
		
		((TextView) findViewById(R.id.playlisttext)).setText(getResources().getString(R.string.currentlyselectedplaylist)+" "+playlistName);
		Button buttonPlayPlaylist = (Button) findViewById(R.id.ButtonPlayPlaylist);
		buttonPlayPlaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPlaylist(currentPlaylist);
			}
		});		Button buttonEditPlaylist = (Button) findViewById(R.id.ButtonEditPlaylist);
		// Opens SongEditor on the selected playlist, passed under "File" the same way as for
		// playback.
		buttonEditPlaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("File", currentPlaylist);
				Intent intent = new Intent(MusicPlayOption.this, SongEditor.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		Button buttonDeletePlaylist = (Button) findViewById(R.id.ButtonDeletePlaylist);
		buttonDeletePlaylist.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MusicPlayOption.this)
				.setMessage(
						getResources().getString(R.string.Areyousure))
				.setPositiveButton(
						getResources().getString(R.string.Yes),
						deleteListener)
				.setNegativeButton(
						getResources().getString(R.string.No),
						deleteListener).show();		    
			  }
			});
		Button buttonAddToPlaylist = (Button) findViewById(R.id.ButtonAddToPlaylist);
		buttonAddToPlaylist.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Writes the same two-line entries to the selected playlist instead of the scratch
				// file; that playlist is not deleted first.
				for (int i = 0; i < songUrls.length; i++)
					if (songUrls[i] != null) {
						currentPlaylist.writeLine(true,false, MusicPlayOption.this, "#EXTINF:2,"+artistIds[i]+ " "+titles[i]);
						currentPlaylist.writeLine(true,false, MusicPlayOption.this, url
								+ "/streamsong64?id="
								+ Base64Encoder.encode(songUrls[i].getBytes()));
					}
			  }
			});
		selectPlaylistButton = (Button) findViewById(R.id.ButtonSelectPlaylist);
		selectPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MusicPlayOption.this, SelectPlayList.class);
				// This request code must match the case in onActivityResult that stores the
				// choice.
				startActivityForResult(intent, 2147483646);
			
			}
		});
		
		// Shows the playlist loaded from preferences; onActivityResult updates this label after a
		// new pick.
		selectPlaylistButton.setText(getResources().getString(R.string.SelectotherPlaylistthan)+" "+playlistName);
	}
}
