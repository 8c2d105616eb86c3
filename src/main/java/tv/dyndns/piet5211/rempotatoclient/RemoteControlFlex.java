/*
 * Shows a rearrangeable remote: a 16-by-5 grid of buttons, each carrying as its view id the key
 * index it sends. onCreate places the 80 slots in row-major order. Each slot takes its key index
 * from the "RemoteControlPrefs" store, defaulting to the slot's own position in the parallel name
 * and icon tables. onStop writes every slot's current key index back under the same slot number. A
 * click sends the named key through RemoteControl.sendKey; a long click on a named key rebuilds
 * the list of assignable keys and opens a chooser whose pick replaces that slot's button in place.
 */
package tv.dyndns.piet5211.rempotatoclient;

import CustomComponents.CustomButton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

public class RemoteControlFlex extends Activity {

	private String url;
	private String token;
	private RelativeLayout layout;
	private SharedPreferences buttonPrefs;
	private int loadedCount = 0;
	private SharedPreferences preferences; // the SharedPreferences instance to
											// be used to save/retrieve the
											// user-set preferences.
	ButtonInfo[] buttons;
	String menuLabels[] = new String[2];
	
	// key names on a grid of five per row; the position in this array matches buttonDrawables
	private final String[] buttonNames = { 
			"GreenButton", "NavUp", "NavBack", "", "",
			"NavLeft", "Ok", "NavRight", "", "", 
			"SkipBack", "NavDown", "SkipFwd", "", "",
			"Stop", "Play", "Pause", "", "", 
			"Info", "Rew", "Ffw", "", "",
			"Record", "DVDMenu", "Clear", "", "", 
			"Enter", "VolUp", "VolDown", "", "",
			"VolMute", "ChanUp", "ChanDown", "", "", 
			"Num0", "Num1", "Num2", "", "", 
			"Num3", "Num4", "Num5", "", "",
			"Num6", "Num7", "Num8", "", "", 
			"Num9", "NumHash", "NumStar", "", "",
			"Text", "TextRed", "TextGreen", "", "",
			"TextYellow", "TextBlue", "GotoGuide", "", "",
			"GotoLiveTV", "GotoRecTV", "Power", "", "",
			"", "", "", "", "" };

	/**
	 * Must keep the same length and order as buttonNames, because one key index selects both the
	 * name that is sent and the icon that is drawn.
	 */
	private final int[] buttonDrawables = {             
			R.drawable.greenbutton, R.drawable.navup, R.drawable.navback, R.drawable.empty, R.drawable.empty,
			R.drawable.navleft, R.drawable.ok, R.drawable.navright, R.drawable.empty, R.drawable.empty, 
			R.drawable.skipback, R.drawable.navdown, R.drawable.skipfwd, R.drawable.empty, R.drawable.empty,
			R.drawable.stop, R.drawable.play, R.drawable.pause, R.drawable.empty, R.drawable.empty, 
			R.drawable.info, R.drawable.rew, R.drawable.ffw, R.drawable.empty, R.drawable.empty,
			R.drawable.record, R.drawable.dvdmenu, R.drawable.clear, R.drawable.empty, R.drawable.empty, 
			R.drawable.enter, R.drawable.volup, R.drawable.voldown, R.drawable.empty, R.drawable.empty,
			R.drawable.volmute, R.drawable.chanup, R.drawable.chandown, R.drawable.empty, R.drawable.empty, 
			R.drawable.num0, R.drawable.num1, R.drawable.num2, R.drawable.empty, R.drawable.empty, 
			R.drawable.num3, R.drawable.num4, R.drawable.num5, R.drawable.empty, R.drawable.empty,
			R.drawable.num6, R.drawable.num7, R.drawable.num8, R.drawable.empty, R.drawable.empty, 
			R.drawable.num9, R.drawable.numhash, R.drawable.numstar, R.drawable.empty, R.drawable.empty,
			R.drawable.text, R.drawable.textred, R.drawable.textgreen, R.drawable.empty, R.drawable.empty,
			R.drawable.textyellow, R.drawable.textblue, R.drawable.gotoguide, R.drawable.empty, R.drawable.empty,
			R.drawable.gotolivetv, R.drawable.gotorectv, R.drawable.power, R.drawable.empty, R.drawable.empty,
			R.drawable.empty, R.drawable.empty, R.drawable.empty, R.drawable.empty, R.drawable.empty};
	
	/**
	 * Fixed 100x100 bounds are needed because the chooser rows attach this icon with
	 * setCompoundDrawables, which draws a drawable at its set bounds rather than at its intrinsic
	 * size.
	 */
	private Drawable loadDrawable(final int id){
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0,0,100,100);
		return drawable;
	}
	
	// collects the first three columns of every row as assignable buttons
	private void initButtons(){
		// 48 entries = 16 rows x the 3 used columns. The list is rebuilt from scratch on every
		// call.
		buttons = new ButtonInfo[6*8];
		int keyIndex = 0;
		int listIndex = 0;
		for(int i=0; i<16; i++){
			for(int j=0; j<5; j++){
				// Columns 3 and 4 are skipped. Row 15, whose names are all empty, still yields
				// three entries, at list positions 45 to 47 with key indices 75 to 77.
				if(j<=2){
					// The stored key index points back into the 80-entry tables, not the 48-entry
					// list.
					buttons[listIndex++] = new ButtonInfo(buttonNames[keyIndex],
							loadDrawable(buttonDrawables[keyIndex]),keyIndex);
				}
				// Advances on every column, skipped ones included, so it stays the row-major
				// index. For example, row 1, column 0 gives key index 5 ("NavLeft") at list
				// position 3.
				keyIndex++;
			}
		}
	}

	private void addButton(int col, int row){
		// Always true for the 16x5 loop in onCreate, since the largest slot is 15*5+4 = 79, below
		// the 80 table entries.
		if(row*5 + col < buttonDrawables.length){
			// loadedCount turns the row-major call order into a slot number from 0 to 79. That
			// number equals the child index the button gets in layout, which is the key onStop
			// saves under. With nothing saved, the default is the slot itself, so a first start
			// shows the keys in table order.
			int keyIndex = buttonPrefs.getInt(""+loadedCount, loadedCount);
			loadedCount++;
			Log.i("addButton",""+keyIndex);
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(100,100);
			// Each slot is 100 px with a 6 px gap, so column 2, row 1 lands at left 212, top 106.
			params.leftMargin = col*106;
			params.topMargin = row*106;
			layout.addView(newButton(keyIndex), params);
		}
	}

	/** The button for the key index, drawn with that key's icon. */
	private CustomButton newButton(int keyIndex){
		CustomButton b = new CustomButton(this,3, buttonDrawables[keyIndex]);
		// The view id doubles as the key index: both listeners look up buttonNames[v.getId()], and
		// onStop saves the id.
		b.setId(keyIndex);
		b.setDownDrawable(R.drawable.orange);
		setButtonListeners(b);
		return b;
	}
	
	private void setButtonListeners(Button b){
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = buttonNames[v.getId()];
				// The unused slots hold "".
				if (name == null || name.length() == 0) {
					Toast.makeText(RemoteControlFlex.this.getBaseContext(),
							RemoteControlFlex.this.getResources().getString(R.string.Buttonactionnotfound), Toast.LENGTH_LONG).show();
				} else {
					// The token is read from the default preferences on each press, so a token
					// changed in the settings applies to the next key.
					token = preferences.getString("token", "");
					final String key = url
									+ "/xml/sendremotekey/"+name
									+ "?token=" + token;
					// The key goes to the server on the remotes' one sender thread, in the order pressed.
					RemoteControl.sendKey(RemoteControlFlex.this, key);
				}
			}
		});
		b.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String name = buttonNames[v.getId()];
				// A slot with an empty name only shows the toast, so a long press cannot reassign
				// it.
				if (name == null || name.length() == 0) {
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.Buttonactionnotfound), Toast.LENGTH_LONG).show();
				}
				else {
					// handlePush reads buttons, which stays null until this method first runs, so
					// initButtons has to come first.
					initButtons();
					handlePush(v);
				}
				// Returning true consumes the long press, so the click listener does not also send
				// the key.
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        menuLabels[0] = getResources().getString(R.string.Reassignbutton);
        menuLabels[1] = getBaseContext().getResources().getString(R.string.Movebutton);
		Bundle extras = getIntent().getExtras();
		url = extras.getString("url");
		token = extras.getString("token");
		// Get saved preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Set theme
		if (preferences.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		setContentView(R.layout.remote_control_flex);

		// The layout must contain only these buttons, because onStop casts each child to Button
		// and saves by child index.
		layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		// A separate store from the default preferences, which hold the token and theme; this one
		// only maps slot numbers to key indices.
		buttonPrefs = getSharedPreferences("RemoteControlPrefs",Context.MODE_PRIVATE);
		// All 80 slots are placed, empty-named ones included, row by row, so slot numbers run left
		// to right and then top to bottom.
		for(int i=0; i<16; i++){
			for(int j=0; j<5; j++){
				addButton(j, i);
			}
		}
	};

	/**
	 * One row of the chooser; index points into the 80-entry tables and becomes the replacement
	 * button's key index.
	 */
	class ButtonInfo{
		private String name;
		private Drawable drawable;
		private int index;
		public ButtonInfo(String name, Drawable drawable, int index){
			this.name = name;
			this.drawable = drawable;
			this.index = index;
		}
		public String getName(){
			return name;
		}
		public Drawable getDrawable(){
			return drawable;
		}
		public int getIndex(){
			return index;
		}
	}

	static class ButtonAdapter extends ArrayAdapter {

		private LayoutInflater inflater;
		
		public ButtonAdapter(Context context,ButtonInfo[] buttons) {
			super(context,R.layout.knop_row,buttons);
			inflater = LayoutInflater.from(context);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	
			// A recycled row keeps its ViewHolder in its tag, so the label lookup happens only
			// once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.knop_row, null);
	
				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.knop_name_text_view);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			ButtonInfo b = (ButtonInfo) getItem(position);
	
			if (b == null) {
				Log.e("Error", "Invalid category for position: " + position);
			}
			
			holder.label.setText(b.getName());
			holder.label.setCompoundDrawables(b.getDrawable(),null,null,null);
			
			return convertView;
	
		}
	
		static class ViewHolder {
			TextView label;
		}
	
	}

	@Override
	protected void onStop(){
		super.onStop();
		SharedPreferences.Editor editor = getSharedPreferences("RemoteControlPrefs",Context.MODE_PRIVATE).edit();
		// For example, if slot 0 was reassigned to Power (key index 72), this writes "0" → 72, and
		// the next onCreate draws Power at the top left.
		for(int i=0; i<layout.getChildCount(); i++){
			Button b = (Button) layout.getChildAt(i);
			editor.putInt(""+i,b.getId());
		}
		// commit writes synchronously, so the layout is stored before this method returns.
		editor.commit();
	}

	public void handlePush(final View v){
		ButtonAdapter adapter = new ButtonAdapter(this, buttons);  

		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(getResources().getString(R.string.Selectbuttontobeassigned)); 
		// -1 leaves no row preselected. The chosen position indexes the 48-entry list that
		// initButtons built just before this call.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {  

			public void onClick(DialogInterface dialog, int index) {  
				ButtonInfo info = buttons[index]; 
				int keyIndex = info.getIndex();
				Log.i("chosen button",""+keyIndex);
				// A button with the new key's icon takes the slot, at the same child index so
				// onStop saves it as that slot.
				int slot = layout.indexOfChild(v);
				layout.removeViewAt(slot);
				// Reusing the old view's layout params keeps the slot's margins, so the new button
				// appears in the same spot.
				layout.addView(newButton(keyIndex), slot, v.getLayoutParams());
				dialog.dismiss();  
			}  
		});  
		builder.show(); 
	}
}
