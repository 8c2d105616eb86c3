/*
 * Feeds an expandable list with file items split into groups, either one group per run of equal
 * labels or a single group holding everything. setItems rebuilds two parallel lists, group names
 * and child lists, and every getter indexes them by group position, so setItems must run before
 * the list asks for groups. Child rows show the item name and a thumbnail fetched from the server
 * through the shared image loader. Group rows are plain text views.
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

import java.util.ArrayList;
import java.util.List;

import com.imagecache.loader.ImageLoader;

import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;

public class GroupedVideoAdapter extends BaseExpandableListAdapter {
	private Activity activity;
	private List<FileItem> items;
	private String baseUrl;
	public ImageLoader imageLoader;

	/**
	 * Parallel to groupNames: entry i holds the items of the group named at groupNames index i.
	 */
	private ArrayList<ArrayList<FileItem>> children = new ArrayList<ArrayList<FileItem>>();
	private List<String> groupNames = new ArrayList<String>();
	
	public GroupedVideoAdapter(Activity activity, List<FileItem> items, String baseUrl)
	{
		this.activity =	activity;
		this.items = items;
		this.baseUrl = baseUrl;
		
    	imageLoader = new ImageLoader(activity.getApplicationContext());
	}
	
	public TextView createGroupView()
	{
        AbsListView.LayoutParams lp =
                new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        TextView textView = new TextView(activity);
        textView.setLayoutParams(lp);
        textView.setTextSize(24);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setPadding(72, 0, 0, 0);
        return textView;
	}
	
	/**
	 * Items must arrive ordered by label, because only adjacent equal labels share a group. Labels
	 * A, A, B give names [A, B] and children [[a1, a2], [b1]], while A, B, A give three groups.
	 */
	public void setItems(List<FileItem> theItems, boolean groupedByFolder)
	{
		items = theItems;
		groupNames.clear();
		children.clear();
		ArrayList<FileItem> group = new ArrayList<FileItem>();
		// Starting value compared with the first label, so when grouping by folder the first item
		// opens a group.
		String last = "ghwd73hjdw723h8whhhsdwdhs8w8hdhjsjh8ss8dsh8asud8";
		
		if (!groupedByFolder)
			groupNames.add("All folders");
		
		for (FileItem item: items)
		{
			if (!last.equals(item.label) && groupedByFolder)
			{
				groupNames.add(item.label);
				// The first item finds the group empty, so nothing is flushed before a group has
				// members; each later label change flushes the previous run.
				if (group.size() != 0)
				{
					children.add(group);
					group = new ArrayList<FileItem>();
				}
			}
			group.add(item);
			last = item.label;
		}
		// Flushes the last run, which the loop itself never closes.
		if (group.size() != 0)
			children.add(group);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.video_row, null);
		}
		
		final FileItem fd = children.get(groupPosition).get(childPosition);
		if (fd != null)
		{
			TextView name = (TextView)convertView.findViewById(R.id.name_text_view);
			name.setText(fd.name);
			// load the thumbnail from the server
			ImageView thumb = (ImageView)convertView.findViewById(R.id.movie_thumb_icon);

			String thumbUrl = "";
			// The thumbnail request names the file as label, two slashes, then name,
			// Base64-encoded into the filename query parameter.
			String filename = fd.label + "//" + fd.name;

			thumbUrl = baseUrl + "/rectvthumbnail64?filename="
					 + Base64Encoder.encode(filename.getBytes());

			
			imageLoader.displayImage(thumbUrl, "", thumb);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// A new text view is built on every call; convertView is not reused.
		TextView group = createGroupView();
    	group.setText(getGroup(groupPosition).toString());
		return group;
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
