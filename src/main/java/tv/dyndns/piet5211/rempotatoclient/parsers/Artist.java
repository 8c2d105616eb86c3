package tv.dyndns.piet5211.rempotatoclient.parsers;

public class Artist
{
	public String artistName;

	/**
	 * Needed because ArtistParser reuses a single Artist for every entry.
	 */
	public Artist copy()
	{
		Artist retval = new Artist();
		
		retval.artistName = artistName;
		
		return retval;
	}

}
