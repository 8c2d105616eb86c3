// Stand-in for Play services' WebImage: the address of an image.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
	private final Uri url;

	public WebImage(Uri url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return String.valueOf(url);
	}
}
