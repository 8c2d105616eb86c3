/*
 * Backs an expandable list in which each group is a run of recordings sharing a title and each
 * child is one recording. setProgrammes builds two index-aligned lists, group titles and child
 * lists, and every group and child getter reads them. The constructor only stores its list, so
 * there are no groups until setProgrammes is called. Child rows show the episode title or the
 * title, the start time, the description and a thumbnail fetched from baseUrl.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.imagecache.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

/**
 * Expandable list of recordings grouped by title, with one group per run of equal names.
 */
public class GroupedRecordingsAdapter extends BaseExpandableListAdapter {
    public ImageLoader imageLoader;
    private HttpRetriever client = new HttpRetriever();
    private Activity activity;
    private String baseUrl;
    /**
     * Child lists, index-aligned with groupTitles: entry i holds the recordings of the group
     * titled groupTitles.get(i).
     */
    private ArrayList<ArrayList<TVProgramme>> childGroups = new ArrayList<ArrayList<TVProgramme>>();
    private List<String> groupTitles = new ArrayList<String>();
    private List<TVProgramme> programmes;
    
    public GroupedRecordingsAdapter(Activity activity, int textViewResourceId, List<TVProgramme> objects, String baseUrl) {
		this.activity = activity;
		this.programmes = objects;
		this.baseUrl = baseUrl;
        imageLoader=new ImageLoader(activity.getApplicationContext());
	}

	/**
	 * Empties the list last passed in, which is that same object and not a copy; the groups remain
	 * until setProgrammes rebuilds them.
	 */
	public void clearProgrammes() {
		programmes.clear();
	}

	/**
	 * Grouping follows input order: only neighbouring programmes share a group, so A, B, A gives
	 * three groups. The input should be sorted by title for one group per title.
	 */
	public void setProgrammes(List<TVProgramme> objects) {
		this.programmes = objects;
		groupTitles.clear();
		// Both lists are rebuilt from scratch, so a second call replaces the old grouping instead
		// of adding to it.
		childGroups.clear();
		ArrayList<TVProgramme> currentChildGroup = new ArrayList<TVProgramme>();
		// Start sentinel that no title is expected to equal, so the first programme always
		// opens a new group.
		String currentGroup = "ghwd73hjdw723h8whhhsdwdhs8w8hdhjsjh8ss8dsh8asud8";
		for (TVProgramme programme : objects) {
			if (!currentGroup.equals(programme.getTitle())) {
				groupTitles.add(programme.getTitle());
				// A title change closes the previous run; this check skips the empty list that
				// exists before the first programme. For A, A, B the titles are [A, B], the first
				// B pushes [A, A], and the end of the loop pushes [B].
				if (currentChildGroup.size() != 0) {
					childGroups.add(currentChildGroup);
					currentChildGroup = new ArrayList<TVProgramme>();
				}
			}
			currentChildGroup.add(programme);
			currentGroup = programme.getTitle();
		}
		// Pushes the last run. With empty input nothing is pushed, both lists stay empty, and
		// getGroupCount returns 0.
		if (currentChildGroup.size() != 0) {
			childGroups.add(currentChildGroup);
		}
	}

	public TextView createGroupTextView() {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT
		);
		TextView textView = new TextView(this.activity);
		textView.setLayoutParams(layoutParams);

		textView.setTextSize(24f);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// The text size is in scaled pixels and the padding in raw pixels, so the 72-pixel indent
		// does not scale with screen density.
		textView.setPadding(72, 0, 0, 0);
		return textView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the child's position within its group, so children in different groups share
		// ids.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list offers one and inflates the row layout otherwise.
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.recordings_row, null);
		}

		TVProgramme programme = childGroups.get(groupPosition).get(childPosition);
		if (programme != null) {
			TextView nameView = ((TextView) row.findViewById(R.id.name_text_view));
			// Shows the episode title when it is set and falls back to the title.
			if (programme.getEpisodeTitle() == null || programme.getEpisodeTitle().equals("")) {
				nameView.setText(programme.getTitle());
			} else {
				nameView.setText(programme.getEpisodeTitle());
			}
			TextView dateView = ((TextView) row.findViewById(R.id.date_text_view));
			long startTime = TimeUtils.ticksToUnixMillis(programme.getStartTime());
			dateView.setText(DateFormatter.formatDateTime(activity, 3, startTime));

			((TextView) row.findViewById(R.id.description_text_view)).setText(programme.getDescription());
            ImageView iconView = (ImageView) row.findViewById(R.id.movie_thumb_icon);
            String fileName = programme.getFileName();
            // The whole file name is Base64-encoded into the query; a null file name throws here.
            String thumbUrl = this.baseUrl+"/rectvthumbnail64?filename=" + Base64Encoder.encode(fileName.getBytes());
            imageLoader.displayImage(thumbUrl, "",iconView);

		}
		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childGroups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is ignored, so group headers are
		// never recycled.
		TextView textView = createGroupTextView();
		textView.setText(getGroup(groupPosition).toString());
		return textView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
