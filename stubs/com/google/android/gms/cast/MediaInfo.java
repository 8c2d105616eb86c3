// Stand-in for Play services' cast MediaInfo and its builder MediaInfo.Builder:
// a plain record of what is to be cast.
package com.google.android.gms.cast;

public class MediaInfo {
	private final String contentId;
	private String contentType;
	private int streamType;
	private MediaMetadata metadata;

	private MediaInfo(String contentId) {
		this.contentId = contentId;
	}

	@Override
	public String toString() {
		return contentId + " [" + contentType + ", stream type " + streamType + "] " + metadata;
	}

	public static class Builder {
		private final MediaInfo info;

		public Builder(String contentId) {
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			info.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			info.streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			info.metadata = metadata;
			return this;
		}

		public MediaInfo build() {
			return info;
		}
	}
}
