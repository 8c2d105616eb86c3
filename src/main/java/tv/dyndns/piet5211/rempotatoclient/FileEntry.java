/*
 * Public-field holder for a file's name and path; the constructor leaves the other fields at their
 * defaults.
 */
package tv.dyndns.piet5211.rempotatoclient;

public class FileEntry {
	public String name;
	public String path;
	public long modifiedTime;
	public int count;
	public String summary;
	public int position;

	public FileEntry(String name, String path) {
		super();
		this.name = name;
		this.path = path;
	}

}
