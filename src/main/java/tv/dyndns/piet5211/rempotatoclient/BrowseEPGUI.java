/*
 * Shows a scrollable TV programme guide: a vertical scroll view holds a column of channel logos
 * and labels, and beside it a horizontal scroll view of programme buttons placed by start time and
 * channel row. onCreate reads preferences and intent extras, then loadChannels builds the channel
 * rows, records each row's top offset, fetches the recording list and starts a ProgramLoader. That
 * loader fetches programmes for a page of channels on a background thread and hands them to
 * addProgrammeButtons on the UI thread. Scrolling, date or time picks, refresh and channel search
 * change the shared ScheduleState and start further loads, while loadingInProgress stops
 * onScrolled from starting another load while one runs.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import com.imagecache.loader.ImageLoader;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;
import tv.dyndns.piet5211.rempotatoclient.ui.ObservableScrollView;
import bubble.BubbleAction;
import bubble.InfoBubble;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class BrowseEPGUI extends ActionBarActivity implements ObservableScrollView.ScrollListener {
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	private List<TVService> channels;
	private List<TVProgramme> programmes;
	private List<Recording> recordings;
	private boolean debug;
	public ImageLoader imageLoader;
	private HttpRetriever httpClient = new HttpRetriever();
	private String serverUrl;
	private String token;
	private boolean showChannelNumbers;
	private ObservableScrollView scrollView;
	private HorizontalScrollView timeScroll;
	/**
	 * Pixel top of the channel row that ScrollToChannel scrolls to; the channel search sets it
	 * from getChannelTop.
	 */
	private int scrollTarget;
	private boolean isTrial;
	private boolean is2G;
	private RelativeLayout channelLayout;
	/**
	 * Source of programme button view ids; nextButtonId increments before returning, so the first
	 * programme button gets 5433.
	 */
	private int buttonIdCounter = 5432;
	private ArrayList<ImageButton> channelButtons = new ArrayList<ImageButton>();
	private ProgressDialog loadingDialog;
	/**
	 * Set to true in ProgramLoader.start before its thread runs and back to false on the UI thread
	 * once the buttons are added; onScrolled starts no load while it is true.
	 */
	private boolean loadingInProgress = false;
	/**
	 * Channel column width in dp, converted through dpToPx for both logos and labels.
	 */
	private int channelWidth = 60;
	/**
	 * Height of one channel row in dp; row tops, programme button heights and the row index in
	 * onScrolled all derive from it.
	 */
	private int buttonHeight = 48;
	private RelativeLayout programmeLayout;
	/**
	 * Horizontal scale of the timeline in dp per minute; a 30-minute programme at 4 is 120 dp
	 * wide.
	 */
	int pixelsPerMinute = 4;
	private String kaalUrl;
	/**
	 * Holds only the most recently started loader thread, so onDestroy interrupts only that one.
	 */
	private Thread loaderThread;
	/**
	 * Left edge of the programme timeline, fixed when the activity is built; programme margins and
	 * ScrollToTime both measure minutes from this instant.
	 */
	private long startTimeMillis = (new GregorianCalendar()).getTimeInMillis() - 30 * 6 * 1000 * 60;	// start at -3 hours from now
	/**
	 * Shared view state: index is the first visible channel row and time is the shown moment;
	 * loaders, listeners and the search all read and change this one object.
	 */
	private ScheduleState schedule;
	/**
	 * Page size for programme loads, read from the intent; onScrolled uses it to detect page
	 * boundaries.
	 */
	private int channelsPerRequest;
	private boolean favoritesOnly;
	private String defaultQuality;
	private String defaultPrePadding;
	private String defaultPostPadding;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private Bounds bounds = new Bounds();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pale theme is applied right after super.onCreate and before setContentView, so the
		// views built below already pick up its style.
		super.onCreate(savedInstanceState);
		this.castManager = RemPotatoClient.getCastManager(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("UsePaleTheme", false)) {
			this.setTheme(R.style.LightThemeSelector);
		}
		prefsEditor = prefs.edit();
		
		imageLoader = new ImageLoader(this.getApplicationContext());
		String heightText = prefs.getString("buttonHeight", 48 + "");
		// An empty preference falls back to 48 dp; a non-numeric string makes Integer.valueOf
		// throw NumberFormatException.
		buttonHeight = Integer.valueOf(heightText.equals("") ? 48 + "" : heightText);	// get button height from preferences or use default
		if(buttonHeight == 0) buttonHeight++;	// avoid divide by 0
		String buttonWidth = prefs.getString("buttonWidth", 4 * 60 + "");			// get button width from preferences or use default (4 pixels per minute)
		// The stored width is pixels per hour, so integer division by 60 turns it into pixels per
		// minute: the default "240" gives 4, "300" gives 5, and any value under 60 gives 0, which
		// the next line raises to 1.
		pixelsPerMinute = Integer.valueOf(buttonWidth.equals("") ? 60 + "" : buttonWidth) / 60;		// store width as pixels per minute
		if(pixelsPerMinute == 0) pixelsPerMinute++;	// avoid divide by 0
		
		Bundle bundle = this.getIntent().getExtras();
		serverUrl = bundle.getString("url");
		token = bundle.getString("token");
		kaalUrl = bundle.getString("urlkaal");
		favoritesOnly = bundle.getBoolean("FavoriteChannelsOnly");
		showChannelNumbers = bundle.getBoolean("ChannelNumbersOn");
		debug = bundle.getBoolean("debug");
		isTrial = bundle.getBoolean("istrial");
		channelsPerRequest = bundle.getInt("channelsperrequest");
		is2G = bundle.getBoolean("is2G");
		defaultQuality = bundle.getString("defaultQuality");
		defaultPrePadding = bundle.getString("defaultPrePadding");
		defaultPostPadding = bundle.getString("defaultPostPadding");
		
		// Starts at the first channel and at the current moment; every later load reads this
		// state.
		schedule = new ScheduleState();
		schedule.index = 0;
		schedule.time = Calendar.getInstance();
		
		ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The vertical scroll view reports scrolling back to onScrolled, which decides when to
		// load more programmes.
		scrollView = new ObservableScrollView(this);
		scrollView.setScrollViewListener(this);
		scrollView.setLayoutParams(parms);
		setContentView(scrollView);
		// channelLayout is the scroll view's single child; loadChannels later puts channel views
		// and the horizontal timeline into it.
		channelLayout = new RelativeLayout(this);
		channelLayout.setLayoutParams(parms);
		scrollView.addView(channelLayout);
		
		// start downloading and parsing...
		loadChannels();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	 // Inflate the menu; this adds items to the action bar if it is present.
	 super.onCreateOptionsMenu(menu);
	 // When the boolean preference under the key below is true, the cast manager adds its route
	 // button; otherwise a placeholder item with the disabled route icon opens the InApps screen.
	 this.getMenuInflater().inflate(R.menu.epg_menu, menu);
	 if(prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
		 this.castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
	 } else {
		 MenuItem mediaRouteItem = menu.add(Menu.NONE, R.menu.epg_menu, Menu.NONE, "");
		 // The placeholder icon follows the same pale-theme preference used in onCreate, so it
		 // stays visible on either background.
		 if(prefs.getBoolean("UsePaleTheme", false)) {
			 mediaRouteItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
		 } else {
			 mediaRouteItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
		 }
		 mediaRouteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	     mediaRouteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	         @Override
	         public boolean onMenuItemClick(MenuItem item) {
	             Intent intent = new Intent(BrowseEPGUI.this, InApps.class);
	             startActivity(intent);
	             return true;
	         }
	     });
	 }
	
	 return true;
	}
	
	private int dpToPx(float dp) {
		// Converts density-independent units to whole screen pixels using the display metrics,
		// truncating the fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Scrolls the timeline so the shown time sits at the left edge: with schedule.time equal to
	 * now, minutes is about 180 and with 4 dp per minute the target is 720 dp, converted to
	 * pixels.
	 */
	class ScrollToTime implements Runnable {
		@Override
		public void run() {
			long minutes = (schedule.time.getTimeInMillis() - startTimeMillis) / (1000 * 60);
			int targetPixels = dpToPx((int)(minutes * pixelsPerMinute));
			timeScroll.scrollTo(targetPixels, 0);
		}
	}
	
	/**
	 * Posted to the scroll view rather than run at once, so the scroll happens after pending
	 * layout work; scrollTarget must be set before posting.
	 */
	class ScrollToChannel implements Runnable {
		@Override
		public void run() {
			scrollView.scrollTo(0, scrollTarget);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader checks isInterrupted before posting its UI work, so an interrupt here stops a
		// finished load from touching the destroyed activity.
		if(loaderThread != null) loaderThread.interrupt();	// stop the loader thread from loading any more EPG
	}
	
	@Override
	public void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// The row under the top edge is the scroll offset divided by one row's pixel height; at 96
		// px per row, y = 960 gives index 10.
		schedule.index = y / dpToPx(buttonHeight);
		if(!loadingInProgress) {
			// A page starts where the index is a multiple of channelsPerRequest; with 10 per
			// request, indexes 0, 10, 20 count.
			boolean startOfPage = ((int)((float)schedule.index % channelsPerRequest) == 0);
			// Near the end of the list a load is also considered, because the loader fetches two
			// pages there.
			boolean endOfList = channels.size() <= schedule.index + channelsPerRequest;
			if(startOfPage || endOfList) {
				int lastChannelIndex = schedule.index + channelsPerRequest;
				// Clamps the page end to the list size so the day check reads the last existing
				// channel; with 50 channels and index 45, it checks channel 49.
				if(lastChannelIndex > channels.size()) lastChannelIndex = channels.size();
				// A page counts as loaded once its last channel has the shown day marked; days
				// outside 0 to 13 are never marked, so they load on each page boundary.
				int dayIndex = daysFromNow(schedule.time);
				if(dayIndex < 0 || dayIndex >= 14 || !channels.get(lastChannelIndex - 1).dayFlags[dayIndex]) {	// last channel does not have the shown day loaded yet
					new ProgramLoader().start(programmeLayout, scrollView, schedule);
				}
			}
		}
	}
	
	private class Bounds {
		public int start = 1;
		public int end = 2;
	}
	
	private class ScheduleState {
		public int index;
		public Calendar time;
	}
	
	/**
	 * Pairs a channel's unique id with the pixel top of its row, so programmes can be placed by
	 * their serviceId.
	 */
	private class ChannelPosition {
		public String channelId;
		public int top;
		
		/**
		 * loadChannels reuses one ChannelPosition while it loops, so each list entry must be a
		 * separate copy; without it every entry would show the last channel's values.
		 */
		public ChannelPosition copy() {
			ChannelPosition copy = new ChannelPosition();
			copy.channelId = channelId;
			copy.top = top;
			return copy;
		}
	}
	
	private ArrayList<TextView> channelLabels = new ArrayList<TextView>();
	private ArrayList<ImageButton> channelLogos = new ArrayList<ImageButton>();
	private List<ChannelPosition> channelPositions;
	/**
	 * Runs on the UI thread: the progress dialog is shown, channels and recordings are fetched,
	 * the views are built, and only then is the first programme load started.
	 */
	private void loadChannels() {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(this.getResources().getString(R.string.LoadingTVchannels));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		// A token stored in preferences takes precedence over the one from the intent.
		token = prefs.getString("token", token);
		channels = EpgCache.loadChannels(this, is2G, serverUrl, token);
		// With favorites only, the filtered list replaces channels, so row indexes, page math and
		// search all work on favorites alone.
		if(favoritesOnly) {
			List<TVService> newChannels = new ArrayList<TVService>();
			for(TVService channel : channels) if(channel.isFavorite) newChannels.add(channel);
			channels = newChannels;
		}
		// i steps by 2 so each channel gets a label id and the logo id right after it, such as
		// 12345 and 12346, then 12347 and 12348; j counts rows.
		int i = 0, j = 0;
		
		ArrayList<TextView> allTextViews = new ArrayList<TextView>();
		channelPositions = new ArrayList<ChannelPosition>();
		ChannelPosition channelPosition = new ChannelPosition();
		for(TVService channel : channels) {
			
			TextView label = new TextView(this);
			ImageButton logo = new ImageButton(this);
			label.setId(i + 12345);
			logo.setId(label.getId() + 1);
			// The logo's view id is stored in logoButtonId so the click handler can map the tapped
			// view back to its channel through findChannelById.
			channel.logoButtonId = logo.getId();
			int widthInPixels = dpToPx(channelWidth);
			int heightInPixels = dpToPx(buttonHeight);
			// Label and logo share the same layout params, so the label sits over the logo at the
			// same spot in the row.
			RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
			// Row j starts j row heights down, in pixels; with 48 dp rows, the third channel (j =
			// 2) starts at 96 dp.
			prms.topMargin = dpToPx(j * buttonHeight);
			channelPosition.channelId = channel.uniqueId;
			channelPosition.top = prms.topMargin;
			channelPositions.add(channelPosition.copy());
			
			String channelText = "";
			// With numbers on, a sub-channel other than "0" is appended straight after the main
			// number, so "12" and "1" show as "121".
			if(showChannelNumbers) {
				channelText = channel.channelNumber;
				if(!channel.subChannelNumber.equals("0"))
					channelText += channel.subChannelNumber;
			}
			// With no logo URI the callsign is added to the label text; with a logo only the
			// number text is shown.
			if(channel.logoUri == null || channel.logoUri.equals("")) {
				label.setText(channelText + " " + channel.callsign);
			} else {
				label.setText(channelText);
			}
			label.setTextColor(Color.BLACK);
			label.setLayoutParams(prms);
			// The logo is always requested from the server's logo path by channel id, whether or
			// not logoUri is set.
			String uri = serverUrl + "/logo/" + channel.uniqueId;
			if(debug) Log.i("addlogos", "Fetching bitmap for " + channel.callsign + " from cache " + uri);
			imageLoader.displayImage(uri, "", logo);
			logo.setBackgroundResource(R.drawable.graypressed);
			logo.setLayoutParams(prms);
			logo.setScaleType(ImageButton.ScaleType.FIT_CENTER);
			logo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TVService channel = findChannelById(v.getId());
					// With the live-TV switch on, a tap tunes the receiver by key presses: channel
					// "12" with sub-channel "1" sends Num1, Num2, NumStar and then Num1.
					if(prefs.getBoolean("LiveTVSwitch", false)) {
						token = prefs.getString("token", "");
						// send the channel number as remote keys to change channel
						for(int i = 0; i < channel.channelNumber.length(); i++) {
							String url = serverUrl + "/xml/sendremotekey/Num" + channel.channelNumber.charAt(i) + "?token=" + token;
							// Each key request's result is dropped; failures are not reported to
							// the user.
							HttpRetriever.getOrNull(url);
						}
						if(!channel.subChannelNumber.equals("0")) {
							String urlstar = serverUrl + "/xml/sendremotekey/NumStar?token=" + token;
							HttpRetriever.getOrNull(urlstar);
							for(int i = 0; i < channel.subChannelNumber.length(); i++) {
								String url = serverUrl + "/xml/sendremotekey/Num" + channel.subChannelNumber.charAt(i) + "?token=" + token;
								HttpRetriever.getOrNull(url);
							}
						}
					} else {
						// The fractional part of the stored version must fall between 0.3329 and
						// 0.3331 for live TV to open; any other version only shows the notice
						// below.
						Double dVersion = Double.valueOf(prefs.getString("version2", ""));
						Double dRevision = Double.valueOf(prefs.getString("revision", ""));
						if(((dVersion - dVersion.longValue() >= 0.3329) && (dVersion - dVersion.longValue() <= 0.3331))) {
							selectLiveTvChannel(channel);
						} else {
							AlertDialog.Builder builder;
							builder = new AlertDialog.Builder(BrowseEPGUI.this);
							builder.setMessage(BrowseEPGUI.this.getResources().getString(R.string.NeedsLiveTVServer))
							.setCancelable(true)
							.setPositiveButton(BrowseEPGUI.this.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
								// The OK button just closes the notice.
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							final AlertDialog alert2 = builder.create();
							alert2.show();
						}
					}
				}
			});
			channelLogos.add(logo);
			channelLabels.add(label);
			allTextViews.add(label);
			channelButtons.add(logo);
			i+=2;
			j++;
		}
		// The timeline sits to the right of the first label; since all labels share one left edge
		// and width, that puts it beside the whole channel column.
		timeScroll = new HorizontalScrollView(this);
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if(allTextViews.size() > 0) {
			timeParams.addRule(RelativeLayout.RIGHT_OF, allTextViews.get(0).getId());
		}
		timeScroll.setLayoutParams(timeParams);
		// Recordings are fetched before any programme button exists, because updateRecordingIcon
		// needs the list when each button is built.
		loadRecordings();
		loadingDialog.dismiss();
		// Logos go in before labels, so RelativeLayout draws each label above its logo.
		for(ImageButton logo : channelLogos) channelLayout.addView(logo);
		for(TextView label : channelLabels) channelLayout.addView(label);
		channelLayout.addView(timeScroll);
		programmeLayout = new RelativeLayout(this);
		timeScroll.addView(programmeLayout);
		// The programmes list must exist before the loader runs, because showPrograms adds each
		// loaded batch to it.
		programmes = new ArrayList<TVProgramme>();
		new ProgramLoader().start(programmeLayout, scrollView, schedule);
	}
	
	/**
	 * Each start call makes a new background thread and dialog; several loaders can run when
	 * started from menus or pickers, since only onScrolled checks loadingInProgress.
	 */
	private class ProgramLoader {
		private ProgressDialog progressDialog;
		public void start(final RelativeLayout ui, final ObservableScrollView scrollView, final ScheduleState schedule) {
			loaderThread = new Thread(new Runnable() {
				private List<TVProgramme> loadPrograms() {
					int startIndex = schedule.index;
					int dayIndex = daysFromNow(schedule.time);
					ArrayList<String> filteredChannels = new ArrayList<String>();
					// Near the end of the list two pages are loaded: with 50 channels and 10 per
					// request, index 35 gives 35 + 19 > 50 and loads rows 35 to 49, while index 10
					// gives 29 and loads rows 10 to 19.
					int pages = startIndex + 2 * channelsPerRequest - 1 > channels.size() ? 2 : 1;
					for(int j = 0; j < pages * channelsPerRequest; j++) {
						if(startIndex + j < channels.size()) {
							// The entry is replaced by its copy() with the day flag set, which
							// marks this day as loaded so onScrolled skips reloading it for that
							// page.
							TVService visibleChannel = channels.get(startIndex + j).copy();
							if(dayIndex < 14 && dayIndex >= 0)	// mark this day as loaded for the channel
								visibleChannel.dayFlags[dayIndex] = true;
							channels.set(startIndex + j, visibleChannel);
							filteredChannels.add(channels.get(startIndex + j).uniqueId);
						}
					}
					// The loader gets its own clone of the shown time, so a later date or time
					// pick does not change the time this request uses.
					Calendar calendar = (Calendar)schedule.time.clone();
					token = prefs.getString("token", token);
					// The hours to load come from preferences as a string, 24 when unset; a
					// non-numeric value makes parseInt throw on the loader thread.
					return EpgCache.loadProgrammes(BrowseEPGUI.this, is2G, calendar, serverUrl, token, filteredChannels, Integer.parseInt(prefs.getString("hourstoload", "24")), false, false);
				}
			
				private void showPrograms(final List<TVProgramme> programmes) {
					// Skips the UI work once onDestroy has interrupted this thread.
					if(!loaderThread.isInterrupted())
						BrowseEPGUI.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.setMessage("Loading buttons on UI");
								// An empty result still runs the rest: a notice is shown, no
								// buttons are added, and the loading flag and dialog are cleared.
								if(programmes.size() == 0) {
									Toast.makeText(BrowseEPGUI.this.getBaseContext(), R.string.NoEPG, Toast.LENGTH_LONG).show();
								}
								addProgrammeButtons(programmeLayout, scrollView, programmes);
								BrowseEPGUI.this.programmes.addAll(programmes);
								// Scrolls the timeline to the shown time after the new buttons are
								// laid out.
								timeScroll.post(new ScrollToTime());
								loadingInProgress = false;
								progressDialog.dismiss();
								// The live-TV hint bubble appears after each load until the user
								// dismisses it, and it anchors on the fourth logo or on the last
								// one when there are fewer.
								if(prefs.getBoolean("ShowLiveTVBubble", true) && channelButtons != null && channelButtons.size() > 0) {
									BubbleAction dismiss = new BubbleAction(1, BrowseEPGUI.this.getResources().getString(R.string.Dismiss), BrowseEPGUI.this.getResources().getDrawable(R.drawable.ic_dismiss));
									BubbleAction showinfo = new BubbleAction(2, BrowseEPGUI.this.getResources().getString(R.string.InfoLiveTV), BrowseEPGUI.this.getResources().getDrawable(R.drawable.ic_accept));
									InfoBubble quickaction = new InfoBubble(BrowseEPGUI.this);
									quickaction.addActionItem(showinfo);
									quickaction.addActionItem(dismiss);
									quickaction.setOnActionItemClickListener(new InfoBubble.OnActionItemClickListener() {
										@Override
										public void onItemClick(InfoBubble source, int pos, int actionId) {
											source.hide(pos);
											// Action 1 saves the choice so the bubble stops
											// appearing; action 2 only hides it.
											if(actionId == 1) {
												BrowseEPGUI.this.prefsEditor.putBoolean("ShowLiveTVBubble", false);
												BrowseEPGUI.this.prefsEditor.commit();
											}
										}
									});
									quickaction.setOnDismissListener(new InfoBubble.OnDismissListener() {
										@Override
										public void onDismiss() {
										}
									});
									quickaction.show(channelButtons.get(Math.min(channelButtons.size() - 1, 3)));
									quickaction.setStyle(3);
								}
							}
						});
				}
			
				public void run() {
					Log.d("BrowseEPGGui", "Thread run()");
					List<TVProgramme> programmes = loadPrograms();
					showPrograms(programmes);
				}
			});
			progressDialog = new ProgressDialog(BrowseEPGUI.this);
			progressDialog.setMessage(BrowseEPGUI.this.getResources().getString(R.string.LoadingTVprograms));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			// The flag is set before the thread starts, so a scroll in between cannot start a
			// second load.
			loadingInProgress = true;
			loaderThread.start();
		}
	}

	private void selectLiveTvChannel(final TVService channel) {
		// With no saved request to choose, the old or new live TV is not asked about; the version
		// window plus a revision below 6.9 gives a notice, and any other setup opens live TV.
		if(!(prefs.getBoolean("ChoiceWhichLiveTV", false))) {
			Double dVersion = Double.valueOf(prefs.getString("version2", ""));
			Double dRevision = Double.valueOf(prefs.getString("revision", ""));
			if(((dVersion - dVersion.longValue() >= 0.3329) && (dVersion - dVersion.longValue() <= 0.3331)) && (dRevision < 6.9)) {
				Toast.makeText(this.getBaseContext(), R.string.NoWork3336, Toast.LENGTH_LONG).show();
			} else {
				startLiveTv(channel);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon).setMessage(R.string.WhichLiveTV).setCancelable(true)
			.setNegativeButton(R.string.OldVersion, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The old-version choice clears both stored live-TV flags before opening the
					// player.
					prefsEditor.putBoolean("isNewLiveTV", false);
					prefsEditor.putBoolean("NewLiveTV", false);
					prefsEditor.commit();
					startLiveTv(channel);
				}
			}).setPositiveButton(R.string.NewVersionLiveTV, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The new-version choice repeats the version and revision check before storing
					// the flags, so a setup that fails it never records the new version.
					Double dVersion = Double.valueOf(prefs.getString("version2", ""));
					Double dRevision = Double.valueOf(prefs.getString("revision", ""));
					if(((dVersion - dVersion.longValue() >= 0.3329) && (dVersion - dVersion.longValue() <= 0.3331)) && (dRevision < 6.9)) {
						Toast.makeText(BrowseEPGUI.this.getBaseContext(), R.string.NoWork3336, Toast.LENGTH_LONG).show();
					} else {
						prefsEditor.putBoolean("isNewLiveTV", true);
						prefsEditor.putBoolean("NewLiveTV", true);
						prefsEditor.commit();
						startLiveTv(channel);
					}
				}
			}).setNeutralButton(R.string.RememberLastDoNotShowAgain, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {				
					// Clearing ChoiceWhichLiveTV makes the next tap take the first branch above
					// and skip this dialog.
					prefsEditor.putBoolean("ChoiceWhichLiveTV", false);
					prefsEditor.commit();
					startLiveTv(channel);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Hands the channel identity plus the server, token and recording defaults to the live-TV
	 * screen.
	 */
	private void startLiveTv(TVService channel) {
		Intent intent = new Intent(this, LiveTV.class);
		intent.putExtra("serviceId", channel.uniqueId);
		intent.putExtra("callsign", channel.callsign);
		intent.putExtra("channel", channel.channelNumber);
		intent.putExtra("subchannel", channel.subChannelNumber);
		intent.putExtra("url", serverUrl);
		intent.putExtra("urlkaal", kaalUrl);
		intent.putExtra("debug", debug);
		intent.putExtra("comingfromEPG", false);
		intent.putExtra("token", token);
		intent.putExtra("is2G", is2G);
		intent.putExtra("istrial", isTrial);
		intent.putExtra("defaultQuality", defaultQuality);
		intent.putExtra("defaultPrePadding", defaultPrePadding);
		intent.putExtra("defaultPostPadding", defaultPostPadding);
		this.startActivity(intent);
	}

	/**
	 * Linear search by channel id; an unknown id gives an empty callsign.
	 */
	private String getCallsign(String serviceId) {
		for(TVService channel : channels) {
			if(channel.uniqueId.equals(serviceId)) {
				return channel.callsign;
			}
		}
		return "";
	}

	/**
	 * Maps a tapped logo's view id back to its channel through logoButtonId; null when no channel
	 * has that id.
	 */
	private TVService findChannelById(int buttonId) {
		for(TVService channel : channels) {
			if(channel.logoButtonId == buttonId) {
				return channel;
			}
		}
		return null;
	}
	
	/**
	 * Synchronized so concurrent callers cannot get the same id.
	 */
	synchronized private int nextButtonId() {
		buttonIdCounter++;
		return buttonIdCounter;
	}
	
	/**
	 * Gives the pixel top of the channel's row from channelPositions, built in loadChannels.
	 */
	private int getChannelTop(String channelId) {
		for(ChannelPosition position : channelPositions)
			if(position.channelId.equals(channelId))
				return position.top;
		return -1;	// signal error to caller
	}
	
	/**
	 * Builds one button per programme whose channel has a row, sized by duration and placed by
	 * start time and channel row, with colour, recording icon and a click handler that opens
	 * details.
	 */
	private void addProgrammeButtons(RelativeLayout ui, ObservableScrollView scrollView, List<TVProgramme> programmes) {
		int i = 0;
		for(TVProgramme programme : programmes) {
			// The programme's serviceId is the id of the channel it belongs to; that id
			// selects the row.
			int top = getChannelTop(programme.serviceId);
			// Programmes for channels without a row, such as non-favorites, get no button.
			if(top == -1) continue;	// unknown channel: skip it
			Button button = new Button(this);
			button.setId(nextButtonId());
			// The button id is stored in the programme so clicks and results can find the programme
			// again via findProgrammeById.
			programme.buttonId = button.getId();
			programmes.set(i, programme);
			i++;
			
			button.setGravity(Gravity.LEFT);
			button.setTextSize(12);
			// Programme times arrive in ticks and are converted to Unix milliseconds before any
			// pixel math.
			long startTime = TimeUtils.ticksToUnixMillis(programme.getStartTime());
			long endTime = TimeUtils.ticksToUnixMillis(programme.getEndTime());
			// Width is duration in minutes times pixels per minute; a 30-minute show at 4 dp per
			// minute is 120 dp, converted to pixels.
			int widthInPixels = dpToPx(pixelsPerMinute * (endTime - startTime) / (1000 * 60));
			button.setShadowLayer(0, 0, 0, Color.WHITE);
			String episodeTitle = "";
			if(programme.getEpisodeTitle() != null) episodeTitle = " " + programme.getEpisodeTitle();
			// Shows start time, bold title, italic episode title and end time on two lines; the
			// episode part is left out when it is null.
			button.setText(Html.fromHtml(DateFormatter.formatDateTime(this, 2, startTime) + " <b>" + programme.getTitle() + "</b><i>" + episodeTitle + "</i><br/>-" + DateFormatter.formatDateTime(this, 1, endTime)));
			// programType selects the colour; values outside 0..5 keep the default button
			// background.
			switch(programme.programType) {
				case 0:
					button.setBackgroundResource(R.drawable.cyanpressed); break;
				case 1:
					button.setBackgroundResource(R.drawable.greenpressed); break;
				case 2:
					button.setBackgroundResource(R.drawable.pinkpressed); break;
				case 3:
					button.setBackgroundResource(R.drawable.pink2pressed); break;
				case 4:
					button.setBackgroundResource(R.drawable.purplepressed); break;
				case 5:
					button.setBackgroundResource(R.drawable.yellowpressed); break;
			}
			button.setTextColor(Color.BLACK);
			// Each new button starts with the icon for its current recording state.
			updateRecordingIcon(button, programme);
			RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(widthInPixels, dpToPx(buttonHeight));
			// Minutes between the timeline's left edge and the programme start; a show 90 minutes
			// after startTimeMillis at 4 dp per minute gets a 360 dp margin, and earlier shows get
			// a negative one.
			int startMinutes = (int)((startTime - startTimeMillis) / (1000 * 60));		
			prms.leftMargin = dpToPx(startMinutes * pixelsPerMinute);
			prms.topMargin = top;
			button.setLayoutParams(prms);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TVProgramme programme = findProgrammeById(v.getId());
					// The lookup fails when this button's id is not yet in the activity's
					// programme list, so the user is asked to retry.
					if(programme == null) {
						Toast.makeText(BrowseEPGUI.this.getBaseContext(), R.string.tooFast, Toast.LENGTH_LONG).show();
					} else if(programme.getFileName() == null) {
						Intent intent = new Intent(BrowseEPGUI.this, ProgramDetails.class);
						intent.putExtra("id", programme.getId());
						intent.putExtra("originalAirDate", programme.getOriginalAirDate());
						intent.putExtra("title", programme.getTitle());
						intent.putExtra("Episodetitle", programme.getEpisodeTitle());
						intent.putExtra("description", programme.getDescription());
						intent.putExtra("isseries", programme.isSeries());
						intent.putExtra("serverURL", serverUrl);
						intent.putExtra("token", token);
						intent.putExtra("istrial", isTrial);
						intent.putExtra("callsign", getCallsign(programme.serviceId));
						intent.putExtra("starttime", programme.getStartTime());
						intent.putExtra("stoptime",	programme.getEndTime());
						// The button id is passed along so the result in onActivityResult can find
						// this button again.
						intent.putExtra("buttonid",	v.getId());
						intent.putExtra("defaultQuality", defaultQuality);
						intent.putExtra("defaultPrePadding", defaultPrePadding);
						intent.putExtra("defaultPostPadding", defaultPostPadding);
						// Request code 0 sends the result to the second branch of
						// onActivityResult.
						startActivityForResult(intent, 0);
					}
				}
			});
			if(debug) Log.i("addProgramButtonsToGui", "Adding button " + button.getId());
			ui.addView(button);
		}
	}
	private int daysFromNow(Calendar cal) {
		// Measured from the current instant, not midnight, and the division truncates toward zero:
		// 36 hours ahead is day 1, and 20 hours back is day 0.
		Calendar startDay = new GregorianCalendar();
		long diff = cal.getTimeInMillis() - startDay.getTimeInMillis();
		return (int)(diff / (24 * 3600 * 1000));
	}	
	/**
	 * Returns the first programme in the activity's list with this button id, or null.
	 */
	private TVProgramme findProgrammeById(int buttonId) {
		for(TVProgramme programme : programmes) {
				if(programme.buttonId == buttonId) {
					return programme;
				}
			}
		return null;
	}	
	/**
	 * Returns the button id of the first programme with this programme id, or -1.
	 */
	private int getButtonIdForProgramme(final String programmeId)	{
		for(final TVProgramme programme : programmes) {
			if(programme.getId().equals(programmeId)) {
				return programme.buttonId;
			}
		}
		return -1;
	}
	private void loadRecordings() {
		final String url = serverUrl + "/xml/recordings";
		token = prefs.getString("token", token);
		// Fetches the recording list in compressed form with the token as query text, up to the
		// given size, and parses it into the recordings list.
		String xml = httpClient.fetchZippedText(this, url, "?token=" + token, 200000);
		RecordingsParser rp = new RecordingsParser(this, false, xml);
		recordings = rp.parseRecordings();
	}
	
	private void updateRecordingIcon(Button button, TVProgramme programme) {
		Recording recording = null;
		// With no recording list or no programme id a notice is shown, and the button falls
		// through to the no-icon case.
		if(recordings == null || programme == null || programme.getId() == null) {
			Toast.makeText(this, R.string.norec, Toast.LENGTH_LONG).show();
		} else {
			recording = ProgrammeLookup.findByProgrammeId(recordings, programme.getId());
		}
		if(recording == null) {
			// this programme is not planned for recording: remove icon from button:
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);				
		} else if(recording.requestType.equals("Series")) {
			// Series
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seriesrecorded, 0, 0, 0);
		} else {
			// Any other request type gets the single-recording icon.
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recorded2, 0, 0, 0);
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This branch finds the button through the programme id returned in the result.
		if(requestCode == 1 && resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			if(bundle != null ) {
				String programmeId = bundle.getString("tvprogramme_id");
				int buttonId = getButtonIdForProgramme(programmeId);
				Button button = (Button)this.findViewById(buttonId);
				// Recordings are fetched again before the icon update so the new schedule is
				// reflected.
				loadRecordings();
				updateRecordingIcon(button, findProgrammeById(buttonId));
				// Removing and re-adding the button forces a relayout and redraw with the new
				// icon.
				programmeLayout.removeView(button);
				programmeLayout.addView(button);
				scrollView.invalidate();
			}
		} else if(requestCode == 0 && resultCode != RESULT_CANCELED) {
			// Any result other than cancel carries the button id that was sent with the details
			// request.
			int buttonId = data.getExtras().getInt("button_id");
			Button button = (Button)this.findViewById(buttonId);
			loadRecordings();
			TVProgramme programme = findProgrammeById(buttonId);
			// The button or programme can be missing, for example after a reload dropped it; the
			// user is then told the schedule could not be shown.
			if(button == null || programme == null) {
				Toast.makeText(this.getBaseContext(), R.string.Couldnotschedule, Toast.LENGTH_LONG).show();
			} else {
				updateRecordingIcon(button, programme);
				programmeLayout.removeView(button);
				programmeLayout.addView(button);
				scrollView.invalidate();
			}
		}
	}
	
	/* Applies the picked date and reloads the programmes */
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The shared schedule time is changed in place, keeping its hour and minute, before a
			// new load starts.
			schedule.time.set(Calendar.YEAR, year);
			schedule.time.set(Calendar.MONTH, monthOfYear);
			schedule.time.set(Calendar.DATE, dayOfMonth);
			new ProgramLoader().start(programmeLayout, scrollView, schedule);
		}
	};
	
	/* Applies the picked time and reloads the programmes */
	private TimePickerDialog.OnTimeSetListener timeListener =  new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Keeps the chosen date and changes only the hour and minute of the shared time.
			schedule.time.set(Calendar.HOUR_OF_DAY, hourOfDay);
			schedule.time.set(Calendar.MINUTE, minute);

			new ProgramLoader().start(programmeLayout, scrollView, schedule);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The pickers open at the current moment rather than the shown time.
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		Dialog dialog = null;
		// Id 0 is the date picker and id 1 the 12-hour time picker; any other id gives null.
		switch(id) {
		case 0:
			dialog = new DatePickerDialog(this, dateListener, year, month, day);
			break;
		case 1:
			dialog = new TimePickerDialog(this, timeListener, hour, minute, false);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.select_date:
				handled = true;
				// Trial users cannot pick another date or refresh; the time picker stays
				// available.
				if(isTrial) {
					Toast.makeText(this, "Trial version can only display 1 day", Toast.LENGTH_LONG).show();
				} else {
					showDialog(0);
				}
				break;
			case R.id.select_time:
				handled = true;
				showDialog(1);
				break;
			case R.id.refresh:
				handled = true;
				if(isTrial) {
					Toast.makeText(this, "Trial version can only display 1 day", Toast.LENGTH_LONG).show();
				} else {
					new ProgramLoader().start(programmeLayout, scrollView, schedule);
				}
				break;
			case R.id.searchchannel:
				final EditText editText = new EditText(this);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
				alert.setTitle("Search channel");
				alert.setMessage("Please enter part of channel you want to search for");
	
				// Set an EditText view to get user input 
				alert.setView(editText);
				alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					 // Case-insensitive substring match on the callsign; the first match wins, and
					 // when nothing matches the loop leaves i at the last channel.
					 int i = -1;
					 for(TVService channel : channels) {
						 i++;
						 if(channel.callsign.toLowerCase().indexOf(editText.getText().toString().toLowerCase()) != -1) {
							 break;
						 }
					 }
					 String channelId = channels.get(i).uniqueId;
					 // The channel's row top becomes the scroll target, the scroll is posted, and
					 // programmes load from that row.
					 scrollTarget = getChannelTop(channelId);
					 scrollView.post(new ScrollToChannel());
					 schedule.index = i;
					 new ProgramLoader().start(programmeLayout, scrollView, schedule);
				}});
	
			alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}});

			alert.show();

			handled = true;
			break;
		}
		// Items this screen does not handle go to the base class.
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the increment in onResume so the cast manager's count of visible screens
		// stays balanced.
		castManager.decrementUiCounter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast manager is fetched again for this activity before counting it as visible.
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}
}
