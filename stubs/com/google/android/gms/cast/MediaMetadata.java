// Stand-in for Play services' cast MediaMetadata: a media type with string entries and images.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {
	private final int mediaType;
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final List<WebImage> images = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Unlike the cast library, which throws IllegalArgumentException for a null, empty or
	 * non-string predefined key, this stub stores any key.
	 */
	public void putString(String key, String value) {
		values.put(key, value);
	}

	public void addImage(WebImage image) {
		images.add(image);
	}

	@Override
	public String toString() {
		return "type " + mediaType + " " + values + " " + images;
	}
}
