/*
 * Shows one string per row in the music_row layout and opens the programme details screen when a
 * row is tapped. Rows and programmes are matched by index: the row at position n shows items[n]
 * and opens programmes[n], so the two lists must line up one to one. The details screen receives
 * the programme and its fields, the server URL, the stored token, the callsign given at
 * construction and the default quality and padding preferences.
 */
package tv.dyndns.piet5211.rempotatoclient.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.ProgramDetails;
import tv.dyndns.piet5211.rempotatoclient.R;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;

public class MusicListAdapter extends ArrayAdapter<String> {

	private Context context;
	public List<String> items;
	private String serverUrl;
	private List<TVProgramme> programmes;
	private String callsign;

	/**
	 * The single callsign is sent for every row, so one adapter serves the programmes of one
	 * channel.
	 */
	public MusicListAdapter(Context context, int layoutResourceId,
			List<String> items, List<TVProgramme> programmes, String serverUrl, String callsign) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.serverUrl = serverUrl;
		this.items = items;
		this.programmes = programmes;
		this.callsign = callsign;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when the list offers no recycled view.
			convertView = li.inflate(R.layout.music_row, null);
		}

		String item = items.get(position);

		// A null item leaves a recycled row showing its previous text.
		if (item != null) {
			TextView tv = (TextView) convertView
					.findViewById(R.id.name_text_view);
			tv.setText(item);
		}

		// The listener is set again on every call because a recycled view still carries the
		// listener of the row it showed before, which would open the wrong programme.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TVProgramme programme = programmes.get(position);
				// Date separator rows have the row type "isDateRow" and open nothing; every other
				// row, including one with a null type, opens details.
				if (programme.getRowType() != null
						&& programme.getRowType().equals("isDateRow")) {
					return;
				}
				// startActivityForResult with request code 0 needs context to be an Activity; any
				// other context fails the cast.
				Intent i = new Intent(context, ProgramDetails.class);
				i.putExtra("TVProgram", programme);
				i.putExtra("id", programme.getId());
				i.putExtra("title", programme.getTitle()); // series/show tite
				i.putExtra("Episodetitle", programme.getEpisodeTitle()); // episodetitle
				i.putExtra("description", programme.getDescription()); // description
				i.putExtra("isseries", programme.isSeries());
				i.putExtra("serverURL", serverUrl);
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor mPrefsEditor = prefs.edit();
				mPrefsEditor.commit();
				i.putExtra("token", prefs.getString("token", ""));
				i.putExtra("istrial", false);
				i.putExtra("callsign", callsign);// callsign
				i.putExtra("starttime", programme.getStartTime());
				i.putExtra("stoptime", programme.getEndTime());
				i.putExtra("buttonid", position);

				String defaultQuality = prefs
						.getString("defaultQuality", "");
				String defaultPrePadding = prefs.getString(
						"defaultPrePadding", "");
				String defaultPostPadding = prefs.getString(
						"defaultPostPadding", "");

				i.putExtra("defaultQuality", defaultQuality);
				i.putExtra("defaultPrePadding", defaultPrePadding);
				i.putExtra("defaultPostPadding", defaultPostPadding);

				((Activity) context).startActivityForResult(i, 0);
			}

		});

		return convertView;
	}

}
