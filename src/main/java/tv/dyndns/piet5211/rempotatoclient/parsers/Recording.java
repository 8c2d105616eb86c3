/*
 * Plain holder for one recording's fields as filled in by a parser; copy returns a new Recording
 * with every field carried over, so the parser can keep reusing its working instance.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

public class Recording {

	public long startTime;
	public long stopTime;
	public String streamId;
	public String requestId;
	public String id;
	public String programmeId;
	public String requestType;
	public String title;
	public String channel;
	
	public String manualStartTime;
	
	
	public String extraA;
	public String extraB;
	public Recording copy() {
		Recording other = new Recording();
		other.requestId = requestId;
		other.id = id;
		other.programmeId = programmeId;
		other.requestType = requestType;
		other.title=title;
		other.channel=channel;
		other.startTime=startTime;
		other.stopTime=stopTime;
		other.manualStartTime=manualStartTime;
		other.extraA = extraA;
		other.extraB = extraB;
		other.streamId = streamId;
		return other;
	}
}
