package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.TextView;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

/**
 * Loads one programme's description, actors and directors on a worker thread and writes them into
 * two text views on the UI thread.
 */
public class ProgramDescriptionLoader {
	private String description;
	private String actors;
	private String directors;
	private TextView descriptionView;
	private TextView infoView;
	private ProgressDialog progressDialog;
	private Thread loaderThread;
	private Activity activity;

	public ProgramDescriptionLoader(Activity activity, TextView descriptionView, TextView infoView) {
		this.descriptionView = descriptionView;
		this.infoView = infoView;
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	public void loadDescription(final String url) {
		progressDialog = new ProgressDialog(activity);
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("LoadProgramDescriptionTask", "Thread run()");
				// Any failure, including a null event, is only logged; the fields keep their
				// previous values and the result is still published.
				try {
					String event = HttpRetriever.getOrNull(url);
					description = FieldExtractor.extractElement(event, "Description");
					actors = FieldExtractor.extractElement(event, "Actors");
					directors = FieldExtractor.extractElement(event, "Directors");
				} catch (Throwable t) {
					Log.e("Loadfeed", t.getMessage(), t);
				}
				publishDescription();
			}

			private void publishDescription() {
				// An interrupted loader skips the UI update; cancel, which interrupts it, has closed
				// the dialog already.
				if (!loaderThread.isInterrupted()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// An existing description is kept; only an empty view is filled.
							if (descriptionView.getText().equals(""))
								descriptionView.setText(description);
							String info = "";
							if (actors != null && !actors.equals("")) {
								info = "Actors: " + actors;
							}
							if (directors != null && !directors.equals("")) {
								// The separator only follows actors, so directors alone read "Directors: ".
								info = info + (info.equals("") ? "" : ", ") + "Directors: " + directors;
							}
							infoView.setText(info);
						}
					});
				}
			}
		});
		// The dialog is shown before the thread starts, so the dismiss on the UI thread always has
		// a shown dialog to close.
		progressDialog.setMessage(activity.getResources().getString(R.string.Loadingprogramdetails));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		loaderThread.start();
	}

	/**
	 * Stops a load that is still running and closes its dialog; the activity calls this from
	 * onDestroy, so the dialog's window is not leaked nor dismissed after the activity is gone.
	 */
	public void cancel() {
		loaderThread.interrupt();
		progressDialog.dismiss();
	}
}
