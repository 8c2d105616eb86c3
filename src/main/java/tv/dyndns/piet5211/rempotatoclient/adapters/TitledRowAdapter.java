/*
 * Fills each row of a string list from the layout given at construction, inflating a new row only
 * when the list has no recycled one to reuse.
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
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;

/**
 * Each row shows the string at its position in TextView01 of the given layout. The server URL,
 * programmes and channels are kept but not used for display.
 */
public class TitledRowAdapter extends ArrayAdapter<String> {

	private Context context;
	
	private String serverUrl;
	private List<TVProgramme> programmes;
	private List<TVService> channels;
	public ArrayList<String> items;
	int layoutResId;
	
	public TitledRowAdapter(Context context, int layoutResourceId,
			ArrayList<String> items, String serverUrl, List<TVProgramme> programmes, List<TVService> channels) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.serverUrl = serverUrl;
		this.items = items;
		this.layoutResId = layoutResourceId;
		this.programmes = programmes;
		this.channels = channels;		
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
		// A null string skips the update, so a recycled row keeps the text it showed for its
		// earlier position.
		if (item != null) {
			TextView textView = (TextView) row.findViewById(R.id.TextView01);
			textView.setText(item);
		}
		return row;
		
	}

}
