package tv.dyndns.piet5211.rempotatoclient;

/**
 * The server's answer to a stream request: path holds the LiveStreamingIndexPath and name the
 * StreamerID, so callers can keep it as a FileEntry.
 */
public class StreamResult extends FileEntry {
	public long resumePoint;
	public String success;
	public int audioStreamIndex;
	public int subtitleStreamIndex;

	public StreamResult(String name, String path) {
		super(name, path);
	}
}
