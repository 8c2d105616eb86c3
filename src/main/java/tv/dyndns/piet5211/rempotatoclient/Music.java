/*
 * Music hub screen: it receives url and token from the launching intent and forwards them to the
 * artist, album, genre and all-songs list screens. It keeps a current playlist name, saved in
 * preferences under "currentplaylist", and builds a PlaylistFile from that name plus ".m3u". That
 * PlaylistFile is used for playback, editing and deletion. Picking another playlist goes through
 * SelectPlayList with request code 1. Pressing back returns the current PlaylistFile to the caller
 * under "File". The options menu shows the cast route button only when the purchase flag is set;
 * otherwise a disabled icon opens InApps. onResume and onPause pair the cast manager's UI counter
 * calls.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;

public class Music extends ActionBarActivity {
	/**
	 * Bare name without extension; "playlist" when nothing is saved yet.
	 */
	private String playlistName;
	private Button selectPlaylistButton;
	/**
	 * Rebuilt whenever playlistName changes, so its file stays in step with the shown name.
	 */
	PlaylistFile playlist;

	String url;
	String token;
	/**
	 * Parsed from a string preference; Integer.valueOf throws NumberFormatException if the stored
	 * text is not an integer.
	 */
	private int buttonStyle;
	SharedPreferences preferences;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	private void startAudioPlayer(PlaylistFile playlist) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("File",  playlist);

		Intent loadAudioPlayerIntent = new Intent(this, AudioPlayerActivity.class);

		loadAudioPlayerIntent.putExtras(bundle);
		startActivity(loadAudioPlayerIntent);
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {	
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 from the select-playlist button is handled; a result other than
        // RESULT_OK leaves the selection unchanged.
        switch(requestCode) { 
	        case (1) :
	          if (resultCode == RESULT_OK)
	  			{ 
	          		// With RESULT_OK, data and its extras must be non-null, or this line throws.
	          		playlistName = data.getExtras().getString("playlistname");
    				SharedPreferences.Editor editor = preferences.edit();
    				// Saved so the next onCreate restores the same selection.
    				editor.putString("currentplaylist", playlistName);
    				editor.commit();
    				selectPlaylistButton.setText(getResources().getString(R.string.SelectotherPlaylistthan) + " " + playlistName);
    				((TextView)findViewById(R.id.playlisttext)).setText(getResources().getString(R.string.currentlyselectedplaylist) + " " + playlistName);        				
    				// E.g. choosing "party" points the playlist at "party.m3u".
    				playlist = new PlaylistFile(playlistName + ".m3u");
	  			} 
	          break; 
        }
    }
	@Override
	public void onBackPressed() {
		// pass parameters to parent
		Intent myIntent = getIntent();
        Bundle bundle = new Bundle();
		bundle.putSerializable("File", playlist);
		myIntent.putExtras(bundle);
        // setResult must precede finish for the caller to receive the playlist.
        setResult(RESULT_OK, myIntent);
        finish(); 
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {	

	       Intent intent = getIntent();
	       Bundle bundle = intent.getExtras();
	       preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Themes are set before super.onCreate and setContentView so that they apply to the
			// inflated layout.
			if (preferences.getBoolean("UsePaleTheme", false)) {
			    setTheme(R.style.LightThemeSelector);
			}
	        playlistName = preferences.getString("currentplaylist", "playlist");
			playlist = new PlaylistFile(playlistName + ".m3u");

			buttonStyle = Integer.valueOf(preferences.getString("custombuttons", "0"));

			// E.g. "2" selects CustomButtonSmall; "0" or any unlisted value leaves the theme as it
			// is.
			switch (buttonStyle) {
			case 1: case 3: case 6: setTheme(R.style.CustomButton);break;
			case 2: case 4: case 5: setTheme(R.style.CustomButtonSmall);break;
			default:break;
			}

		super.onCreate(savedInstanceState);
		// Fetched here because onCreateOptionsMenu may use it before onResume runs.
		castManager = RemPotatoClient.getCastManager(this);
		// The activity must be launched with extras, or bundle is null and this line throws.
		this.url = bundle.getString("url");
		this.token= bundle.getString("token");

		setContentView(R.layout.music);

		Button artists = (Button) findViewById(R.id.ButtonArtists);
		artists.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Music.this, ArtistList.class);
				intent.putExtra("url", Music.this.url);
				intent.putExtra("token", Music.this.token);
				intent.putExtra("custombuttons", buttonStyle);
				Music.this.startActivity(intent);
			}
		});

		Button albums = (Button) findViewById(R.id.ButtonAlbums);
		albums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Music.this, AlbumList.class);
				intent.putExtra("url", Music.this.url);
				intent.putExtra("token", Music.this.token);
				intent.putExtra("artistid", "");
				intent.putExtra("custombuttons", buttonStyle);
				Music.this.startActivity(intent);
			}
		});

		Button genres = (Button) findViewById(R.id.ButtonGenres);
		genres.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Music.this, GenreList.class);
				intent.putExtra("url", Music.this.url);
				intent.putExtra("token", Music.this.token);
				intent.putExtra("custombuttons", buttonStyle);
				Music.this.startActivity(intent);
			}
		});

		Button allsongs = (Button) findViewById(R.id.ButtonAllSongs);
		allsongs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Music.this, AllSongsList.class);
				intent.putExtra("url", Music.this.url);
				intent.putExtra("token", Music.this.token);
				Music.this.startActivity(intent);
			}
		});
		
        ((TextView)findViewById(R.id.playlisttext)).setText(getResources().getString(R.string.currentlyselectedplaylist) + " " + playlistName);        

		selectPlaylistButton = (Button) findViewById(R.id.ButtonSelectPlaylist);
		selectPlaylistButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Music.this, SelectPlayList.class);
				// Request code 1 ties this launch to the case handled in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
        selectPlaylistButton.setText(getResources().getString(R.string.SelectOtherP) + " " + playlistName);

		Button playplaylist = (Button) findViewById(R.id.ButtonPlayPlaylist);
		playplaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the field at click time, so a selection made after onCreate is the one
				// that plays.
				startAudioPlayer(playlist);
			}
		});
		
		Button editplaylist = (Button) findViewById(R.id.ButtonEditPlaylist);
		editplaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("File",  playlist);
				Intent intent = new Intent(Music.this, SongEditor.class);
				intent.putExtras(bundle);
				Music.this.startActivity(intent);
			}
		});
		
		Button deleteplaylist = (Button) findViewById(R.id.ButtonDeletePlaylist);
		deleteplaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Music.this)
				.setMessage(getResources().getString(R.string.Areyousure))
			    .setPositiveButton(getResources().getString(R.string.Yes), deleteConfirmListener)
			    .setNegativeButton(getResources().getString(R.string.No), deleteConfirmListener)
			    .show();
			}
		});
	}
	/**
	 * Initialized with the instance, so it exists before any delete dialog is shown; the negative
	 * button does nothing.
	 */
	DialogInterface.OnClickListener deleteConfirmListener =
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			    		// Deletes only the file; playlistName, the saved preference and the labels
			    		// keep the old name.
			    		playlist.deleteFile(true, Music.this);
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			            break;
			        }
			    }
			};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.about_menu, menu);
		// Same key that the InApps screens write on purchase or restore.
		if (preferences.getBoolean(" Betaa1dVoorCast   ", false))
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		else {	
			// The item has an empty title, so only its icon is visible.
			MenuItem item = menu.add(0, R.menu.about_menu, 0, "");
			if (preferences.getBoolean("UsePaleTheme", false)) {
				item.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			} else {
				item.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			}
					// Always shown in the action bar rather than the overflow menu.
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
	           	public boolean onMenuItemClick( MenuItem item ) {
					Intent intent = new Intent(Music.this, InApps.class);
					Music.this.startActivity(intent);
	           		// Returning true marks the click as handled.
	           		return true;
				}
			});
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the increment in onResume, so the counter tracks visible screens.
		castManager.decrementUiCounter();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetched again before incrementing, so the call uses the manager returned for this
		// context.
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}


}
