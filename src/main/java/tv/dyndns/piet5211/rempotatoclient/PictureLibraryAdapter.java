/*
 * Lists the entries of one picture directory, both directories and files, with a name-prefix
 * filter. Tapping a row opens the folder in a new PictureLibrary screen, or opens ShowPicture over
 * all the file names. The shown list, items, starts out null, so getCount is 0 until the filter
 * runs once and publishResults sets it. originalItems keeps the full list for every filter pass.
 * The server URL and a token from the default shared preferences are passed to the next screen.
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
import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;

public class PictureLibraryAdapter extends ArrayAdapter implements Filterable {
    /**
     * Rows currently shown. It is null until the first publishResults, and after an empty-prefix
     * pass it is originalItems itself.
     */
    public ArrayList<FileItem> items;
    public ImageLoader imageLoader;
    private HttpRetriever client = new HttpRetriever();
    private Activity activity;
    private String baseUrl;
    /**
     * Set to the tapped row, then lowered by collectFileNames into an index into the file-name
     * array.
     */
    private int selectedPosition;
    private PictureFilter filter;
    private List<FileItem> originalItems;
    private String pathPrefix;
    private final Object lock = new Object();
    private String thumbUrl;
    private FileItem currentItem;
    
    public PictureLibraryAdapter(Activity activity, int textViewResourceId, List<FileItem> objects, String baseUrl, String pathPrefix) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		this.originalItems = objects;
		this.pathPrefix = pathPrefix;
		this.baseUrl = baseUrl;
        imageLoader=new ImageLoader(activity.getApplicationContext());

	}

	/**
	 * Keeps the text after the last backslash, so "d:\pics\a.jpg" gives "a.jpg"; a name without a
	 * backslash is returned whole.
	 */
	private String fileNameOf(String path) {
		int index = path.lastIndexOf("\\");
		if (index != -1) {
			path = path.substring(index + 1);
		}
		return path;
	}

	/**
	 * Walks the items field and leaves directories out, and each directory also lowers
	 * selectedPosition by one. With rows [dirA, dirB, c.jpg] and c.jpg tapped at position 2,
	 * selectedPosition ends at 0, which is c.jpg's index in the returned names.
	 */
	private List<String> collectFileNames(List<FileItem> fileItems) {
		List<String> allFileNames = new ArrayList<String>();
		for (FileItem fileItem : items) {
			if (fileItem.isDirectory) {
				selectedPosition--;
				continue;
			}
			allFileNames.add(fileItem.name);
		}
		return allFileNames;
	}

	public int indexOfItem(FileItem item) {
		return items.indexOf(item);
	}

	public FileItem itemAt(int index) {
		return items.get(index);
	}
	
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    
    @Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new PictureFilter();
		}
		return filter;
	}
    
    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPosition(Object objectItem) {
        return indexOfItem((FileItem) objectItem);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.picture_row, null);
		}
		// currentItem is a field overwritten on every bind, so its value only holds within this
		// call; the click listener looks up items.get(position) again.
		currentItem = items.get(position);
		if (currentItem != null) {
			TextView labelView = (TextView) row
					.findViewById(R.id.name_text_view);
			ImageView iconView = (ImageView) row.findViewById(R.id.thumb_icon);

			if (currentItem.isDirectory) {
				iconView.setImageBitmap(null);
				String path = currentItem.name;
				// Drops everything up to the prefix plus one more character, the separator after
				// it: with prefix "Pictures", "d:\Pictures\Trip" becomes "Trip". A name that does
				// not contain the prefix is shown whole.
				int pos = path.indexOf(pathPrefix);
				if (pos != -1) {
					path = path.substring(pos + pathPrefix.length() + 1);
				}
				labelView.setText(path);
			} else {
				labelView.setText(fileNameOf(currentItem.name));
                thumbUrl = this.baseUrl+"/filethumbnail/medium";
                Log.d("PictureLibraryAdapter", thumbUrl + currentItem.name);
                imageLoader.displayImage(thumbUrl, currentItem.name,iconView);
			}
		}
		// A new listener is set on every bind, so a recycled row always acts on its current
		// position.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("Filename", items.get(position).name);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				String token = sharedPreferences.getString("token", "");
				
				if (items.get(position).isDirectory) {
					Intent browse = new Intent(activity, PictureLibrary.class);
					browse.putExtra("url", baseUrl);
					browse.putExtra("token", token);
					browse.putExtra("directory", items.get(position).name);
					activity.startActivity(browse);
				} else {
					Intent showPhoto = new Intent(activity,
							ShowPicture.class);
					showPhoto.putExtra("url", baseUrl);
					showPhoto.putExtra("token", token);
					selectedPosition = position;
					List<String> allFileNames = collectFileNames(items);
					showPhoto.putExtra("filenames", allFileNames
							.toArray(new String[allFileNames.size()]));
					showPhoto.putExtra("position", selectedPosition);
					activity.startActivity(showPhoto);
				}
			}
		});
		return row;
	}

	private class PictureFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// Runs on the first pass only: it copies originalItems into items so that getCount has
			// a list while filtering, and publishResults later replaces it.
			if (items == null) {
				synchronized (lock) {
					items = new ArrayList<FileItem>(originalItems);
				}
			}

			// An empty or null prefix publishes originalItems itself, not a copy.
			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					results.values = originalItems;
					results.count = originalItems.size();
				}
			} else {
				String lowerCasePrefix = prefix.toString().toLowerCase();

				ArrayList<FileItem> values = new ArrayList<FileItem>(originalItems);
				int count = values.size();

				ArrayList<FileItem> matches = new ArrayList<FileItem>(count);

				// An item matches when its file-name part starts with the prefix, or else when any
				// space-separated word of the whole lower-cased name does. For example, prefix
				// "hol" matches "d:\pics\holiday.jpg" by file name and "d:\my holiday\x.jpg" by
				// the word "holiday\x.jpg". Each item is added at most once.
				for (int i = 0; i < count; i++) {
					FileItem item = values.get(i);
					String lowerCaseItem = item.name.toLowerCase();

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
			items = (ArrayList<FileItem>) results.values;
			// An empty result invalidates the list instead of only signalling a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
			
		}

	}
}
