// Stand-in for Play services' cast MediaInfo and its builder (called as MediaInfo.a_2):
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

	public static class a_2 {
		private final MediaInfo info;

		public a_2(String contentId) {
			info = new MediaInfo(contentId);
		}

		public a_2 a(String contentType) {
			info.contentType = contentType;
			return this;
		}

		public a_2 a(int streamType) {
			info.streamType = streamType;
			return this;
		}

		public a_2 a(MediaMetadata metadata) {
			info.metadata = metadata;
			return this;
		}

		public MediaInfo a() {
			return info;
		}
	}
}
