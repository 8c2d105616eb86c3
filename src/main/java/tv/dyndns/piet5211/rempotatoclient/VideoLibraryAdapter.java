/*
 * Lists video library entries with server thumbnails, a type-ahead filter and click handling that
 * opens folders or starts streaming. The full list, itemList, stays as given. The shown list,
 * items, starts null and is assigned in this class only by the filter, so getCount returns zero
 * until a filter pass publishes. getView binds a row, looks up its thumbnail URL in bitmapCache
 * and otherwise starts a ThumbnailTask, tagging the ImageView with a TaggedDrawable so a recycled
 * row either cancels or keeps the pending load. Clicks read items at the bound position and launch
 * another library screen, or the stream player with values copied from shared preferences.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.playlist.SkippingInputStream;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.BackgroundTask;

public class VideoLibraryAdapter extends ArrayAdapter implements Filterable {

	private Activity activity;
	private List<FileItem> itemList;
	public ArrayList<FileItem> items;
	private String baseUrl;
	private String basePath;
	private boolean prefixFolder;

	private HttpRetriever streamLoader = new HttpRetriever();
	private VideoFilter filter;

	/**
	 * Keyed by the full thumbnail URL. A hit is moved to the end of the order, and nothing in this
	 * class removes entries.
	 */
	private LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<String, Bitmap>();
	
	private LayoutInflater inflater;

	private final Object lock = new Object();

	public VideoLibraryAdapter(Activity activity, int textViewResourceId,
			List<FileItem> objects, String baseUrl, String basePath, boolean prefixFolder) {
		super(activity, textViewResourceId, objects);
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		itemList = objects;
		this.basePath = basePath;
		this.baseUrl = baseUrl;
		this.prefixFolder = prefixFolder;
	}
	
	/**
	 * A hit is removed and re-put so it moves to the end of the map's insertion order, leaving the
	 * least recently used entries first; a miss returns null.
	 */
	private Bitmap getCachedBitmap(String key) {
		synchronized (bitmapCache) {
			Bitmap bmp = bitmapCache.get(key);
			if (bmp != null) {
				// reassert to end of the list to enable LRU behaviour
				bitmapCache.remove(key);
				bitmapCache.put(key, bmp);
			} else {
				bmp = null;
			}
			return bmp;
		}
	}

	/**
	 * Null bitmaps, from failed or cancelled loads, are not stored, so the next bind of that row
	 * tries the load again.
	 */
	private void cacheBitmap(String key, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (bitmapCache) {
				bitmapCache.put(key, bitmap);
			}
		}
	}
	
	/**
	 * Recovers the pending task from the placeholder drawable. It returns null for a null view,
	 * for a view showing any other drawable, or for a task already collected through the weak
	 * reference.
	 */
	static ThumbnailTask getLoadingTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof TaggedDrawable) {
				TaggedDrawable draw = (TaggedDrawable)drawable;
				return draw.getTask();
			}
		}
		return null;
	}
	
	/**
	 * A pending task for another URL belongs to a row that was recycled, so it is cancelled and a
	 * new load is allowed. A pending task for the same URL means the load is skipped.
	 */
	private static boolean shouldLoad(String filename, ImageView imageView) {
		ThumbnailTask task = getLoadingTask(imageView);
		boolean result = true;
		if (task != null) {
			String cacheKey = task.cacheKey;

			if ((cacheKey == null) || (!cacheKey.equals(filename))) {
				task.cancel(true);
			} else {
				// Same work already in progress
				result = false;
			}
		}

		return result;
	}

	
	public int indexOfItem(FileItem fd) {
		return items.indexOf(fd);
	}

	public FileItem getItemAt(int index) {
		return items.get(index);
	}

	static class ViewHolder {
		TextView title;
		ImageView thumb;
	}

	/**
	 * isFolder is the string "true" or "false". The task receives four parameters: the URL, an
	 * empty post body, that string and the selection flag.
	 */
	public void loadThumbnail(String filename, ImageView imageView, String isFolder, Boolean selected)
	{
		if (shouldLoad(filename, imageView)) {
			ThumbnailTask task = new ThumbnailTask(isFolder.equals("true"), imageView);
			// Keyed before it is queued, so a bind of the same URL finds it while it waits.
			task.cacheKey = filename;
			// The tagged placeholder is set before execute so that onPostExecute and later binds
			// can see which task owns the view.
			imageView.setImageDrawable(new TaggedDrawable(task));
			task.execute(filename, "", isFolder, selected.toString());
		}
	}

	@Override
	public int getCount() {
        // items is null until the filter first runs, so the list stays empty until then.
        return items == null ? 0 : items.size();
	}

	@Override
	public android.widget.Filter getFilter() {
		if (filter == null) {
			filter = new VideoFilter();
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
		return this.indexOfItem((FileItem) item);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder; // to reference the child views for later actions
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.name_text_view);
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.movie_thumb_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FileItem fd = items.get(position);
		if (fd != null) {
			String name = fd.name;
			// The display name drops everything up to and including basePath plus one separator
			// character, so with basePath "C:\Videos" the name "C:\Videos\a.ts" shows as "a.ts";
			// a basePath that ends in its separator, such as "D:\", has none after it.
			int pos = name.indexOf(basePath);
			if (pos != -1)
				name = name.substring(pos + basePath.length() + (basePath.endsWith("\\") ? 0 : 1));

			holder.title.setText(name);

			// Black background while the thumbnail loads; a folder result replaces it with a
			// transparent one.
			holder.thumb.setBackgroundResource(R.drawable.allblack);

			String thumbUrl = "";
			String filename = fd.name;

			String isFolder = "false";
			if (fd.isDirectory)
				isFolder = "true";

			// With prefixFolder the request names the file as label, a backslash, then name. A
			// null label leaves just the backslash before the name.
			if (prefixFolder)
			{
				String folder = "";
				if (fd.label != null)
					folder = fd.label;
				thumbUrl = baseUrl + "/rectvthumbnail64?filename="
                   					  + Base64Encoder.encode((folder + "\\" + filename).getBytes());
			}
			else
				thumbUrl = baseUrl + "/rectvthumbnail64?filename="
						 + Base64Encoder.encode(filename.getBytes());

			// Cache keys are whole URLs, matching the key that cacheBitmap receives through the
			// task's cacheKey.
			Bitmap thumb = getCachedBitmap(thumbUrl);

			if (thumb == null)
				loadThumbnail(thumbUrl, holder.thumb, isFolder, Boolean.valueOf(fd.selected));
			else
				holder.thumb.setImageBitmap(thumb);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads items at click time with the position captured at bind time, so it sees
				// whatever list the filter last published.
				FileItem fd = items.get(position);
				Log.i("Filename", fd.name);
				// Directories other than the play-all entry open another library screen. "Locally
				// downloaded files" goes to the local library and every other directory to
				// VideoLibrary, both with the name as the directory extra.
				if (fd.isDirectory == true
						&& fd.name.equals("Play all in this folder sequentially") == false) {
					if (fd.name.equals("Locally downloaded files"))
					{
						Intent intent = new Intent(getContext(),
								VideoLocalLibrary.class);
						intent.putExtra("directory", fd.name);
						activity.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(getContext(),
								VideoLibrary.class);
						intent.putExtra("directory", fd.name);
						activity.startActivity(intent);
					}
				} else {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(activity);
					String serverCapa = prefs.getString(
							"serverCapabilitiesJordan", "");
					
					// Playback needs the stored server capabilities to contain STREAM-HTTPLIVE;
					// otherwise only a toast is shown.
					if (serverCapa.indexOf("STREAM-HTTPLIVE") != -1)
					{
						SharedPreferences.Editor prefsEdit = prefs.edit();
						prefsEdit.putInt("defaultaudiotrack", -1);
						prefsEdit.putBoolean("VideoPlayAborted", false);
						prefsEdit.putBoolean("commingFromRecTV", false);
						prefsEdit.commit();

						Intent intent = new Intent(getContext(),
								StreamVideo.class);

						String url = prefs.getString("urlJordan", "");
						String token = prefs.getString("tokenJordan", "");
						boolean useVplayerGeneral = prefs.getBoolean("UseVplayerGeneralJordan", false);
						boolean istrial = prefs.getBoolean("istrialJordan",
								false);
						boolean debug = prefs.getBoolean("debugJordan", false);
						float waitSecondsForServerToStartStream = prefs.getFloat("waitSecondsForServerToStartStreamJordan", 0);
						String serverCapabilities = prefs.getString("serverCapabilitiesJordan", "");

						intent.putExtra("url", url);
						intent.putExtra("token", token);
						intent.putExtra("UseVplayerGeneral", useVplayerGeneral);
						intent.putExtra("istrial", istrial);
						intent.putExtra("debug", debug);
						intent.putExtra("waitSecondsForServerToStartStream", waitSecondsForServerToStartStream);
						intent.putExtra("serverCapabilities", serverCapabilities);
						intent.putExtra("liveTV", false);
						intent.putExtra("local", activity instanceof VideoLocalLibrary);
						intent.putExtra("title", fd.name);

						if (fd.name
								.equals("Play all in this folder sequentially")) {
							intent.putExtra("playMore", true);
							intent.putExtra("startImmediately", false);

							// Scans forward from the clicked entry, skipping directories, the
							// play-all and local-files entries and the entry saved as latestMedia,
							// and starts with the first remaining item. If the scan runs off the
							// end, nothing is launched.
							int index = position;
							while (items.size() > index) {
								if (items.get(index).isDirectory == true
										|| items
												.get(index).name
												.equals("Play all in this folder sequentially")
										|| items.get(index).name
												.equals("Locally downloaded files")
										|| items
												.get(index).name
												.equals(prefs.getString(
														"latestMedia", "-")))
									index++;
								else
									break;
							}

							if (items.size() > index) {
								FileItem first = items.get(index);
								intent.putExtra("filename", first.name);
								intent.putExtra("idshow", first.name);
								intent.putExtra("index", index);

								// Started for a result, unlike single-item playback.
								activity
										.startActivityForResult(intent,
												0);
							}
						} else {
							intent.putExtra("playMore", false);
							intent.putExtra("startImmediately", false);

							// Remembers this item as latestMedia, which the play-all scan above
							// skips.
							prefsEdit.putString("latestMedia", items.get(position).name);
							prefsEdit.commit();

							intent.putExtra("filename", items.get(position).name);
							intent.putExtra("idshow", items.get(position).name);
							// The index passed is one less than the row position; for example, row
							// 5 sends 4.
							intent.putExtra("index", (position - 1));
							activity.startActivity(intent);
						}
					}
					else {
						Toast.makeText(
								activity,
								R.string.ServerCantStream, 
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		return convertView;
	}

	private class VideoFilter extends android.widget.Filter {
		/**
		 * Keeps the text after the last backslash, so "c:\videos\a.ts" gives "a.ts"; a path
		 * without a backslash is returned whole.
		 */
		private String getFileName(String path) {
			String result = path;
			int pos = result.lastIndexOf("\\");
			if (pos != -1)
				result = result.substring(pos + 1);
			return result;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Initiate our results object
			FilterResults results = new FilterResults();

			// The first filter pass creates the shown list as a copy of the full list.
			if (items == null)
			{
     			synchronized (lock) {
					items = new ArrayList<FileItem>(itemList);
			    }
			}
			
			// No prefix: show all items
			if (prefix == null || prefix.length() == 0) {
     			synchronized (lock) {
					// An empty prefix publishes itemList itself, not a copy, so afterwards items
					// refers to the same list as itemList.
					results.values = itemList;
					results.count = itemList.size();
			    }
			} else {
				// Collect the items whose file name or one of its words starts with the prefix
				String prefixString = prefix.toString().toLowerCase();

				final ArrayList<FileItem> values = new ArrayList<FileItem>(itemList);
				int count = values.size();

				// Assumes itemList has at least three entries. The first three are kept whatever
				// the prefix, and matching starts at index 3.
				final ArrayList<FileItem> newValues = new ArrayList<FileItem>(
						count);

				// Always add the folders and sorters to the list
				newValues.add(values.get(0));
				newValues.add(values.get(1));
				newValues.add(values.get(2));

				for (int i = 3; i < count; i++) {
					final FileItem value = values.get(i);
					final String valueText = value.name.toLowerCase();

					// First match against the whole, non-splitted value
					String fileName = getFileName(valueText);
					// Both sides are lowercased, so matching ignores case. For example, prefix
					// "mat" against "c:\videos\the matrix.ts" fails on the file name "the
					// matrix.ts". The split then gives "c:\videos\the" and "matrix.ts", and the
					// second word matches.
					if (fileName.startsWith(prefixString)) {
						newValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				// set the Filtered result to return
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence prefix,
				FilterResults results) {
			Log.i("VideoLibraryAdapter", "entering publishResults");
			items = (ArrayList<FileItem>) results.values;
			// A non-empty prefix always yields at least the three kept entries, so the invalidated
			// branch is reached only for an empty prefix over an empty itemList.
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}

	/**
	 * Loads one thumbnail off the UI thread and hands it to the view only if the view's
	 * placeholder still points to this task.
	 */
	private class ThumbnailTask extends
			BackgroundTask<String, Void, Bitmap> {
		private boolean isFolder;
		private String cacheKey;
		private final WeakReference<ImageView> imageRef;

		public ThumbnailTask(boolean isFolder, ImageView imageView) {
			this.isFolder = isFolder;
			imageRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// params follow loadThumbnail's order: URL, post body, folder flag. The folder flag
			// chooses between the bundled folder icon and a network fetch.
			String postString = params[1];
			String isFolder = params[2];

			Bitmap result = null;
			if (isFolder.equals("true")) {
				Resources res = activity.getResources();
				BitmapDrawable draw = (BitmapDrawable) res.getDrawable(R.drawable.folder);
				result = draw.getBitmap();
			} else {
				InputStream stream = null;
				// An empty post body, which loadThumbnail always passes, means a plain stream
				// open; otherwise the body is posted.
				if (postString.equals(""))
					stream = streamLoader.openStream(activity, params[0], 10000*20);
				else
					stream = streamLoader.openPostStream(params[0], postString);
				
				if (stream == null)
					result = null;
				else {
					// Decoded through SkippingInputStream; a failed open leaves the result null.
					// Errors on close are ignored.
					result = BitmapFactory.decodeStream(new SkippingInputStream(
						stream));
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// if cancelled, we return null to cancel the loading. any cached
			// versions will not be overridden..
			if (isCancelled()) {
				// A cancelled task stores nothing, since cacheBitmap drops null.
				result = null;
			}

			cacheBitmap(cacheKey, result);
			if (imageRef != null) {
				// If the view has been collected, get returns null, getLoadingTask then returns
				// null, and neither branch runs.
				ImageView imageView = imageRef.get();
				ThumbnailTask task = getLoadingTask(imageView);
				// Change bitmap only if this task is still associated with
				// the view
				if (this == task
						&& !isFolder) {
					imageView.setImageBitmap(result);
				}
				else if (this == task)
				{
					// Folders show the icon resource on a transparent background instead of the
					// decoded bitmap. The folder bitmap is still cached under the URL, and a later
					// cache hit shows it through setImageBitmap.
					imageView.setImageResource(R.drawable.folder);
					imageView.setBackgroundResource(R.color.trans);
				}
			}
		}
	}

	/**
	 * Black placeholder shown while a load runs. It holds its task only weakly, so it does not by
	 * itself keep a finished task alive.
	 */
	static class TaggedDrawable extends ColorDrawable {
		private final WeakReference<ThumbnailTask> task;

		public TaggedDrawable(ThumbnailTask task) {
			super(Color.BLACK);
			this.task = new WeakReference<ThumbnailTask>(task);
		}

		public ThumbnailTask getTask() {
			return task.get();
		}
	}
}
