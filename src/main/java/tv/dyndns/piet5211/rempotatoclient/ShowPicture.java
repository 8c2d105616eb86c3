/*
 * Shows pictures from the server in a full-screen swipeable gallery, with optional drag and
 * pinch-zoom, sharing of the selected picture and a timed slideshow. onCreate reads the server
 * URL, token, start position and file names from the intent extras and builds one request URL per
 * name. It then hands the URLs and names to the adapter that backs the gallery. Gallery touch
 * events update a drag/zoom state held in fields, and that state reaches the touched picture only
 * while a long press has switched multitouch on. The selection listener records the index that the
 * share action uses, and the slideshow's pending posts on the single handler are cleared in
 * onDestroy.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import gallery.adapters.PictureAdapter;
import gallery.views.PictureItemView;
import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;
import tv.dyndns.piet5211.rempotatoclient.ui.Gallery2;
import tv.dyndns.piet5211.rempotatoclient.util.ConnectionHelper;

public class ShowPicture extends Activity {

	private PictureAdapter adapter;
	private Gallery2 gallery;
	private String url;
	/**
	 * Replaced in onCreate by the stored "token" preference whenever one exists; the extra is only
	 * the fallback.
	 */
	private String token;
	private String[] fileNames;
	private int position;
	private String fullUrl;
	SharedPreferences prefs;
	/**
	 * Kept current by the gallery's selection listener; the share action converts it to a child
	 * index to find the picture to export.
	 */
	private int selectedIndex = 0;
	private int savedPosition = -1;
	private ConnectionHelper connectionHelper = new ConnectionHelper(this);
	/**
	 * Appended to the server URL in onCreate, before the token query parameter.
	 */
	String pictureUrlPath = "/xml/picture/get/960/1600";
	private boolean debug;
	/**
	 * Toggled by a long press on any item and checked on every touch, so it is one switch shared
	 * by all pictures.
	 */
	private boolean multitouchEnabled = false;
	private PictureItemView currentItemView = null;
	/**
	 * A single handler, so removeCallbacksAndMessages(null) cancels every pending slideshow step
	 * at once.
	 */
	private final Handler slideshowHandler = new Handler();

	/**
	 * imageMatrix is the transform applied to the touched picture; startMatrix is a snapshot taken
	 * when a gesture starts, so each move rebuilds from it instead of compounding.
	 */
	Matrix imageMatrix = new Matrix();
	Matrix startMatrix = new Matrix();
	/**
	 * 0 means no gesture, 1 dragging and 2 zooming; set by the gallery touch listener.
	 */
	int touchMode = 0;

	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger distance when the second finger went down; the default of 1 is what spacing returns
	 * for fewer than two pointers.
	 */
	float initialSpacing = 1f;

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Straight-line distance between pointers 0 and 1, e.g. fingers at (0,0) and (30,40) give
		// 50.
		float x = 0;
		float y = 0;
		if (event.getPointerCount() >= 2)
		{
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}
		else
		{
			// Returning initialSpacing makes any later ratio newDist / initialSpacing equal 1.
			return initialSpacing;
		}

	}
	public static Bitmap getImageViewBitmap(ImageView imageView) {
		// The cast succeeds only when the view holds a BitmapDrawable; no drawable at all yields
		// null.
		BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
		if(bitmapDrawable == null)
			return null;
		return bitmapDrawable.getBitmap();
	}
	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void setMidPoint(PointF point, MotionEvent event) {
		// Averages the first two pointers, e.g. (100,200) and (300,400) give (200,300); the event
		// must carry at least two pointers.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Advances the gallery by one fling every 3000 ms and then schedules itself again, so the
	 * slideshow runs until the activity is destroyed; starting it again replaces the running one.
	 */
	public void scheduleSlideshow(final Gallery2 gallery)
	{
		slideshowHandler.removeCallbacksAndMessages(null);
		slideshowHandler.postDelayed(new Runnable() {
			public void run() {
				// A missing setting gives "5000" and an empty one is replaced by "4000";
				// Integer.valueOf throws on any other non-numeric value.
				String sense = prefs.getString("SlideshowSense", "5000");
				if(sense .equals(""))
				{
					sense = "4000";
				}
				// Negated before use as the horizontal fling velocity, e.g. "5000" becomes -5000.
				int speed = -Integer.valueOf(sense);
				ShowPicture.this.gallery.onFling(null, null, speed, 0);
				gallery.invalidate();
				// Re-posting from inside the runnable keeps the slideshow going, and the removal
				// at the start keeps only one step pending.
				scheduleSlideshow(gallery);
			}
		}, 3000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean usePaleTheme = prefs.getBoolean("UsePaleTheme", false);
		// The theme has to be set before setContentView inflates the layout further down.
		if (usePaleTheme)
		{
			setTheme(R.style.LightThemeSelector);
		}
		debug = prefs.getBoolean("Debug", false);
		url = getIntent().getExtras().getString("url");
		token = getIntent().getExtras().getString("token");
		position = getIntent().getExtras().getInt("position");
		fileNames = getIntent().getExtras().getStringArray("filenames");
		token =  prefs.getString("token", token);

		// Plain concatenation, so url is expected to carry the scheme and port and no trailing
		// slash.
		fullUrl = url + pictureUrlPath + "?token=" + token;

		Toast.makeText(getBaseContext(), R.string.Swipe,Toast.LENGTH_LONG).show();
		Toast.makeText(getBaseContext(), R.string.Multitouch,Toast.LENGTH_LONG).show();
		adapter = new PictureAdapter(this);
		try
		{
			// Fullscreen view
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.picture);
			ArrayList<String> urls = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			// Every entry gets the same fullUrl; entries differ only by the file name at the same
			// index.
			for (int i = 0; i < fileNames.length; i++)
			{
				urls.add(fullUrl);
				names.add(fileNames[i]);
			}
			adapter.setItems(urls, names);
			adapter.setDefaultImage(R.drawable.noimage);
			gallery = ((Gallery2) findViewById(R.id.gallery));

			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					selectedIndex = position;

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View itemView, int itemPosition, long id) {

					// The flag flips for all pictures, but only the long-pressed item's view is
					// told about the new state.
					multitouchEnabled = !multitouchEnabled;
					ViewGroup itemlayout = (ViewGroup)itemView;
					PictureItemView pictureItem = (PictureItemView)itemlayout.getChildAt(0);
					pictureItem.setMultitouch(ShowPicture.this, multitouchEnabled);
					if(multitouchEnabled)
					{
						Toast.makeText(getBaseContext(), R.string.MultitouchEnabled,Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(getBaseContext(), R.string.MultitouchDisabled,Toast.LENGTH_LONG).show();
					}
					return true;
				}

			});
			gallery.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
                    // Obtain the covered view
			        int position = gallery.pointToPosition((int) event.getX(), (int) event.getY());
			        View touchedView = gallery.getChildAt(position - gallery.getFirstVisiblePosition());

			        if (touchedView != null) {
			        	ViewGroup layout = (ViewGroup)touchedView;
			        	PictureItemView itemview = null;
			        	if(multitouchEnabled)
			        	{
			        		// Masking drops the pointer-index bits, so a second finger's down and
			        		// up events match the POINTER cases.
			        		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			        		case MotionEvent.ACTION_DOWN:
			        			startMatrix.set(imageMatrix);
			        			startPoint.set(event.getX(), event.getY());
			        			Log.d("ShowPicture", "mode=DRAG" );
			        			touchMode = 1;
			        			break;
			        		case MotionEvent.ACTION_POINTER_DOWN:
			        			initialSpacing = spacing(event);
			        			Log.d("ShowPicture", "oldDist=" + initialSpacing);
			        			// Fingers 10 px apart or closer do not start a zoom and leave
			        			// touchMode unchanged.
			        			if (initialSpacing > 10f) {
			        				startMatrix.set(imageMatrix);
			        				setMidPoint(midPoint, event);
			        				touchMode =2;
			        				Log.d("ShowPicture", "mode=ZOOM" );
			        			}
			        			break;
			        		case MotionEvent.ACTION_MOVE:

			        			if (touchMode == 1) {
			        				// Rebuilds from the snapshot plus the total offset since the
			        				// first finger went down, e.g. down at (100,100) and now at
			        				// (130,90) translates by (30,-10).
			        				imageMatrix.set(startMatrix);
			        				imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			        			} else if (touchMode == 2) {
			        				float newDist = spacing (event);
			        				Log.d("ShowPicture", "newDist=" + newDist);
			        				if (newDist > 10f) {
			        					imageMatrix.set(startMatrix);
			        					// Ratio to the starting spacing, e.g. 100 growing to 150
			        					// scales by 1.5 around the starting midpoint.
			        					float scale = newDist / initialSpacing;
			        					imageMatrix.postScale(scale, scale,
			        							midPoint.x, midPoint.y);
			        				}
			        			}
			        			break;
			        		case MotionEvent.ACTION_UP:
			        		case MotionEvent.ACTION_POINTER_UP:
			        			// Lifting any finger ends the gesture; imageMatrix is kept, so the
			        			// next gesture continues from the current transform.
			        			touchMode = 0;
			        			Log.d("ShowPicture", "mode=NONE" );
			        			break;
			        		}
			           	    itemview = (PictureItemView)layout.getChildAt(0);

			        	    // Applied on every event, and because imageMatrix is one shared field,
			        	    // whichever picture is touched takes on the same transform.
			        	    itemview.getView().setImageMatrix(imageMatrix);

			        	}

			        }

			        // Returning false lets the gallery still handle the event for swiping,
			        // selection and long presses.
			        return false;
			    }

			});
			gallery.setAdapter(adapter);
			gallery.setSelection(position);

		}
		catch (Exception e)
		{
			// Any exception during setup is only printed, leaving the activity with whatever was
			// set up before it.
			System.out.print(e);
		}

	}

	@Override
	protected void onDestroy() {
		// Stops pending slideshow steps from running after the activity is gone.
		slideshowHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.picture_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret = false;
		if (item.getItemId() == R.id.share)
		{
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			ret = true;
            // Null when the selected item is not among the current children; then nothing is
            // shared, but the item still counts as handled.
            View selectedView = gallery.getChildAt(selectedIndex - gallery.getFirstVisiblePosition());
            if (selectedView != null)
            {

            	ViewGroup layout = (ViewGroup)selectedView;
            	PictureItemView itemview = (PictureItemView)layout.getChildAt(0);

            	Bitmap bitmap = getImageViewBitmap(itemview.getView());
            	if(bitmap == null)
            	{
            		return ret;
            	}
            	File file = null;
            	try {
            		// A fixed name in the app's folder on external storage, so each share
            		// overwrites the previous temporary file.
            		String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getPackageName() + "/files/";

            		File dir = new File(path);
            		dir.mkdirs();
            		file = new File(dir, "tmp.jpg");
            		file.deleteOnExit();
            		// Only shows a warning when storage is not mounted; the write below is still
            		// attempted.
            		boolean mediaMounted = PlaylistFile.isStorageAvailable(true);
            		if (!mediaMounted)
            		{
            			Toast.makeText(this, R.string.SDcardnotmounted, Toast.LENGTH_LONG).show();
            		}
                } catch (Exception e) {
                	e.printStackTrace();
                }

            	OutputStream fOut = null;
            	try {
                	fOut = new FileOutputStream(file);
            	} catch (FileNotFoundException e) {
            	e.printStackTrace();
            	}

            	// JPEG at quality 85, when the stream could be opened.
            	if (fOut != null) {
            	bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            	try {
            		fOut.flush();
            		fOut.close();
            	} catch (IOException e) {
            	e.printStackTrace();
            	}
            	}

            	String url = null;
            	try {
            	// Copies the file into the MediaStore gallery so that other apps get a content URI
            	// they can read. The result is null on failure, and then nothing is shared.
            	url = MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            	} catch (FileNotFoundException e) {
            	e.printStackTrace();
            	}
            	if (url == null)
            	{
            		return ret;
            	}

            	// The content URI goes out as EXTRA_STREAM with an image type, and the chooser
            	// lets the user pick the receiving app.
            	Uri imageUri = Uri.parse(url);
            	sharingIntent.setType("image/*");
            	sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
            	startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.ShareImage)));
            }
		}
		else if (item.getItemId() == R.id.slideshow)
		{
			ret = true;
			// The slideshow starts only when the running package name equals this exact string;
			// any other build shows an info dialog whose button just closes it.
			if (getPackageName().equals("tv.dyndns.exampleuser.rempotatoclientlivetv"))
			{
				scheduleSlideshow(gallery);
			}
			else
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setMessage(getResources().getString(R.string.onlyFullVersion));
				dialogBuilder.setNeutralButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						}
				});

				dialogBuilder.show();
			}
		}
		// Items not handled here fall through to the default handling.
		return ret ? ret : super.onOptionsItemSelected(item);
	}
}
