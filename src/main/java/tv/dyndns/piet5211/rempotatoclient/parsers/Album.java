/*
 * Holds one album's title and ids; copy() gives a separate instance for each parsed record.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

public class Album
{
	public String title;
	public String albumId;
	public String artistId;

	public Album copy()
	{
		Album retval = new Album();
		
		retval.albumId = albumId;
		retval.title = title;
		retval.artistId = artistId;
		
		return retval;
	}

}
