/*
 * Holds one genre name; copy() returns a separate instance with it.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

public class Genre
{
	public String genreName;

	public Genre copy()
	{
		Genre retval = new Genre();
		
		retval.genreName = genreName;
		
		return retval;
	}

}
