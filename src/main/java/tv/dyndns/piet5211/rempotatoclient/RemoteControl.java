/*
 * Shows a fixed remote-control screen where each button sends one named key to the server. It does
 * this by requesting the base URL from the launching intent plus "/xml/sendremotekey/" and the key
 * name, with the stored token added as a query parameter. Every press goes through sendRequest,
 * which reads the token fresh and hands the URL to sendKey. sendKey queues the request on one
 * static background thread and, back on the UI thread, shows toasts for two known error replies.
 * For the package named "tv.dyndns.piet5211.rempotatoclientlivetv", a text field also sends typed
 * characters as Alpha keys, once the stored server version and revision pass a check; other
 * packages hide that field. sendKey is also called by the flexible-layout remote, so both screens
 * share one send queue.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteControl extends Activity {
	/**
	 * Static and single-threaded, so one queue outlives any single activity and serves both remote
	 * screens. Requests run one at a time in submission order, so a slow reply holds back every
	 * key pressed after it.
	 */
	private static final ExecutorService KEY_SENDER = Executors.newSingleThreadExecutor();
	
	private SharedPreferences preferences; //the SharedPreferences instance to be used to save/retrieve the user-set preferences. 
	/**
	 * Holds the token last read by sendRequest. It is reloaded from the preferences on every
	 * press, so a token changed in the settings takes effect from the next key on.
	 */
	private String token;

	/**
	 * Appends "?token=" and the stored token, or an empty string when none is saved, to the key
	 * path. For example, path ".../xml/sendremotekey/Play" with token "abc" becomes
	 * ".../xml/sendremotekey/Play?token=abc".
	 */
	private void sendRequest (String path) {
		token = preferences.getString("token", "");
		sendKey(this, path+"?token="+token);
	}

	/**
	 * Sends a key's URL for both remotes: the keys go to the server one after another on one
	 * thread of their own, in the order pressed; the reply's toasts show on the UI thread.
	 */
	static void sendKey(final Activity activity, final String url) {
		KEY_SENDER.execute(new Runnable() {
			public void run() {
				// The blocking request runs here, off the UI thread. The reply is kept in a final
				// local so the runnable posted below can read it.
				final String resultxml = HttpRetriever.get(url);
				// Toasts must be shown on the UI thread, so the reply check is posted back through
				// the activity that sent the key.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// A null reply shows nothing. The two checks are independent, so a reply
						// containing both strings shows both toasts.
						if ((resultxml != null) && (resultxml.contains("HELPER_NOT_RUNNING"))) {
							Toast.makeText(activity.getBaseContext(), "IR Helper not running", Toast.LENGTH_LONG).show();
						}
						if ((resultxml != null) && (resultxml.contains("Error 403"))) {
							Toast.makeText(activity.getBaseContext(), "Token not valid", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The server's base URL comes from the launching intent and is captured as a final local
		// by every listener below.
		Bundle extras= getIntent().getExtras();
		final String url = extras.getString("url");
		// Get saved preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);     
        // Set theme
        if (preferences.getBoolean("UsePaleTheme", false)) {
        	// The theme has to be set before setContentView inflates the layout, or it would not
        	// apply to these views.
        	setTheme(R.style.LightThemeSelector);
        }
		setContentView(R.layout.remote_control);
		EditText alphaNumericKey =(EditText)findViewById(R.id.editText);
		// Only this package name turns on the typed-character keys; in any other package the else
		// branch below hides the field.
		if (this.getPackageName().equals("tv.dyndns.piet5211.rempotatoclientlivetv")) { // only test for LiveTV version
			// Both values are parsed from stored strings and default to "0.0". A fraction of 0
			// fails the check below, so the dialog appears until matching values have been stored.
			double serverVersion = Double.valueOf(preferences.getString("version2", "0.0"));
			double serverRevision = Double.valueOf(preferences.getString("revision", "0.0"));
			// alpha keys need a version whose fraction is about .333 and a revision of at least 4.9
			if ((serverVersion -(long)serverVersion < 0.3329) ||
				(serverVersion -(long)serverVersion > 0.3331) ||
				((serverVersion -(long)serverVersion >= 0.3329) && (serverVersion -(long)serverVersion <= 0.3331) && (serverRevision < 4.9))) {
				// The dialog appears when the fraction is outside 0.3329 to 0.3331, or inside that
				// range with a revision below 4.9. For example, version "1.333" with revision
				// "5.0" passes (fraction 0.333, and 5.0 ≥ 4.9), while "1.333" with "4.8", or "2.0"
				// with any revision, shows the dialog. In that case the field stays visible, but
				// no listener is attached to it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.NoWork3334)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						// The OK button only closes the dialog. Because setCancelable(false) is
						// set, pressing OK is the only way to close it.
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				builder.show(); 
			} else {  // Live TV version only: sends each typed character as an individual key
				alphaNumericKey.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						Log.d("seachScreen", "afterTextChanged");
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						Log.d("seachScreen", "beforeTextChanged");
					}

					// Only the last character of the whole text is sent, and only when the text
					// grew, so each keystroke sends one key and deleting a character sends none.
					// Pasting several characters sends only the final one.
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						String text= s.toString();
						Log.d("seachScreen", text);
						// The characters listed here, plus tab and newline, are never sent; they
						// would otherwise go into the URL path unescaped. Any other last character
						// is appended to "Alpha" as it stands. For example, typing "b" after "a"
						// sends ".../sendremotekey/Alphab", and inserting "x" in the middle of
						// "ab" sends "b", the last character of the text.
						if(count>before && text.length()>0
								&& text.substring(text.length()-1).equals(" ")==false // avoid spaces
								&& text.substring(text.length()-1).equals("%")==false
								&& text.substring(text.length()-1).equals("\"")==false
								&& text.substring(text.length()-1).equals("|")==false
								&& text.substring(text.length()-1).equals("{")==false
								&&text.substring(text.length()-1).equals("}")==false
								&&text.substring(text.length()-1).equals("`")==false
								&&text.substring(text.length()-1).equals("\t")==false
								&&text.substring(text.length()-1).equals("^")==false
								&&text.substring(text.length()-1).equals("[")==false
								&&text.substring(text.length()-1).equals("]")==false
								&&text.substring(text.length()-1).equals("\\")==false
								&&text.substring(text.length()-1).equals("<")==false
								&&text.substring(text.length()-1).equals(">")==false
								&&text.substring(text.length()-1).charAt(0)!='\n') {
							// Logs the character's numeric char value next to the URL. The token
							// is not yet part of the URL at this point.
							Log.i("RemoteControl", url+ "/xml/sendremotekey/Alpha" + text.substring(text.length()-1) + "   ascii:" + (int)(text.substring(text.length()-1).charAt(0)));
							// sendRequest adds the token and queues the request, so the URL logged
							// above is the one sent, minus the token.
							sendRequest(url+ "/xml/sendremotekey/Alpha" + text.substring(text.length()-1));
						};
					}

				});	
			}
		} else {
			// GONE rather than INVISIBLE, so the hidden field takes no space in the layout.
			alphaNumericKey.setVisibility(View.GONE);
		}
		
		// Each button below follows one pattern: a fixed key name is appended to the base URL, and
		// sendRequest adds the token and queues the request. Every id used here must exist in
		// R.layout.remote_control, because findViewById returns null for a missing id.
		findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Play");
				}
			});
		
		findViewById(R.id.pause).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Pause");
				}
			});	
		
		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Stop");
				}
			});	
		
		findViewById(R.id.ffw).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Ffw");
				}
			});
		
		findViewById(R.id.rew).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Rew");
				}
			});

		findViewById(R.id.skipback).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/SkipBack");
				}
			});

		findViewById(R.id.skipfwd).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/SkipFwd");
				}
			});

		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Record");
				}
			});
		
		findViewById(R.id.navup).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NavUp");
				}
			});

		findViewById(R.id.navdown).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NavDown");
				}
			});

		findViewById(R.id.navleft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NavLeft");
				}
			});

		findViewById(R.id.navright).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NavRight");
				}
			});

		findViewById(R.id.navback).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NavBack");
				}
			});

		findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Info");
				}
			});
		findViewById(R.id.dvdmenu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/DVDMenu");
				}
			});

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Ok");
				}
			});

		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Clear");
				}
			});

		findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Enter");
				}
			});

		findViewById(R.id.volup).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/VolUp");
				}
			});

		findViewById(R.id.voldown).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/VolDown");
				}
			});

		findViewById(R.id.volmute).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/VolMute");
				}
			});

		findViewById(R.id.chanup).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/ChanUp");
				}
			});
		
		findViewById(R.id.chandown).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/ChanDown");
				}
			});		
		
		// The digit buttons map one to one onto the keys Num0 to Num9, each sent as its own
		// request.
		findViewById(R.id.num0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num0");
				}
			});
		
		findViewById(R.id.num1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num1");
				}
			});

		findViewById(R.id.num2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num2");
				}
			});

		findViewById(R.id.num3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num3");
				}
			});

		findViewById(R.id.num4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num4");
				}
			});

		findViewById(R.id.num5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num5");
				}
			});

		findViewById(R.id.num6).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num6");
				}
			});

		findViewById(R.id.num7).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num7");
				}
			});

		findViewById(R.id.num8).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num8");
				}
			});

		findViewById(R.id.num9).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Num9");
				}
			});
		
		// The hash and star buttons send NumHash and NumStar, following the same naming as the
		// digits.
		findViewById(R.id.numhash).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NumHash");
				}
			});
		
		findViewById(R.id.numstar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/NumStar");
				}
			});
		
		// The view id textxx sends the key named "Text"; key names are fixed strings here and do
		// not need to match the view ids.
		findViewById(R.id.textxx).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Text");
				}
			});
		
		findViewById(R.id.textred).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/TextRed");
				}
			});
		
		findViewById(R.id.textgreen).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/TextGreen");
				}
			});
				
		findViewById(R.id.textyellow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/TextYellow");
				}
			});
		
		findViewById(R.id.textblue).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/TextBlue");
				}
			});
		
		// The three Goto buttons send GotoGuide, GotoLiveTV and GotoRecTV through the same queue
		// as every other key.
		findViewById(R.id.gotoguide).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/GotoGuide");
				}
			});
		
		findViewById(R.id.gotolivetv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/GotoLiveTV");
				}
			});
		
		findViewById(R.id.gotorectv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/GotoRecTV");
				}
			});
		
		findViewById(R.id.greenbutton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/GreenButton");
				}
			});
		// Power is sent like any other key, with no confirmation step before the request is
		// queued.
		findViewById(R.id.power).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendRequest(url+ "/xml/sendremotekey/Power");
				}
			});

	}
	
}
