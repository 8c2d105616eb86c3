/*
 * Shows recorded programmes in a list with title, start time, DRM state, description and
 * thumbnail, and filters them by a title prefix. allProgrammes keeps the full list, while
 * programmes is the list shown: a copy at construction, and afterwards whatever publishResults
 * sets. Tapping a row starts RecordedProgramDetails for a result. Its extras come from the
 * programme plus the server URL, token and playback options read from the default shared
 * preferences.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.imagecache.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

/**
 * List adapter for recorded programmes, with a prefix filter on the title and a click that
 * opens the programme details screen.
 */
public class RecordingsAdapter extends ArrayAdapter implements Filterable {
    public ImageLoader imageLoader;
    private HttpRetriever client = new HttpRetriever();
    private Activity activity;
    private String baseUrl;
    private RecordingsFilter filter;
    private final Object lock = new Object();
    public List<TVProgramme> programmes;
    /**
     * The full list given to the constructor, the same object and not a copy; every filter pass
     * reads it.
     */
    private List<TVProgramme> allProgrammes;
    
    /**
     * The base class also receives objects, but getCount, getItem and getView are overridden to
     * read programmes instead.
     */
    public RecordingsAdapter(Activity activity, int textViewResourceId, List<TVProgramme> objects, String baseUrl) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		this.allProgrammes = objects;
		// The shown list is set here, on the UI thread, and from then on only by publishResults.
		this.programmes = new ArrayList<TVProgramme>(objects);
		this.baseUrl = baseUrl;
        imageLoader=new ImageLoader(activity.getApplicationContext());
	}

	/**
	 * Returns the index in the shown list, not in allProgrammes, or -1 when the programme is
	 * absent.
	 */
	public int positionOf(TVProgramme object) {
		return programmes.indexOf(object);
	}

	public TVProgramme programmeAt(int position) {
		return programmes.get(position);
	}

    @Override
    public int getCount() {
        // programmes holds the rows given at construction (none, for the callers) until a filter
        // pass publishes.
        return programmes.size();
    }
    
    @Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new RecordingsFilter();
		}
		return filter;
	}
    
    @Override
    public Object getItem(int position) {
        return programmeAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPosition(Object objectItem) {
    	TVProgramme item = (TVProgramme) objectItem;
        return positionOf(item);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.recordings_row, null);
		}
		// Rows index the shown list, so a position can refer to a different programme after each
		// filter pass.
		TVProgramme programme = programmes.get(position);
		if (programme != null) {
			((TextView) row.findViewById(R.id.name_text_view)).setText(programme
					.getTitle());
			TextView dateView = ((TextView) row
					.findViewById(R.id.date_text_view));
			long startTime = TimeUtils.ticksToUnixMillis(programme.getStartTime());
			// The DRM label follows the programme's IsDRMProtected flag.
			String drm = " not DRM protected";
			if (programme.isDrmProtected()) {
				drm = " DRM protected";
			}
			// The formatted start time and the DRM label share one text view.
			dateView.setText(DateFormatter.formatDateTime(activity, 3, startTime) + drm);

			((TextView) row.findViewById(R.id.description_text_view))
					.setText(programme.getDescription());
            ImageView iconView = (ImageView) row.findViewById(R.id.movie_thumb_icon);
            String fileName = programme.getFileName();
            // The file name is Base64 encoded into the query string; a null file name throws
            // here.
            String thumbUrl = this.baseUrl+"/rectvthumbnail64?filename=" + Base64Encoder.encode(fileName.getBytes());
            imageLoader.displayImage(thumbUrl, "",iconView);

		}
		// The listener is replaced on every bind and reads programmes at click time, so it uses
		// whichever list is shown then.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TVProgramme programme = programmes.get(position);
				String filename = programme.getFileName();
				Intent showProgramDetails  = new Intent(activity, RecordedProgramDetails.class);
				showProgramDetails.putExtra("TVProgram", programme);
				showProgramDetails.putExtra("idshow", programme.getFileName());
				// Spaces in the id are turned into "%20" for use in a URL; no other characters
				// are escaped.
				showProgramDetails.putExtra("id", programme.getId().replace(" ", "%20"));
				showProgramDetails.putExtra("title", programme.getTitle());
				showProgramDetails.putExtra("Episodetitle", programme.getEpisodeTitle());
				showProgramDetails.putExtra("description", programme.getDescription());
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				// This local baseUrl hides the field, so the url extra is the stored preference,
				// not the adapter's baseUrl. Keys that were never stored give an empty string,
				// false or 0.
				String baseUrl = sharedPreferences.getString("urlJordan", "");
				String token = sharedPreferences.getString("tokenJordan", "");
				boolean UseVplayerGeneral = sharedPreferences.getBoolean("UseVplayerGeneralJordan", false);
				boolean istrial = sharedPreferences.getBoolean("istrialJordan", false);
				boolean debug = sharedPreferences.getBoolean("debugJordan", false);
				float waitSecondsForServerToStartTheStreams = sharedPreferences.getFloat("waitSecondsForServerToStartStreamJordan", 00);
				String serverCapabilitiesString = sharedPreferences.getString("serverCapabilitiesJordan", "");
				showProgramDetails.putExtra("url", baseUrl);
				showProgramDetails.putExtra("token", token);
				showProgramDetails.putExtra("UseVplayerGeneral", UseVplayerGeneral);
				showProgramDetails.putExtra("istrial", istrial);
				showProgramDetails.putExtra("debug", debug);
				showProgramDetails.putExtra("filename", filename);
				showProgramDetails.putExtra("callsign", programme.getCallsign());
				showProgramDetails.putExtra("starttime", programme.getStartTime());
				showProgramDetails.putExtra("waitSecondsForServerToStartStream", waitSecondsForServerToStartTheStreams);
				showProgramDetails.putExtra("serverCapabilities", serverCapabilitiesString);
				// Duration in milliseconds, end minus start after converting both; start and end
				// converting to 1,000 and 3,601,000 give 3,600,000, which is one hour.
				showProgramDetails.putExtra("duration", TimeUtils.ticksToUnixMillis(programme.getEndTime()) - TimeUtils.ticksToUnixMillis(programme.getStartTime()));
				// Request code 1 identifies this launch when the activity receives its result.
				activity.startActivityForResult(showProgramDetails, 1);
			}
		});
		return row;
	}
	
	private class RecordingsFilter extends Filter {

        /**
         * Keeps the text after the last backslash, so "a\b c" gives "b c"; a title without a
         * backslash is returned whole.
         */
        private String fileNameOf(String path) {
            int index = path.lastIndexOf("\\");
            if (index != -1) {
                path = path.substring(index + 1);
            }
            return path;
        }

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// An empty or null prefix publishes allProgrammes itself, so after the filter is
			// cleared, programmes and allProgrammes are the same list object.
			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					results.values = allProgrammes;
					results.count = allProgrammes.size();
				}
			} else {
				String lowerCasePrefix = prefix.toString().toLowerCase();

                // Each prefix is matched against the full list.
                List<TVProgramme> values = allProgrammes;
				int count = values.size();

                List<TVProgramme> matches = new ArrayList<TVProgramme>(count);

				// A title matches when the part after its last backslash starts with the prefix,
				// or when any space-separated word does. Prefix "new" matches "News at Ten" by the
				// first test and "The News" by the word "news". Each matched item is added once.
				for (int i = 0; i < count; i++) {
					TVProgramme item = values.get(i);
					// Matching uses the title, lower-cased; the backslash step only matters
					// for names that contain one.
					String lowerCaseItem = item.getTitle().toLowerCase();

					// First match against the file name part of the value
					if (fileNameOf(lowerCaseItem).startsWith(lowerCasePrefix)) {
						matches.add(item);
					} else {
						String[] words = lowerCaseItem.split(" ");

						// Then match against each word of the value
						for (int k = 0; k < words.length; k++) {
							if (words[k].startsWith(lowerCasePrefix)) {
								matches.add(item);
								break;
							}
						}
					}
				}

				results.values = matches;
				results.count = matches.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Log.i("PictureLibraryAdapter", "entering publishResults");
            // The cast requires an ArrayList: matches always is one, but for an empty prefix
            // allProgrammes must be one too, otherwise this throws ClassCastException.
            programmes = (ArrayList<TVProgramme>) results.values;
			// Zero matches invalidate the list instead of only signalling a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
			
		}

	}
}
