/*
 * Lets the user choose one of seven button layouts and stores the choice through SetUI. onCreate
 * shows an info dialog, locks landscape on extra-large screens, and gives each preview view, ui0
 * to ui6, a click handler that reveals its full-size image and asks for confirmation. Yes starts
 * SetUI for result with request code 0 and the layout index in the "UI" extra; No hides the image
 * again. onActivityResult then passes an OK or cancelled result on to this activity's own caller
 * and finishes, so the picker closes after one confirmed choice.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

public class SelectUI extends Activity {
	private SharedPreferences preferences;

	/**
	 * Informational only: the OK handler is empty, so pressing it just dismisses the dialog.
	 */
	private void showInfoDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.ThisUI2)).setCancelable(true).setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {

			}
		});
		builder.show();

	}

	/**
	 * Calls Configuration.isLayoutSizeAtLeast through reflection with 4, the XLARGE screen-size
	 * constant, and only on API 11 or later. Any reflection failure is printed and counted as not
	 * large.
	 */
	private boolean isLargeScreen() {
		if (Build.VERSION.SDK_INT >= 11) {
			final Configuration conf = getResources().getConfiguration();
			try {
				final Boolean atLeastXLarge = (Boolean)conf.getClass().getMethod("isLayoutSizeAtLeast", int.class).invoke(conf, 4);
				// A null result would fail on unboxing with a NullPointerException, which the
				// catch below turns into false.
				return (atLeastXLarge == true) ? true : false;
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 is handled, which is the code every SetUI launch uses; by the time
		// this runs, SetUI has already written the preference.
		switch (requestCode) {
		case 0: {
			switch (resultCode) {
			case RESULT_OK: {
				// The launching intent is handed back unchanged, so the caller's extras return
				// with the result.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
			}
			case RESULT_CANCELED: {
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			}
			// Any other result code leaves this activity open.
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The light theme is set before setContentView so that the layout is inflated with it.
		if (preferences.getBoolean("UsePaleTheme", false) == true)
			setTheme(R.style.LightThemeSelector);
		setContentView(R.layout.ui_choices);
		// Shown on every onCreate, so it also appears whenever the activity is recreated.
		showInfoDialog();
		if (isLargeScreen() == true) {
			// Applied only when isLargeScreen returns true; other screens keep the default
			// orientation behaviour.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		findViewById(R.id.ui0).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The full preview stays visible while the dialog is up. The dialog is not
				// cancelable, so the user must answer, and only No hides the preview again.
				findViewById(R.id.ui0_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						// The index becomes the list position that SetUI stores, so it must be a
						// valid index into that preference's entry values.
						setui.putExtra("UI", 0);
						// Request code 0 routes the result to the handled case in
						// onActivityResult.
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Only the preview is hidden; no preference changes.
						findViewById(R.id.ui0_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();

			}
		});

		// Same flow as ui0, with layout index 1.
		findViewById(R.id.ui1).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				findViewById(R.id.ui1_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						setui.putExtra("UI", 1);
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						findViewById(R.id.ui1_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();
			}
		});

		// Same confirm-then-store flow, with index 2.
		findViewById(R.id.ui2).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				findViewById(R.id.ui2_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						setui.putExtra("UI", 2);
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						findViewById(R.id.ui2_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();
			}
		});

		// Same flow, with index 3.
		findViewById(R.id.ui3).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				findViewById(R.id.ui3_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						setui.putExtra("UI", 3);
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						findViewById(R.id.ui3_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();
			}
		});

		// Same flow, with index 4.
		findViewById(R.id.ui4).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				findViewById(R.id.ui4_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						setui.putExtra("UI", 4);
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						findViewById(R.id.ui4_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();
			}
		});

		// Same flow, with index 5.
		findViewById(R.id.ui5).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				findViewById(R.id.ui5_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						setui.putExtra("UI", 5);
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						findViewById(R.id.ui5_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();
			}
		});

		// Same flow, with index 6.
		findViewById(R.id.ui6).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				findViewById(R.id.ui6_full).setVisibility(View.VISIBLE);

				final AlertDialog.Builder builder = new AlertDialog.Builder(SelectUI.this);
				builder.setMessage(getResources().getString(R.string.ThisUI)).setCancelable(false).setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						final Intent setui = new Intent(SelectUI.this, SetUI.class);
						setui.putExtra("UI", 6);
						// All seven handlers use request code 0, so onActivityResult cannot tell
						// which layout was chosen; SetUI has already stored it.
						startActivityForResult(setui, 0);
					}
				}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						findViewById(R.id.ui6_full).setVisibility(View.INVISIBLE);
					}
				});
				builder.show();
			}
		});

	}

}
