/*
 * Supplies album rows to a list, each showing a title and a thumbnail fetched by URL, and opens
 * the album's song list when a row is tapped. The full list passed in is never changed; the rows
 * shown come from a second list, albums, which only the filter fills, so nothing is counted until
 * one filter pass has run. The filtering step builds the matching subset off the full list, and
 * the publishing step swaps that subset in and notifies the list. Row positions therefore index
 * the filtered list, not the full one.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.imagecache.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.Album;

public class AlbumAdapter extends ArrayAdapter implements Filterable {

    private AlbumFilter albumFilter;
    private HttpRetriever requestHelper = new HttpRetriever();
    private List<Album> allAlbums;
    /**
     * Guards the first copy of allAlbums into albums and the read of allAlbums in the empty-prefix
     * case.
     */
    private final Object lock = new Object();
    private Activity activity;
    private String baseUrl;
    public ImageLoader imageLoader;
    /**
     * Visible rows; null until the first filter pass, then replaced wholesale by each published
     * result.
     */
    public ArrayList<Album> albums;

    public AlbumAdapter(Activity activity, int row, List<Album> allAlbums, String baseUrl) {
        super(activity, row, allAlbums);
        this.activity = activity;
        this.allAlbums = allAlbums;
        this.baseUrl = baseUrl;
        this.imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public Album getAlbum(int position) {
        return albums.get(position);
    }

    public int indexOfAlbum(Album item) {
        return albums.indexOf(item);
    }

    /**
     * Reports zero until the filter has run once, because albums starts out null.
     */
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Filter getFilter() {
        if (albumFilter == null) {
            albumFilter = new AlbumFilter();
        }
        return albumFilter;
    }

    public Object getItem(int position) {
        return getAlbum(position);
    }

    /**
     * The id is just the position, so ids shift whenever the filter changes the visible list.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPosition(Object item) {
        return indexOfAlbum((Album) item);
    }

    public View getView(final int position, View v, ViewGroup parent) {
        View view = v;

        // A recycled row is reused as it is; only when none is given is a new row inflated,
        // without attaching it to parent.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.music_row, null);
        }

        Album album = albums.get(position);

        if (album != null) {
            // Set the title of the album
            TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
            nameTextView.setText(album.title);

            // Set the image view of the thumb
            ImageView thumb = (ImageView) view.findViewById(R.id.thumb_icon);

            // The album id is Base64-encoded from its default-charset bytes before going into the
            // query string, the same way the click handler encodes it for the songs URL.
            String encodedAlbumId = Base64Encoder.encode(album.albumId.getBytes());
            String thumbUrl = baseUrl + "/musicalbumthumbnail64?id=" + encodedAlbumId
                    + "&size=Medium";
            Log.i("url", thumbUrl);

            imageLoader.displayImage(thumbUrl, "", thumb);

        }

        // On click on the album view, it opens a list of the album songs

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Get the songs of the album with the http request

                final String token = PreferenceManager.getDefaultSharedPreferences(activity).getString(
                        "token", "");
                final String songsUrl = baseUrl + "/xml/music/songs/album64/"
                        + Base64Encoder.encode(albums.get(position).albumId.getBytes()) + "?token=" + token;
                // The song list request runs on a worker thread, and SongList is opened on the UI
                // thread. A null response becomes an empty string, and SongList is still opened.
                SongList.openFetched(activity, baseUrl, token, songsUrl, activity.getString(R.string.Connectionlost));
            }
        });

        return view;
    }

    private class AlbumFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // On the first pass the visible list is seeded with a copy of the full list.
            if (albums == null) {
                synchronized (lock) {
                    albums = new ArrayList<Album>(allAlbums);
                }
            }

            // A null or empty prefix shows the full list again.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    results.values = allAlbums;
                    results.count = allAlbums.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                List<Album> values = allAlbums;
                int count = values.size();

                // Sized for the case where every album matches.
                ArrayList<Album> newValues = new ArrayList<Album>(count);

                for (int i = 0; i < count; i++) {
                    Album value = values.get(i);
                    // An album matches when the title or any space-separated word of it starts
                    // with the prefix; example: prefix "bl" matches "kind of blue".
                    String valueText = value.title.toLowerCase();

                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Words are split on single spaces only; both title and prefix are
                        // lower-cased first, so matching ignores case.
                        String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                // Stops at the first matching word, so an album with several
                                // matching words is still added only once.
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.i("AlbumAdapter", "entering publishResults");
            albums = (ArrayList<Album>) results.values;
            // An empty result invalidates the list instead of just signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }
}
