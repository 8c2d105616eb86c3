/*
 * Builds one list from several child adapters, with a header row before each section's rows, and
 * opens programme details when a child row is tapped. Positions count across the whole list: each
 * section takes one header position plus its child count. getCount, getItem, getItemViewType and
 * getView all walk the sections in order, subtracting each section's size until the position falls
 * inside one. A subclass draws the headers through getHeaderView. A tapped row maps to an index
 * into programmes by dropping the headers before it, so programmes must hold every section's rows
 * back to back, in section order.
 */
package tv.dyndns.piet5211.rempotatoclient.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.ProgramDetails;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;

/**
 * Groups child adapters into sections, each preceded by a header row.
 */
public abstract class SectionedGuideAdapter extends BaseAdapter {
	private List<Section> sections = new ArrayList<Section>();
	/**
	 * Headers use view type 0; child view types are shifted up by one so they never collide with
	 * it.
	 */
	private static int headerViewType = 0;
	private Activity activity;
	private List<TVProgramme> programmes;
	private String serverUrl;

	public SectionedGuideAdapter(Activity activity, List<TVProgramme> programmes, String serverUrl) {
		this.activity = activity;
		this.programmes = programmes;
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Turns a list position into an index among child rows only, or -1 for a header or a position
	 * past the end. Example with sections of 2 and 3 rows: positions 0 and 3 are headers. For
	 * position 4, the first pass moves headerPosition to 3 and the second to 7, and 4 - 1 - 1
	 * gives 2, the first row of the second section.
	 */
	private int toSectionRow(int position) {
		int sectionIndex = 0;
		int headerPosition = 0;
		for (Section section : sections) {
			if(position == headerPosition) {
				return -1; //clicked on section title
			}
			headerPosition = headerPosition + section.adapter.getCount() + 1;
			if(position < headerPosition ) {
				return position - sectionIndex - 1;
			}
			sectionIndex++;
		}		
		return -1;
	}
	
	/**
	 * The list position is captured, and the section row is worked out only when the row is
	 * tapped, using the sections as they are then.
	 */
	private void attachClickListener(final int clickedRow, View result) {
		result.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int sectionRow = SectionedGuideAdapter.this.toSectionRow(clickedRow);				
				if(sectionRow >= 0) {
    				TVProgramme programme = programmes.get(sectionRow);
    				
    				// Only programmes with no row type open details; any row type that is set,
    				// such as a date row, makes the tap do nothing.
    				if(programme.getRowType() == null) { //not on date row
    					Intent i = new Intent(activity, ProgramDetails.class);
    
    					i.putExtra("id", programme.getId());
    					i.putExtra("title", programme.getTitle()); //series/show tite
    					i.putExtra("Episodetitle", programme.getEpisodeTitle()); //episodetitle
    					i.putExtra("description", programme.getDescription()); //description
    					i.putExtra("isseries", programme.isSeries()); 
    					i.putExtra("serverURL", serverUrl);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor mPrefsEditor = prefs.edit();
                        mPrefsEditor.commit();
    					i.putExtra("token", prefs.getString("token", ""));
    					i.putExtra("istrial", false);
    					i.putExtra("callsign", programme.getCallsign());// callsign
    					i.putExtra("starttime", programme.getStartTime());
    					i.putExtra("stoptime", programme.getEndTime());
    					i.putExtra("buttonid", sectionRow);
    
    					String defaultQuality = prefs.getString("defaultQuality", "");
    					String defaultPrePadding = prefs.getString("defaultPrePadding", "");
    					String defaultPostPadding = prefs.getString("defaultPostPadding", "");
    					
    					i.putExtra("defaultQuality", defaultQuality);
    					i.putExtra("defaultPrePadding", defaultPrePadding);
    					i.putExtra("defaultPostPadding", defaultPostPadding);
    
    					activity.startActivityForResult(i, 0);
    				}
				}
			}
		});
	}

	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	@Override
	public int getCount() {
		int total = 0;

		for (Section section : sections) {
			total = total + 1 + section.adapter.getCount();
		}

		return (total);
	}

	@Override
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0) {
				return (section);
			}

			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return (section.adapter.getItem(position - 1));
			}

			position -= size;
		}

		// Positions past the last section return null.
		return (null);
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

	/**
	 * Example: if section 0's adapter has 1 view type and section 1's has 2, section 0 rows get 1
	 * plus their own type and section 1 rows get 2 plus theirs. That stays within the 1 + 1 + 2 =
	 * 4 types that getViewTypeCount reports.
	 */
	@Override
	public int getItemViewType(int position) {
		int typeOffset = SectionedGuideAdapter.headerViewType + 1; // reserved

		for (Section section : sections) {
			if (position == 0) {
				return (SectionedGuideAdapter.headerViewType);
			}

			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return (typeOffset + section.adapter
						.getItemViewType(position - 1));
			}

			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}

		return (-1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		final int listPosition = position;

		for (Section section : sections) {
			if (position == 0) {
				return (getHeaderView(section.title, sectionnum, convertView,
						parent));
			}
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				// convertView is passed to the child unchanged; the list offers only a recycled
				// view of the same type, and the shifted types keep child views apart from
				// headers.
				View result = section.adapter
						.getView(position - 1, convertView, parent);
				attachClickListener(listPosition, result);
				return (result);
			}
			position -= size;
			sectionnum++;
		}

		return (null);
	}

	@Override
	public int getViewTypeCount() {
		int total = 1; // one for the header, plus those from sections

		for (Section section : sections) {
			total += section.adapter.getViewTypeCount();
		}

		return (total);
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are not selectable; a position past the end gets type -1 and so counts as
		// enabled.
		return (getItemViewType(position) != SectionedGuideAdapter.headerViewType);
	}

	class Section {
		String title;
		Adapter adapter;

		Section(String title, Adapter adapter) {
			this.title = title;
			this.adapter = adapter;
		}
	}
}
