/*
 * One key-value pair of strings; copy gives a new entry holding the same two.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

public class DictionaryEntry {
	public String key;
	public String value;

	public DictionaryEntry copy() {
		DictionaryEntry newEntry = new DictionaryEntry();
		newEntry.key = this.key;
		newEntry.value = this.value;
		return newEntry;
	}
}
