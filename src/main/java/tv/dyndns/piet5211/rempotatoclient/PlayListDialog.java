/*
 * Shows a screen whose delete button, after a Yes in a confirm dialog, deletes the playlist file
 * named by the playlistname intent extra plus .m3u. Theme and button style come from the same
 * preferences MusicPlayOption reads. The options menu and the cast UI counter follow the pattern
 * PictureLibrary uses.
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

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;

public class PlayListDialog extends ActionBarActivity {
	private boolean debug;
	private int customButtons;
	private VideoCastManager castManager;
	
	SharedPreferences preferences;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Here the themes are set after super.onCreate, but still before setContentView.
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		debug = preferences.getBoolean("Debug", false);
		// Same mapping as MusicPlayOption: 1, 3 and 6 give CustomButton, 2, 4 and 5 the small
		// style, and anything else leaves the theme; a non-numeric value throws
		// NumberFormatException.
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
		this.setContentView(R.layout.playlistdialog);
		Button buttonDeletePlaylist = (Button) findViewById(R.id.delete);
		buttonDeletePlaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on each press, not in onCreate; a missing extras bundle throws here, while
				// a missing key gives 0.
				buttonId = getIntent().getExtras().getInt("buttonId");
				new AlertDialog.Builder(PlayListDialog.this)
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

	}

	private int buttonId;

	/**
	 * Both dialog buttons share this listener; only Yes deletes, and No just closes the dialog.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The button with that id is SelectPlayList's, so its text comes along as
				// "playlistname"; the playlist file name is that text plus ".m3u".
				PlaylistFile file = new PlaylistFile(getIntent().getStringExtra("playlistname")+".m3u");
				file.deleteFile(true, PlayListDialog.this);
				break;
			}
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.about_menu, menu);
		// Same cast flag and fallback icon as PictureLibrary's menu.
		boolean cast = preferences.getBoolean(" Betaa1dVoorCast   ", false);
		if (cast)
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		else  {
			MenuItem menuItem = menu.add(
					0, R.menu.about_menu, 0, "");
			if (preferences.getBoolean("UsePaleTheme", false))
				menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			else
				menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(PlayListDialog.this,
							InApps.class);
					 startActivity(intent);
					return true;
				}
			});
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balanced by the increment in onResume.
		castManager.decrementUiCounter();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}
}
