package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.imagecache.loader.ImageLoader;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;

/**
 * Adapter over channels that shows a filtered copy, displayedItems, while items keeps the full
 * list. displayedItems holds the channels given at construction (none, for the callers) until the
 * filter first publishes.
 */
public class TvServiceAdapter extends ArrayAdapter implements Filterable {
	private Activity activity;
	private List<TVService> items;
    public ArrayList<TVService> displayedItems;
	private String baseUrl;
	private HttpRetriever streamLoader = new HttpRetriever();
	private TvServiceFilter filter;
	public ImageLoader imageLoader;

	private final Object lock = new Object();
	
	private boolean showName;

	public TvServiceAdapter(Activity a, int textViewResourceId,
			List<TVService> objects, String baseUrl, boolean showName) {
		super(a, textViewResourceId, objects);
		activity = a;
		items = objects;
		// The shown list is set here, on the UI thread, and from then on only by publishResults.
		displayedItems = new ArrayList<TVService>(objects);
		this.baseUrl = baseUrl;
		this.showName = showName;
		
		imageLoader = new ImageLoader(a.getApplicationContext());
	}
	
	public int indexOfItem(TVService channel) {
		return displayedItems.indexOf(channel);
	}
	
	public TVService getItemAt(int index) {
		return displayedItems.get(index);
	}

	@Override
	public int getCount() {
        // Until a filter pass publishes, the list shows the channels given at construction.
        return displayedItems.size();
	}

	@Override
	public android.widget.Filter getFilter() {
        if (filter == null) {
            filter = new TvServiceFilter();
        }
        return filter;
	}

	@Override
	public Object getItem(int position) {
		return this.getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPosition(Object item) {
		return this.indexOfItem((TVService)item);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.tvservice_row, null);
		}
		// Positions index the filtered list, not the list given to the constructor, so rows follow
		// the current filter.
		final TVService channel = displayedItems.get(position);
		if (channel != null)
		{
			TextView name = (TextView)convertView.findViewById(R.id.name_text_view);
			if (showName)
			{
				String label = channel.channelNumber;
				// A sub-channel of "0" is left off, so channel 5 sub 0 shows "5 KABC" and channel
				// 5 sub 1 shows "51 KABC", with no separator.
				if (!channel.subChannelNumber.equals("0"))
					label += channel.subChannelNumber;
				label += " " + channel.callsign;
				name.setText(label);
			}
			else
				name.setText(channel.callsign);
			// load the channel logo from the server
			ImageView thumb = (ImageView)convertView.findViewById(R.id.movie_thumb_icon);
			
			String channelthumbUrl = baseUrl + "/logo/" + channel.uniqueId;

			// The logo is requested only when the service reports a logoUri, but the URL is built
			// from uniqueId, not from logoUri. A recycled row with no logo is cleared.
			if (channel.logoUri != null && !channel.logoUri.equals(""))
			{
				imageLoader.displayImage(channelthumbUrl, "", thumb);
			}
			else
				thumb.setImageDrawable(null);
		}
		return convertView;
	}

	private class TvServiceFilter extends android.widget.Filter {
	      @Override
	      protected FilterResults performFiltering(CharSequence prefix) {
	         // Initiate our results object
	         FilterResults results = new FilterResults();
	         
	         // No prefix: show all items
	         if (prefix == null || prefix.length() == 0) {
	     	    synchronized (lock) {
	    	    	// An empty prefix publishes the original list object itself, so displayedItems
	    	    	// then shares it with items.
	    	    	results.values = items;
					results.count = items.size();
	             }
	         } else {
	        	 // Collect the items whose callsign or one of its words starts with the prefix
	        	 String prefixString = prefix.toString().toLowerCase();
	         
	        	 // Each pass searches the full list, so deleting a character widens the list again.
	        	 final ArrayList<TVService> values = new ArrayList<TVService>(items);
	        	 int count = values.size();
		         
	        	 final ArrayList<TVService> newValues = new ArrayList<TVService>(count);
		         
	        	 for (int i = 0; i < count; i++) {
	        		 final TVService value = values.get(i);
	        		 final String valueText = value.callsign.toLowerCase();

	        		 // First match against the whole, non-splitted value
	        		 if (valueText.startsWith(prefixString)) {
	        			 newValues.add(value);
	        		 } else {
	        			 // Splitting on a single space gives empty strings where spaces repeat. An
	        			 // empty word matches only an empty prefix, and this branch never sees
	        			 // one.
	        			 final String[] words = valueText.split(" ");
	        			 final int wordCount = words.length;
		                  
	        			 // Start at index 0, in case valueText starts with space(s)
	        			 for (int k = 0; k < wordCount; k++) {
	        				 if (words[k].startsWith(prefixString)) {
	        					 newValues.add(value);
	        					 break;
	        				 }
	        			 }
		              }
	        	 }

	        	 results.values = newValues;
	        	 results.count = newValues.size();
	         }
	        
	         return results;
	      }

	      @SuppressWarnings("unchecked")
		@Override
	      protected void publishResults(CharSequence prefix, FilterResults results) {
	    	  Log.i("TvServiceAdapter", "entering publishResults");
	          displayedItems = (ArrayList<TVService>)results.values;
	          // Zero matches invalidate the list instead of only notifying it of a change.
	          if (results.count > 0)
	        	  notifyDataSetChanged();
	          else notifyDataSetInvalidated();
    	  }
	 }
}
