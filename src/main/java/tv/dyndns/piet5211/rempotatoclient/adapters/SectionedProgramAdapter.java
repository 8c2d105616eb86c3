/*
 * Merges several child adapters into one list with a header row before each section, and opens
 * programme details when a child row is tapped. Every list method walks the sections in order,
 * each taking one header position plus its child count, until the position falls inside one. A
 * tapped row maps to an index into programmes by dropping the headers before it, so programmes
 * must hold all sections' rows back to back, in section order. The callsign sent to the details
 * screen is looked up in channels by the programme's serviceId. A subclass draws the headers.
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
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;

/**
 * Groups child adapters into sections, each preceded by a header row.
 */
public abstract class SectionedProgramAdapter extends BaseAdapter {
	private List<Section> sections = new ArrayList<Section>();
	/**
	 * Headers use view type 0; child types start at 1 so the two never overlap.
	 */
	private static int headerViewType = 0;
	private Activity activity;
	private List<TVProgramme> programmes;
	private List<TVService> channels;
	private String serverUrl;

	public SectionedProgramAdapter(Activity activity, List<TVProgramme> programmes, List<TVService> channels, String serverUrl) {
		this.activity = activity;
		this.programmes = programmes;
		this.channels = channels;
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Turns a list position into an index among child rows only, or -1 for a header or a position
	 * past the end. Example with sections of 1 and 2 rows: positions 0 and 2 are headers. For
	 * position 4, headerPosition goes to 2 and then to 5, and 4 - 1 - 1 gives 2, the third child
	 * row overall.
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
	 * Returns the callsign of the first channel whose uniqueId equals serviceId, or "" when none
	 * matches or channels is empty.
	 */
	private String getChannelName(String serviceId) {
		for (TVService channel : this.channels) {
			if(channel.uniqueId.equals(serviceId)) {
				return channel.callsign;
			}
		}
		return "";
	}
	
	private void attachClickListener(final int clickedRow, View result) {
		result.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int sectionRow = SectionedProgramAdapter.this.toSectionRow(clickedRow);				
				if(sectionRow >= 0) {
    				// Every child row opens details here; the programme's row type is not checked.
    				TVProgramme programme = programmes.get(sectionRow);
    				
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
    					// The callsign is found from the programme's serviceId, matched against
    					// the services' uniqueId.
    					i.putExtra("callsign", getChannelName(programme.serviceId));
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
		});
	}

	/**
	 * index is the section's position among the sections, starting at 0.
	 */
	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

	/**
	 * Sections are shown in the order they are added.
	 */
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

		return (null);
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

	/**
	 * Example: if section 0's adapter has 2 view types and section 1's has 1, section 0 rows get 1
	 * plus their own type and section 1 rows get 3 plus theirs, within the 4 types from
	 * getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		int typeOffset = SectionedProgramAdapter.headerViewType + 1; // reserved

		for (Section section : sections) {
			if (position == 0) {
				return (SectionedProgramAdapter.headerViewType);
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
				View result = section.adapter
						.getView(position - 1, convertView, parent);
				// Only child rows get the click listener; header views come from getHeaderView
				// with none attached here.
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
		return (getItemViewType(position) != SectionedProgramAdapter.headerViewType);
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
