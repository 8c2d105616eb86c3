/*
 * Shows artist names as list rows and, on tap, asks whether to open the artist's songs or albums.
 * The songs choice builds a request URL from the Base64-encoded name and the stored token and
 * hands it to SongList; the albums choice starts AlbumList with the base URL, the token and the
 * name as the artist id. The token is read from default shared preferences at tap time, so a token
 * stored after the list was built is still used.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;

public class ArtistAdapter extends ArrayAdapter<String> {

    private Context context;
    private String baseUrl;
    /**
     * Same list the superclass was built with, so getItem reads from it.
     */
    public ArrayList<String> artistNames;

    public ArtistAdapter(Context context, int row, ArrayList<String> artistNames, String baseUrl) {
        super(context, row, artistNames);
        this.context = context;
        this.baseUrl = baseUrl;
        this.artistNames = artistNames;
    }

    public View getView(final int position, View v, ViewGroup parent) {
        View view = v;

        // Only a missing view is inflated; a recycled one keeps its layout and just gets new text.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.music_row, null);
        }

        String artistName = getItem(position);

        if (artistName != null) {
            // Set the name of the artist
            TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
            nameTextView.setText(artistName);
        }

        // On click on the artist view, it asks whether to show the songs or the albums

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setIcon(R.drawable.icon).setMessage("What would you like?")
                        .setCancelable(true)
                        .setPositiveButton("Songs", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Get the songs of the artist with the http request

                                final String token = PreferenceManager.getDefaultSharedPreferences(
                                        context).getString("token", "");
                                final String songsUrl = baseUrl
                                        + "/xml/music/songs/artist64/"
                                        + Base64Encoder.encode(getItem(position).getBytes())
                                        + "?token=" + token;
                                // The request runs on a worker thread; SongList opens on the UI thread.
                                SongList.openFetched((Activity) context, baseUrl, token, songsUrl,
                                        context.getString(R.string.Connectionlost));

                            }
                        }).setNegativeButton("Albums", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Open the album list of the artist

                                String artistId = getItem(position);
                                Intent i = new Intent(context, AlbumList.class);
                                i.putExtra("url", baseUrl);
                                i.putExtra("token", PreferenceManager.getDefaultSharedPreferences(
                                        context).getString("token", ""));
                                i.putExtra("artistid", artistId);

                                context.startActivity(i);

                            }
                        });
                // The dialog is cancelable, so dismissing it with back sends no request and opens
                // nothing.
                dialog.show();

            }
        });

        return view;
    }
}
