// Stand-in for the image cache library's ImageLoader: fetches an image over HTTP on a background
// thread, keeps it in a memory cache and sets it on the view on the main thread. An empty name
// means a GET of the URL; otherwise the name is POSTed as the request body, as the app's own
// thumbnail requests do.
package com.imagecache.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private static final int TIMEOUT = 20000;
	/** Shared by all loaders; sized in bytes, an eighth of the heap. */
	private static final LruCache<String, Bitmap> cache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/** The last image asked for each view, so a reused row does not get an older row's image. */
	private final Map<ImageView, String> requested =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void displayImage(final String url, final String name, final ImageView imageView) {
		if (url == null || imageView == null) return;
		final String key = name == null || name.length() == 0 ? url : url + "\n" + name;
		requested.put(imageView, key);
		Bitmap cached = cache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url, name);
				if (bitmap == null) return;
				cache.put(key, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(requested.get(imageView))) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url, String name) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (name != null && name.length() > 0) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/atom+xml; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(name.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w("ImageLoader", "no image from " + url, e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
