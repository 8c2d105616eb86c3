/*
 * Lists genre names as music_row views, and turns a tap on a row into a request for that genre's
 * songs. The click handler reads the saved token from default preferences, Base64-encodes the
 * genre name into the genre64 path, and passes the URL to SongList.openFetched. The context must
 * be an Activity because of the cast.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;

public class GenreAdapter extends ArrayAdapter<String>{

		private Context context;
		public ArrayList<String> items;
		private String baseUrl;

		public GenreAdapter(Context context, int textViewResourceId,
				ArrayList<String> items,String baseUrl) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.baseUrl =baseUrl;
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				view = vi.inflate(R.layout.music_row, null);
			}
			String item = getItem(position);
			if (item != null) {
				TextView nameTextView = (TextView) view.findViewById(R.id.name_text_view);
				nameTextView.setText(item);
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					final String token = preferences.getString("token", "");
					// getBytes uses the platform default charset, so the encoded path of a
					// non-ASCII genre depends on that charset.
					final String songsUrl = baseUrl+"/xml/music/songs/genre64/"+Base64Encoder.encode(getItem(position).getBytes())+ "?token=" + token;
					// The request runs on a worker thread; SongList opens on the UI thread.
					SongList.openFetched((Activity) context, baseUrl, token, songsUrl, "Connection lost?");
					
				}
			});
			return view;
		}

	}
