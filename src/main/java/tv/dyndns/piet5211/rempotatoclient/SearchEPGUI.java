/*
 * Collects an EPG search query and hands it to SearchEPG. onCreate picks a theme from preferences,
 * copies connection data (url, token, trial flag, default quality and padding) from its own
 * launching intent, and wires the search button. A click on that button reads the form and calls
 * startSearch, which passes everything on in a new intent. The options menu shows either the cast
 * route button or a placeholder icon that opens InApps, depending on a boolean preference.
 * onResume and onPause raise and lower the cast manager's UI counter as a pair.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SearchEPGUI extends ActionBarActivity {
	private boolean trialUser;
	private String token, defaultQuality, defaultPrePadding, defaultPostPadding;
	SharedPreferences preferences;
	private int customButtonStyle;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;


	/**
	 * Only the three query fields come from the form; everything else is state set in onCreate or
	 * in the click handler. The extra keys are the names the receiving activity must look up, so
	 * rename them on both sides together.
	 */
	private void startSearch(String url, String token, String searchtext, String texttype, boolean onlyNew) {
		Intent searchepg = new Intent(SearchEPGUI.this,SearchEPG.class);
		searchepg.putExtra("url", url);
		searchepg.putExtra("token", token);
		searchepg.putExtra("istrial", trialUser);
		searchepg.putExtra("searchtext", searchtext);
		searchepg.putExtra("texttype",texttype);
		searchepg.putExtra("onlyNew", onlyNew);
		searchepg.putExtra("defaultQuality", defaultQuality);
		searchepg.putExtra("defaultPrePadding", defaultPrePadding);
		searchepg.putExtra("defaultPostPadding", defaultPostPadding);
		startActivity(searchepg);
	}
	@Override
	public void onCreate(Bundle b) {
		final Bundle extras = getIntent().getExtras();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Themes are applied before super.onCreate and setContentView so that the inflated layout
		// uses them.
		if (preferences.getBoolean("UsePaleTheme", false) == true)
			setTheme(R.style.LightThemeSelector);

		// The stored value is a string, and a non-numeric one makes Integer.valueOf throw. 1, 3
		// and 6 select the normal custom button style, 2, 4 and 5 select the small one, and 0 (the
		// default) or any other value keeps the current theme.
		customButtonStyle = Integer.valueOf(preferences.getString("custombuttons","0"));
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

		super.onCreate(b);

		castManager = RemPotatoClient.getCastManager(this);

		// Requires the launching intent to carry extras; the url stays a local because only the
		// click handler needs it.
		final String url = extras.getString("url");
		token = extras.getString("token");
		trialUser = extras.getBoolean("istrial");
		defaultQuality = extras.getString("defaultQuality");
		defaultPrePadding = extras.getString("defaultPrePadding");
		defaultPostPadding = extras.getString("defaultPostPadding");

		setContentView(R.layout.search_epg);

		final RadioGroup whattosearch = (RadioGroup) findViewById(R.id.whattosearch);
		final RadioButton title = (RadioButton) findViewById(R.id.title);
		final RadioButton description = (RadioButton) findViewById(R.id.description);
		final RadioButton allText = (RadioButton) findViewById(R.id.alltext);
		final CheckBox onlyNew = (CheckBox) findViewById(R.id.onlyNew);
		final EditText searchtext = (EditText) findViewById(R.id.searchtext);

		Button searchbutton = (Button) findViewById(R.id.SearchButton);
		searchbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stays empty if no radio button is checked, and the search is still started with
				// that empty type.
				String texttype = "";
				if (title.isChecked())
					texttype="Title";

				if (description.isChecked())
					texttype="TitlesAndDescription";

				if (allText.isChecked())
					texttype="AllTextFields";

				// Re-read at click time, so a token saved in preferences since launch wins; the
				// one from the extras is only the fallback.
				token = preferences.getString("token", token);

				if (onlyNew.isChecked())
					startSearch(url, token,searchtext.getText().toString(),texttype, true);
				else
					startSearch(url, token,searchtext.getText().toString(),texttype, false);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.about_menu, menu);

		if (preferences.getBoolean(" Betaa1dVoorCast   ", false) == true)
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		else {
			MenuItem menuItem = menu.add(0, R.menu.about_menu, 0, "");
			if (preferences.getBoolean("UsePaleTheme", false) == true)
				menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			else
				menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {

					Intent inappactivity = new Intent(SearchEPGUI.this, InApps.class);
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
		castManager.decrementUiCounter();
	}
	@Override
	public void onResume(){
		super.onResume();
		// The cast manager is fetched again on resume so the manager is bound to this activity when
		// it returns to the foreground.
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}
}
