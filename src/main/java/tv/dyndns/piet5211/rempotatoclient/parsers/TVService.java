/*
 * Holds one TV channel's details as read from the service list, plus a fourteen-entry array of day
 * flags, a sort order, a timestamp and a logo button id.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

public class TVService {
	public String callsign;
	public String channelNumber;
	public String subChannelNumber;
	public String uniqueId;
	public boolean isFavorite;
	public boolean[] dayFlags;
	public String logoUri;
	public long timestamp;
	public int sortOrder;
	public int logoButtonId;

	public TVService() {
		this.dayFlags = new boolean[14];
		for (int index = 0; index < 14; index++) {
			dayFlags[index] = false;
		}
	}

	public TVService copy() {
		TVService s = new TVService();
		s.uniqueId = this.uniqueId;
		s.timestamp = this.timestamp;
		s.callsign = this.callsign;
		s.isFavorite = this.isFavorite;
		s.channelNumber = this.channelNumber;
		s.subChannelNumber = this.subChannelNumber;
		s.sortOrder = this.sortOrder;
		s.logoUri = this.logoUri;
		s.logoButtonId = this.logoButtonId;
		// The array is copied element by element into the copy's own new array, so changing flags
		// on one service leaves the other unchanged.
		for (int index = 0; index < 14; index++) {
			s.dayFlags[index] = this.dayFlags[index];
		}
		return s;
	}
}
