/*
 * Holds bitmaps in a per-instance map of at most 10 entries ordered by last access, and moves the
 * entries it evicts into a static soft-reference map shared by every instance; clear empties both.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionHelper {

	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sharedCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			5);

	public enum LoadMode {
		NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
	}

	private LoadMode mode = LoadMode.CORRECT;

	/**
	 * With access order true, reading an entry makes it the newest; when a put brings the size to
	 * 11, the least recently used entry is copied to sharedCache and dropped here.
	 */
	private final HashMap<String,Bitmap> lruCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > 10) {
				// If the eldest entry is removed from the LRU cache, we store it
				// in our SOFT cache
				sharedCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}

			return false;
		}
	};

	private final Handler handler = new Handler();

	private final Runnable refresher = new Runnable() {
		public void run() {
			clear();
		}
	};

	private Activity activity;

	public ConnectionHelper(Activity activity) {
		this.activity = activity;

	}

	public void clear() {
		lruCache.clear();
		sharedCache.clear();

	}

}
