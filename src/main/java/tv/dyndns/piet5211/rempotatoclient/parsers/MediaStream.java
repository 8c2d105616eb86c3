/*
 * Holds the attributes of one audio or video stream as the raw strings from the XML; copy() gives
 * each parsed stream its own instance. Numeric values such as width and durationSeconds are not
 * converted here.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

public class MediaStream
{
	public String streamIndex;
	public String codecTag;
	public String codecName;
	public String channels;
	public String codecType;
	public String width;
	public String height;
	public String durationSeconds;
	public String language;
	public String sampleAspectRatio;
	public String displayAspectRatio;

	public MediaStream copy()
	{
		MediaStream retval = new MediaStream();
		
		retval.streamIndex = streamIndex;
		retval.codecTag = codecTag;
		retval.codecName = codecName;
		retval.channels = channels;
		retval.codecType = codecType;
		retval.width = width;
		retval.height = height;
		retval.durationSeconds = durationSeconds;
		retval.language = language;
		retval.sampleAspectRatio = sampleAspectRatio;
		retval.displayAspectRatio = displayAspectRatio;
		
		return retval;
	}
}
