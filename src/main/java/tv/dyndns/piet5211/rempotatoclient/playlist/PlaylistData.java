/*
 * Plain holder for a parsed playlist's non-EXTINF lines and EXTINF titles.
 */
package tv.dyndns.piet5211.rempotatoclient.playlist;

import java.util.ArrayList;

public class PlaylistData
{
    public ArrayList<String> entries;
    public ArrayList<String> titles;

}
