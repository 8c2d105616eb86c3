package tv.dyndns.piet5211.rempotatoclient.parsers;

public class MusicSong
{
	public String id;
	public String title;
	public String artistId;
	public String duration;

	/**
	 * Needed because SongListParser reuses a single MusicSong while it reads every entry.
	 */
	public MusicSong copy()
	{
		MusicSong retval = new MusicSong();

		retval.id = id;
		retval.title = title;
		retval.artistId = artistId;
		retval.duration = duration;

		return retval;
	}

}
