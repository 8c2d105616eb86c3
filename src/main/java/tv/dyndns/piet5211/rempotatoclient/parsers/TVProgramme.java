package tv.dyndns.piet5211.rempotatoclient.parsers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ein Container für die Daten zu einer Fernsehsendung.
 */
public class TVProgramme implements Parcelable
{
	
	/**
	 * Der Standard-Constructor
	 */
	public TVProgramme()
	{
		
	}
	
	/**
	 * Constructor, der aus einem Paket erzeugt wird.
	 * 
	 * @param src
	 *            Das Paket, aus dem die Daten kommen.
	 */
	public TVProgramme(Parcel src)
	{
		// Fields are read in exactly the order writeToParcel writes them; any field added, removed
		// or moved must change both methods the same way, or every later value is read from the
		// wrong bytes.
		id = src.readString();
		mcProgramId = src.readString();
		title = src.readString();
		serviceId = src.readString();
		episodeTitle = src.readString();
		description = src.readString();
		startTime = src.readLong();
		endTime = src.readLong();
		// Booleans travel as one byte each, 1 for true and 0 for false; any byte other than 1
		// reads back as false.
		watched = src.readByte() == 1;
		firstShowing = src.readByte() == 1;
		series = src.readByte() == 1;
		drmProtected = src.readByte() == 1;
		programType = src.readInt();
		sortOrder = src.readInt();
		repeat = src.readByte() == 1;
		originalAirDate = src.readLong();
		fileName = src.readString();
		lastUpdated = src.readLong();
		favorite = src.readByte() == 1;
		notified = src.readByte() == 1;
		callsign = src.readString();
		buttonId = src.readInt();
		seasonNumber = src.readInt();
		recordedAt = src.readLong();
		subtitled = src.readByte() == 1;
		recordable = src.readByte() == 1;
		hdAvailable = src.readByte() == 1;
	}
	
	/**
	 * Storage to set and get the episode title of the TV show
	 */
	public String episodeTitle;

	/**
	 * Storage to set and get the programme id of the TV show
	 */
	private String id;
	
	/**
	 * Storage to set and get the MCProgramID of the TV show
	 */
	public String mcProgramId;
	
	/**
	 * Storage to set and get the id of the channel (service) of the TV show
	 */
	public String serviceId;

	/**
	 * Storage to set and get the programme type code of the TV show
	 */
	public int programType;

	/**
	 * Storage to set and get the callsign of the channel of the TV show
	 */
	public String callsign;
	
	/**
	 * Storage to set and get the view id of the guide grid button that shows the TV show
	 */
	public int buttonId;

	/**
	 * Storage to set and get the subtitled state
	 */
	public boolean subtitled;

	/**
	 * Storage to set and get if the TV show is recordable
	 */
	public boolean recordable;

	/**
	 * Storage to set and get the recording time
	 */
	private long recordedAt;

	/**
	 * Storage to set and get the season if available
	 */
	public int seasonNumber;
	
	/**
	 * Storage to set and get whether this showing of the TV show is its first
	 */
	public boolean firstShowing;

	/**
	 * Storage to set and get the watched flag
	 */
	private boolean watched;
	
	/**
	 * Storage to set and get the HD anvailability of the TV show
	 */
	public boolean hdAvailable;

	/**
	 * Storage to set and get the title of the TV show
	 */
	private String title;

	/**
	 * Storage to set and get the description of the TV show
	 */
	private String description;

	/**
	 * Storage to set and get the start time of the TV show
	 */
	private long startTime;

	/**
	 * Storage to set and get the end time of the TV show
	 */
	private long endTime;

	/**
	 * Storage to set and get the series flag (the programme is part of a series)
	 */
	private boolean series;

	/**
	 * Storage to set and get the DRM protected flag
	 */
	private boolean drmProtected;

	/**
	 * Storage to set and get the order of broadcast of the TV show
	 */
	private int sortOrder;

	/**
	 * Storage to set and get the original air date of the TV show
	 */
	private long originalAirDate;

	/**
	 * Carried through copy and the parcel like every other field, but has no getter or setter
	 * here.
	 */
	private boolean repeat;

	private long lastUpdated;

	/**
	 * Storage to set and get the file name of the recording
	 */
	private String fileName;

	/**
	 * Storage to set and get the favorite flag
	 */
	private boolean favorite;

	/**
	 * Storage to set and get the notified flag
	 */
	private boolean notified;

	/**
	 * Gets the programmes id
	 * 
	 * @return the id
	 */
	public String getId()
	{
		return this.id;
	}

	/**
	 * Sets the programmes id
	 * 
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Sets the programmes endzeit
	 * 
	 * @param endTime
	 *            the endTime to set
	 */
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	/**
	 * Gets the programmes endzeit
	 * 
	 * @return the endTime
	 */
	public long getEndTime()
	{
		return this.endTime;
	}

	/**
	 * @param startTime
	 *            the startTime to set
	 */
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Gets the programmes startzeit
	 * 
	 * @return the startTime
	 */
	public long getStartTime()
	{
		return this.startTime;
	}

	/**
	 * Sets the title
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Gets the title
	 * 
	 * @return the title
	 */
	public String getTitle()
	{
		return this.title;
	}

	public void setFirstShowing(boolean firstShowing)
	{
		this.firstShowing = firstShowing;
	}

	public boolean isSeries()
	{
		return this.series;
	}

	public void setSeries(boolean series)
	{
		this.series = series;
	}

	public boolean isDrmProtected()
	{
		return this.drmProtected;
	}

	public void setDrmProtected(boolean drmProtected)
	{
		this.drmProtected = drmProtected;
	}

	public long getOriginalAirDate()
	{
		return this.originalAirDate;
	}

	public void setOriginalAirDate(long originalAirDate)
	{
		this.originalAirDate = originalAirDate;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Gets the file name of the recording
	 * 
	 * @return the fileName
	 */
	public String getFileName()
	{
		return this.fileName;
	}

	public void setCallsign(String callsign)
	{
		this.callsign = callsign;
	}
	
	public String getCallsign()
	{
		return this.callsign;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getEpisodeTitle()
	{
		return episodeTitle;
	}

	/**
	 * Marks a row that is not a programme, e.g. "isDateRow"; null for a programme. Not in the
	 * parcel.
	 */
	private String rowType;

	public void setRowType(String rowType)
	{
		this.rowType = rowType;
	}

	public String getRowType()
	{
		return rowType;
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Field-by-field copy; the strings are shared rather than duplicated, which is fine because
	 * strings cannot change.
	 */
	public TVProgramme copy()
	{
		TVProgramme retval = new TVProgramme();
		
		retval.id = id;
		retval.mcProgramId = mcProgramId;
		retval.title = title;
		retval.serviceId = serviceId;
		retval.episodeTitle = episodeTitle;
		retval.description = description;
		retval.startTime = startTime;
		retval.endTime = endTime;
		retval.watched = watched;
		retval.firstShowing = firstShowing;
		retval.series = series;
		retval.drmProtected = drmProtected;
		retval.programType = programType;
		retval.sortOrder = sortOrder;
		retval.repeat = repeat;
		retval.originalAirDate = originalAirDate;
		retval.fileName = fileName;
		retval.lastUpdated = lastUpdated;
		retval.favorite = favorite;
		retval.notified = notified;
		retval.callsign = callsign;
		retval.buttonId = buttonId;
		retval.seasonNumber = seasonNumber;
		retval.recordedAt = recordedAt;
		retval.subtitled = subtitled;
		retval.recordable = recordable;
		retval.hdAvailable = hdAvailable;
		
		return retval;
	}

	/**
	 * The write order here is the read order in the Parcel constructor; keep the two lists in
	 * step.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(id);
		dest.writeString(mcProgramId);
		dest.writeString(title);
		dest.writeString(serviceId);
		dest.writeString(episodeTitle);
		dest.writeString(description);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		// A boolean is written as byte 1 for true and 0 for false, which the constructor compares
		// against 1.
		dest.writeByte((byte) (watched ? 1 : 0));
		dest.writeByte((byte) (firstShowing ? 1 : 0));
		dest.writeByte((byte) (series ? 1 : 0));
		dest.writeByte((byte) (drmProtected ? 1 : 0));
		dest.writeInt(programType);
		dest.writeInt(sortOrder);
		dest.writeByte((byte) (repeat ? 1 : 0));
		dest.writeLong(originalAirDate);
		dest.writeString(fileName);
		dest.writeLong(lastUpdated);
		dest.writeByte((byte) (favorite ? 1 : 0));
		dest.writeByte((byte) (notified ? 1 : 0));
		dest.writeString(callsign);
		dest.writeInt(buttonId);
		dest.writeInt(seasonNumber);
		dest.writeLong(recordedAt);
		dest.writeByte((byte) (subtitled ? 1 : 0));
		dest.writeByte((byte) (recordable ? 1 : 0));
		dest.writeByte((byte) (hdAvailable ? 1 : 0));
	}

	/**
	 * Android looks up this exact public static field name to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<TVProgramme> CREATOR = new Parcelable.Creator<TVProgramme>()
	{
		public TVProgramme createFromParcel(Parcel in)
		{
			return new TVProgramme(in);
		}

		public TVProgramme[] newArray2(int size)
		{
			return new TVProgramme[size];
		}
		
		@Override
		public TVProgramme[] newArray(int size) {
			// Passes the call on so that arrays are built in one place; the array is empty of
			// objects, each slot is null.
			return newArray2(size);
		}
	};

}
