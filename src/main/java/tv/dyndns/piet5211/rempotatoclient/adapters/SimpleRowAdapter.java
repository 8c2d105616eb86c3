/*
 * Fills each row of a plain string list from the layout given at construction, reusing the
 * recycled row whenever the list supplies one.
 */
package tv.dyndns.piet5211.rempotatoclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.R;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;

/**
 * Shows one string per row in TextView01 of the given layout. The server URL and programmes are
 * stored but not read here.
 */
public class SimpleRowAdapter extends ArrayAdapter<String> {

	private Context context;
	
	private String serverUrl;
	private List<TVProgramme> programmes;
	public ArrayList<String> items;
	int layoutResId;
	
	public SimpleRowAdapter(Context context, int layoutResourceId,
			ArrayList<String> items, String serverUrl, List<TVProgramme> programmes) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.serverUrl = serverUrl;
		this.items = items;
		this.layoutResId = layoutResourceId;
		this.programmes = programmes;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout must contain a TextView with id TextView01; otherwise findViewById
			// returns null and setText throws.
			row = li.inflate(layoutResId, null);
		}
		String item = items.get(position);
		// A null string skips the update, so a recycled row keeps the text of the row it showed
		// before.
		if (item != null) {
			TextView textView = (TextView) row.findViewById(R.id.TextView01);
			textView.setText(item);
		}
		return row;
		
	}

}
