/*
 * Lets the user pick how long a live TV session should run, asks the media server to record that
 * channel, then hands the resulting file to StreamVideo for playback, cancelling conflicting
 * recordings on request. onCreate applies theme preferences and starts a background login. That
 * login reads the intent extras and stores a token. onCreate then wires the duration and wait
 * sliders, the OK button and the advanced options to SharedPreferences. The OK button leads to
 * LiveTVScheduler, whose worker thread calls fetchSchedule and posts the reply to
 * handleScheduleResult on the UI thread; a reply naming a .wtv file starts the stream, anything
 * else is read as a list of conflicting recordings and shown by showConflictDialog. Chosen
 * conflicts are cancelled by CancelSelectedRecordings, which then schedules again, while worker
 * threads are kept in fields so onDestroy can interrupt them before they post back to the UI
 * thread.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.AlbumAdapter;
import com.coupon.licence.CouponLicence;

import bubble.BubbleAction;
import bubble.InfoBubble;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

/**
 * Single-screen activity whose state is filled partly by the login thread (serviceId, callSign,
 * serverUrl, authToken) and partly by onCreate (prefs, editors, sliders); every server call reads
 * those shared fields, and the coupon callbacks onCouponValid and onCouponInvalid are overridden
 * from the implemented interface.
 */
public class LiveTV extends ActionBarActivity implements CouponLicence.CouponListener {
    private boolean isTrial;
    private String authToken;
    private String emptyString = "";
    /**
     * First string element of the last scheduling reply; a value containing .wtv is the file name
     * handed to StreamVideo.
     */
    private String recordingFile;
    private List<TVProgramme> programmes = new ArrayList<TVProgramme>();
    private boolean debugMode;
    private Context appContext;
    private ProgressDialog progressDialog;
    private int zeroValue = 0;
    private String serverUrl;
    private String callSign;
    private String serviceId;
    /**
     * Defaults to true and is replaced by the isNewLiveTV preference in onCreate; it decides the
     * wait slider's meaning, whether a wait time is stored, the newLiveTV and liveTV extras and
     * which advanced controls are hidden.
     */
    private boolean newLiveTVMode = true;
    /**
     * Editor used only by launchStream; prefsEditor below is the shared one used by fetchSchedule
     * and the dialog handlers.
     */
    private SharedPreferences.Editor streamPrefsEditor;
    private PlaceholderHolder placeholder = null;
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d MMMMM");
    ProgressDialog waitDialog;
    private Button couponButton;
    private Button purchaseButton;
    private Button restoreButton;
    private ImageView promoImage;
    private TextView promoText;
    /**
     * Worker threads are kept in fields so onDestroy can interrupt them; each run method checks
     * its own field's isInterrupted before posting work to the UI thread.
     */
    private Thread scheduleThread;
    private Thread cancelSelectedThread;
    private Thread cancelAllThread;
    private Thread unusedThread;
    /**
     * Shared by CancelSelectedRecordings and CancelAllLiveTV, so it always holds the dialog of
     * whichever flow started last; onPause dismisses it.
     */
    private ProgressDialog cancelDialog;
    private Thread loginThread;
    /** Set by SkipLiveTVDuration: OK is pressed in code once the login thread is done. */
    private boolean okAfterLogin;
    /**
     * Labels for the conflict chooser, index-aligned with the recordings list given to
     * showConflictDialog so checked positions map straight back to recording ids.
     */
    String[] conflictItems;
    /**
     * Progress 0 to 100 maps linearly to 0 to 720 minutes, that is up to 12 hours.
     */
    SeekBar durationSeekBar;
    /**
     * In new mode this slider means a segment duration of 1 to 240; in the old mode it means a
     * wait of up to 120 seconds.
     */
    SeekBar waitTimeSeekBar;
    private SharedPreferences prefs;
    /**
     * Created in onCreate after startLogin returns; all dialog choices and slider values are
     * committed through this one editor.
     */
    SharedPreferences.Editor prefsEditor;
    private ArrayList<String> recordingIds;
    private boolean unusedFlag = false;
    private AlertDialog.Builder dialogBuilder;
    private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
    private int buttonStyle;
    SparseBooleanArray checkedItems;
    /**
     * Hint bubble for the wait slider, created near the end of onCreate and shown from the
     * slider's touch listener.
     */
    private InfoBubble waitBubble;

    /**
     * Runs on the schedule worker thread: saves the slider values to preferences, refreshes the
     * token, then sends two GET requests with a 40 second timeout, a getshowschedule query for the
     * coming duration and a LiveTV request carrying the device name and the length in minutes.
     * Only the second reply is returned, and it is null when the server does not answer.
     */
    private String fetchSchedule(boolean useCache) {

        // Floor for the stored old-mode wait value: slider progress 6 gives 720/100 = 7, halved to
        // 3, which is raised to 4.
        int minimumWait = 4;
        int waitTime;

        String baseUrl = serverUrl;

        // Stores minutes derived from the progress: 50 gives 50*12*60/100 = 360. Integer division
        // truncates, so progress 8 stores 57 rather than 57.6.
        prefsEditor.putString("LiveTVDuration", "" + durationSeekBar.getProgress() * 12 * 60 / 100);
        if (debugMode) {
            Log.i("LiveTV", "2prefs.getString(LiveTVDuration, 60)" + prefs.getString("LiveTVDuration", "60"));
        }

        // Only the old mode stores a wait time; in new mode the wait slider means segment duration
        // and is not persisted here.
        if (!newLiveTVMode) {

            // Example: progress 50 gives 50*120/100 = 60, halved to 30 and stored as "30";
            // onCreate doubles the stored value again when it shows it. Math.round receives a
            // value that is already whole, so it changes nothing.
            waitTime = Math.round(waitTimeSeekBar.getProgress() * 120 / 100) / 2; //max 120 seconds
            if (waitTime < minimumWait) {
                waitTime = minimumWait; //4 minimum
            }
            prefsEditor.putString("LiveWaitTime", "" + waitTime);
        }

        if (debugMode) {
            Log.i("LiveTV", "LiveWaitTime1:" + waitTimeSeekBar.getProgress());
            Log.i("LiveTV", "LiveWaitTime:" + Math.round(waitTimeSeekBar.getProgress() * 120 / 100) / 2); //max 120 seconds
            Log.i("LiveTV", "LiveWaitTime:" + Math.round(waitTimeSeekBar.getProgress() * 10 / 100));
        }
        // One commit covers both values; the LiveTVDuration reads below only see the new value
        // because it has been committed by this point.
        prefsEditor.commit();

        // The stored "token" preference takes precedence over the token from login; the field is
        // used only when that key is absent.
        authToken = prefs.getString("token", authToken);

        // Start time is now, converted by TimeUtils.unixMillisToTicks so it uses the same tick
        // unit as the duration below.
        long startTimeTicks = TimeUtils.unixMillisToTicks(System.currentTimeMillis());
        // Example: stored "60" gives 60*60*1000 = 3,600,000 ms, times 10000 = 36,000,000,000
        // ticks; the 720 minute maximum gives 432,000,000,000, well inside long range. A stored
        // value that is not numeric makes parseLong throw on the worker thread.
        long durationTicks = 10000L * (Long.parseLong(prefs.getString("LiveTVDuration", "60")) * 60L * 1000L);//in 100 nanoseconds

        // All parameters are appended to the path and only the token goes into the query string,
        // so the lastIndexOf("?token=") used in the debug logs always finds it.
        String url = baseUrl + "/xml/getshowschedule/" +
                "serviceid=" + serviceId +
                "starttime=" + startTimeTicks +
                "duration=" + durationTicks +
                "?token=" + authToken;

        // This first reply is used only by the debug log below; resultStr is overwritten before
        // the method returns.
        String resultStr = HttpRetriever.getWithTimeout(40, url);

        if (debugMode) {
            // the token is left out of the log
            Log.i("LiveTV", url.substring(0, url.lastIndexOf("?token=")));
            if (resultStr == null) {
                Log.i("LiveTV", "no result");
            } else {
                Log.i("LiveTV", resultStr);
            }
        }

        // Second request starts the live session; length is the stored minute value rounded, so
        // "360" gives 360, and the device name falls back to UnknownAndroid when UniqueAndroidName
        // is missing.
        url = baseUrl + "/xml/LiveTV/" +
                serviceId +
                "uniqueandroid=" + prefs.getString("UniqueAndroidName", "UnknownAndroid") +
                "length=" + Math.round(Double.parseDouble(prefs.getString("LiveTVDuration", "60"))) +
                "?token=" + authToken;

        if (debugMode) {
            Log.i("LiveTV", url.substring(0, url.lastIndexOf("?token=")));
        }

        // This reply is what handleScheduleResult parses; null means no answer came within 40
        // seconds.
        resultStr = HttpRetriever.getWithTimeout(40, url);

        return resultStr;

    }


    /**
     * Drives one scheduling attempt: a cancelable progress dialog, fetchSchedule off the UI thread
     * and handling of the reply back on it. Each instance owns its dialog and cancelled flag,
     * which is why every caller creates a new one per attempt.
     */
    private class LiveTVScheduler {

        private ProgressDialog progressDialog;
        private boolean cancelled = false;

        /**
         * Builds the worker first, then logs in again on the calling thread to refresh authToken,
         * shows the dialog and only then starts the thread, so the dialog is already up when the
         * reply tries to dismiss it.
         */
        public void startScheduling(final boolean useCache) {

            scheduleThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("LiveTV", "Thread run()");
                    final String resultStr = fetchSchedule(useCache);

                    // Skips the UI update when onDestroy has interrupted the thread held in
                    // scheduleThread.
                    if(!scheduleThread.isInterrupted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleScheduleResult(resultStr, useCache);
                            }
                        });
                    }
                }
            });

            ProfileDatabase profiles = ProfileDatabase.getInstance(LiveTV.this);
            // The profile database is opened for this one login and closed right after; the token
            // it returns is what the cancel listener below and fetchSchedule's fallback use.
            DateFormatter.LoginResult res = DateFormatter.login(debugMode, profiles, serverUrl, false, "error logging in", "success logging in2");
            profiles.close();
            authToken = res.token;

            progressDialog = new ProgressDialog(LiveTV.this);
            progressDialog.setMessage(getResources().getString(R.string.SchedulingLiveTV));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back press cancels the dialog: the flag makes handleScheduleResult drop the reply
            // instead of starting playback or the conflict flow, and LiveTvCanceller asks the
            // server to drop the session already requested. The worker thread keeps running to
            // completion.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                // when dialog is canceled
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    LiveTvCanceller canceller = new LiveTvCanceller(LiveTV.this, serverUrl, debugMode, authToken);
                    canceller.cancelLive();
                }
            });
            // Showing can throw when the activity window is already gone; the exception is printed
            // and the worker still starts without a visible dialog.
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            scheduleThread.start();
        }

        /**
         * Runs on the UI thread. A null reply shows a server-unavailable alert whose only button
         * finishes the activity. Otherwise the first string element becomes recordingFile: a name
         * containing .wtv in any case starts playback, and anything else is treated as a conflict
         * reply, unless the user cancelled in the meantime.
         */
        protected void handleScheduleResult(final String resultStr, boolean useCache) {

            // Dismissed even for a cancelled attempt so the dialog never outlives the reply.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (resultStr == null) {
                showServerNotAvailable();
            } else {
                if (debugMode) {
                    Log.i("LiveTV", "result: " + resultStr);
                }

                // For a conflict reply this same first element is what the parsing below reads as
                // the queue.
                recordingFile = FieldExtractor.extractElement(resultStr, "string");

                if (debugMode) {
                    Log.i("LiveTV", recordingFile);
                }

                // Set by the progress dialog's cancel listener; a reply that arrives after
                // cancelling is dropped without any message.
                if (!cancelled) {
                    // launchStream receives duration 0 and passes useCache on as its
                    // startImmediately flag.
                    if (recordingFile.toLowerCase().contains(".wtv")) {
                        launchStream(recordingFile, 0, useCache);
                    } else {
                        // askedBefore makes the cancel question appear at most once: it is
                        // committed before the question is shown, so leaving mid-dialog does not
                        // bring the question back.
                        if (!prefs.getBoolean("askedBefore", false)) { //do only for first time
                            prefsEditor.putBoolean("askedBefore", true);
                            prefsEditor.commit();

                            // CancelShowsPossible defaults to true, so on the first conflict the
                            // question is shown; later conflicts follow whatever answer was
                            // stored.
                            if (prefs.getBoolean("CancelShowsPossible", true)) {

                                dialogBuilder =
                                        new AlertDialog.Builder(LiveTV.this);
                                dialogBuilder.setMessage(getResources().getString(R.string.wanttobeabletocancel))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        // Answering OK stores the choice and goes straight
                                                        // on to the conflict chooser for this same reply.
                                                        prefsEditor.putBoolean("CancelShowsPossible", true);
                                                        prefsEditor.commit();

                                                        // Reply layout: the first string element is the
                                                        // queue, followed by five elements per conflicting
                                                        // recording: id, title, channel, start ticks, end
                                                        // ticks. For example 11 elements give the queue plus
                                                        // two recordings; the loop expects the remaining
                                                        // count to be a multiple of five.
                                                        List<String> elems = FieldExtractor.extractElements(resultStr, "string");
                                                        String queue = elems.get(0);
                                                        elems.remove(0); //remove queue
                                                        List<Recording> recordings = new ArrayList<Recording>();
                                                        for (int i = 0; i < elems.size(); i = i + 5) {

                                                            Recording rec = new Recording();

                                                            rec.id = elems.get(i);
                                                            rec.title = elems.get(i + 1);
                                                            rec.channel = elems.get(i + 2);
                                                            rec.startTime = Long.parseLong(elems.get(i + 3));
                                                            rec.stopTime = Long.parseLong(elems.get(i + 4));

                                                            recordings.add(rec);

                                                        }

                                                        showConflictDialog(queue, recordings);
                                                    }
                                                }
                                        )
                                        .setNegativeButton(getResources().getString(R.string.No),
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Answering No only stores the choice; this conflict
                                                        // is left as it is and nothing more is shown.
                                                        prefsEditor.putBoolean("CancelShowsPossible", false);
                                                        prefsEditor.commit();
                                                    }
                                                }
                                        );


                                dialogBuilder.show();


                            } else {
                                // Reached when CancelShowsPossible is already false: two long
                                // toasts explain the conflict instead of offering cancellation.
                                Toast.makeText(getBaseContext(), R.string.SorryConflict, Toast.LENGTH_LONG).show();
                                Toast.makeText(getBaseContext(), R.string.SamerecFolder, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Later conflicts skip the question and reuse the stored answer; the
                            // parsing below matches the first-time branch above.
                            if (prefs.getBoolean("CancelShowsPossible", true)) {
                                List<String> elems = FieldExtractor.extractElements(resultStr, "string");
                                String queue = elems.get(0);
                                elems.remove(0); //remove queue
                                List<Recording> recordings = new ArrayList<Recording>();
                                for (int i = 0; i < elems.size(); i = i + 5) {

                                    Recording rec = new Recording();

                                    rec.id = elems.get(i);
                                    rec.title = elems.get(i + 1);
                                    rec.channel = elems.get(i + 2);
                                    rec.startTime = Long.parseLong(elems.get(i + 3));
                                    rec.stopTime = Long.parseLong(elems.get(i + 4));

                                    recordings.add(rec);

                                }

                                showConflictDialog(queue, recordings);
                            } else {
                                Toast.makeText(getBaseContext(), R.string.SorryConflict, Toast.LENGTH_LONG).show();
                                Toast.makeText(getBaseContext(), R.string.SamerecFolder, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Resets the per-playback preferences StreamVideo reads (audio track -1, abort flag, last
     * duration, commingFromRecTV) and starts it for result with request code 0, which
     * onActivityResult checks. The file name goes in twice, as idshow and filename, and the
     * newLiveTV and liveTV extras are always opposite.
     */
    private void launchStream(String recordingFile, long duration, boolean startImmediately) {

        // commit is synchronous, so these values are written before StreamVideo is started.
        streamPrefsEditor = prefs.edit();
        streamPrefsEditor.putInt("defaultaudiotrack", -1);
        streamPrefsEditor.putBoolean("VideoPlayAborted", false);
        streamPrefsEditor.putLong("durationOfLastVideo", 0);
        streamPrefsEditor.putBoolean("commingFromRecTV", true);
        streamPrefsEditor.commit();

        Intent intent = new Intent(this, StreamVideo.class);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("local", false);
        intent.putExtra("callsign", callSign);
        intent.putExtra("newLiveTV", newLiveTVMode);
        intent.putExtra("liveTV", !newLiveTVMode);
        intent.putExtra("liveTVBuffer", false);
        intent.putExtra("idshow", recordingFile);

        intent.putExtra("url", serverUrl);
        intent.putExtra("token", authToken);
        intent.putExtra("istrial", isTrial);
        intent.putExtra("debug", debugMode);
        intent.putExtra("filename", recordingFile);
        intent.putExtra("waitSecondsForServerToStartStream", (float)0);
        intent.putExtra("startImmediately", startImmediately);
        intent.putExtra("duration", duration);

        startActivityForResult(intent, 0);

    }

    /**
     * Turns the parsed conflicts into labels and shows a multi-choice chooser whose checked ids go
     * to CancelSelectedRecordings. Unless NoConflictInfo is set, an explanation dialog comes
     * first; its OK opens the same chooser, while its do-not-show-again button only stores the
     * flag for next time.
     */
    private void showConflictDialog(String queue, final List<Recording> recordings) {
        // Reset for each conflict; replaced by the list view's checked positions when OK is
        // pressed.
        checkedItems = new SparseBooleanArray();

        conflictItems = new String[recordings.size()];
        for (int i = 0; i < recordings.size(); i++) {
            // Example label: "News on CH1 from <start> to <end>", where both ticks are converted
            // back to Unix milliseconds and formatted with style 1.
            conflictItems[i] = recordings.get(i).title + " on " + recordings.get(i).channel + " from " + DateFormatter.formatDateTime(this, 1, TimeUtils.ticksToUnixMillis(recordings.get(i).startTime)) + " to " +
                    DateFormatter.formatDateTime(this, 1, TimeUtils.ticksToUnixMillis(recordings.get(i).stopTime));

        }

        // Users who hid the explanation go straight to the chooser, with a light AppCompat theme
        // applied through ContextThemeWrapper.
        if (prefs.getBoolean("NoConflictInfo", false)) {
            AlertDialog.Builder chooseBuilder =
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
            chooseBuilder.setIcon(R.drawable.icon)
                    .setTitle(R.string.chooseCancel)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog alert =
                                    (AlertDialog) dialog;

                            // get the list to show the selected items
                            ListView alertList = alert.getListView();

                            // Positions come from the dialog's own ListView; since the labels were
                            // built in list order, position i is recordings.get(i). OK with
                            // nothing checked still starts CancelSelectedRecordings with an empty
                            // list, which then only reschedules.
                            checkedItems = alertList.getCheckedItemPositions();
                            List<String> ids = new ArrayList<String>();
                            for (int i = 0; i < recordings.size(); i++) {
                                if (checkedItems.get(i)) {
                                    ids.add(recordings.get(i).id);
                                }
                            }
                            CancelSelectedRecordings canceller = new CancelSelectedRecordings();
                            canceller.startCancelling(ids);
                        }
                    })
                    .setNegativeButton(R.string.Cancel2, new DialogInterface.OnClickListener() {
                        // Cancel leaves the conflict unresolved and no rescheduling happens.
                        public void onClick(DialogInterface dialog, int which) {
                            //cancel
                        }
                    })
                    .setMultiChoiceItems(conflictItems, null, new DialogInterface.OnMultiChoiceClickListener() {

                        // Checks are read only when OK is pressed, so single clicks need no
                        // handling.
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        }
                    });
            chooseBuilder.show();
        } else {

            dialogBuilder =
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
            dialogBuilder.setMessage(getResources().getString(R.string.SorryConflict) + getResources().getString(R.string.SamerecFolder))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.Ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The chooser on this path is built on the activity's own
                                    // theme, unlike the direct path above.
                                    AlertDialog.Builder chooseBuilder =
                                            new AlertDialog.Builder(LiveTV.this);
                                    chooseBuilder.setIcon(R.drawable.icon)
                                            .setTitle(R.string.chooseCancel)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AlertDialog alert =
                                                            (AlertDialog) dialog;

                                                    // get the list to show the selected items
                                                    ListView alertList = alert.getListView();

                                                    checkedItems = alertList.getCheckedItemPositions();
                                                    List<String> ids = new ArrayList<String>();
                                                    for (int i = 0; i < recordings.size(); i++) {
                                                        if (checkedItems.get(i)) {
                                                            ids.add(recordings.get(i).id);
                                                        }
                                                    }
                                                    CancelSelectedRecordings canceller = new CancelSelectedRecordings();
                                                    canceller.startCancelling(ids);
                                                }
                                            })
                                            .setNegativeButton(R.string.Cancel2, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //cancel
                                                }
                                            })
                                            .setMultiChoiceItems(conflictItems, null, new DialogInterface.OnMultiChoiceClickListener() {

                                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                                }
                                            });
                                    chooseBuilder.show();
                                }
                            }
                    )
                    .setNegativeButton(R.string.DoNotShowAgain,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    // Only stores the flag; no chooser is opened for this
                                    // conflict.
                                    prefsEditor.putBoolean("NoConflictInfo", true);
                                    prefsEditor.commit();
                                }
                            }
                    );


            dialogBuilder.show();

        }
    }

    /**
     * Cancels the chosen recordings on a worker thread under a non-cancelable progress dialog,
     * then starts a fresh LiveTVScheduler so the live request is retried after the cancellations.
     */
    private class CancelSelectedRecordings {

        public void startCancelling(final List<String> ids){

            cancelSelectedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("LiveTV", "Thread run()");
                    final String resultStr = cancelTask();
                    // Checked against the field, which onDestroy interrupts.
                    if(!cancelSelectedThread.isInterrupted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCancelDone(resultStr);
                            }
                        });
                    }
                }

                private String cancelTask() {
                    return cancelRecordings(ids);
                }
            });

            cancelDialog = new ProgressDialog(LiveTV.this);
            cancelDialog.setMessage(getResources().getString(R.string.Cancel));
            cancelDialog.setIndeterminate(true);
            cancelDialog.setCancelable(false);
            cancelDialog.setCanceledOnTouchOutside(false);
            try {
                cancelDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            cancelSelectedThread.start();
        }

        /**
         * The reply text is not examined; every completion, successful or not, leads to a new
         * scheduling attempt with useCache false.
         */
        protected void onCancelDone(String resultStr){
            cancelDialog.dismiss();

            LiveTVScheduler scheduler = new LiveTVScheduler();
            scheduler.startScheduling(false);
        }

        /**
         * Fetches the recordings list through RecordingsParser, then sends one
         * /xml/cancelrecording/<id> request per id, re-reading the stored token before each one,
         * and joins the raw replies into one string.
         */
        protected String cancelRecordings(List<String> ids){
            String url = serverUrl + "/xml/recordings" + "?token=" + authToken;
            RecordingsParser parser = new RecordingsParser(LiveTV.this, true, url);
            List<Recording> recordings = parser.parseRecordings();
            String resultStr = "";

            // Requests go one after another in list order; an empty list sends nothing and returns
            // the empty string.
            for(String id : ids) {
                authToken = prefs.getString("token", authToken);

                if (debugMode) {
                    Log.i("LiveTV", "cancelrecording 2:" + id);
                }
                String cancelUrl = serverUrl + "/xml/cancelrecording/"
                        + id + "?token=" + authToken;
                resultStr += HttpRetriever.getOrNull(cancelUrl);

            }

            return resultStr;
        }

    }

    /**
     * Formats a count of seconds: under 60 as plain seconds, under an hour as zero-padded minutes
     * and seconds, otherwise as zero-padded hours, minutes and seconds. Examples: 45 gives "45s",
     * 125 gives "02m 05s", 3725 gives "01h 02m 05s", and the slider maximum 43200 gives "12h 00m
     * 00s".
     */
    private static String formatDuration(int totalSeconds) {
        if (totalSeconds < 60) { //duration in seconds
            return totalSeconds + "s";
        } else {
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds - minutes * 60;
            if (minutes < 60) {
                return ((minutes < 10) ? "0" : "") + minutes + "m " + ((seconds < 10) ? "0" : "") + seconds + "s";
            } else {
                int hours = minutes / 60;
                minutes = minutes - hours * 60;
                return ((hours < 10) ? "0" : "") + hours + "h " + ((minutes < 10) ? "0" : "") + minutes + "m " + ((seconds < 10) ? "0" : "") + seconds + "s";
            }
        }
    }

    private class PlaceholderHolder {

    }

    /**
     * Switches the screen to its full layout by showing llayout and hiding the purchase text,
     * buttons and promo views, then commits a flag that onCreate checks so later launches unlock
     * directly. It needs the button and promo fields and prefsEditor, so it may only run after
     * onCreate has assigned them.
     */
    private void unlockFullVersion() {

        ((LinearLayout) findViewById(R.id.llayout)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.LiveTVpurchase)).setVisibility(View.GONE);
        purchaseButton.setVisibility(View.GONE);
        couponButton.setVisibility(View.GONE);
        restoreButton.setVisibility(View.GONE);
        promoImage.setVisibility(View.GONE);
        promoText.setVisibility(View.GONE);

        prefsEditor.putBoolean("&spr3m$", true);
        prefsEditor.commit();

    }

    /**
     * Shows a non-cancelable wait dialog and logs in on loginThread, which copies the intent
     * extras into the shared fields, stores the token and dismisses the dialog on the UI thread.
     * The dialog is shown before the thread starts, so the dismiss always finds it in place.
     */
    private void startLogin() {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only a first value; login() replaces it with the intent's debug extra.
        debugMode = prefs.getBoolean("debug", false);

        loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("LiveTV", "Thread run()");
                int res = login();
                finishLogin(res);
            }

            private int login() {
                // Requires the launching intent to carry extras; serviceId, callsign, url and
                // debug are written here on the worker thread and read later by UI-thread code.
                Bundle extras = getIntent().getExtras();
                serviceId = extras.getString("serviceId");
                callSign = extras.getString("callsign");

                serverUrl = extras.getString("url");
                debugMode = extras.getBoolean("debug");

                ProfileDatabase profiles = ProfileDatabase.getInstance(LiveTV.this);
                DateFormatter.LoginResult loginResult = DateFormatter.login(debugMode, profiles, serverUrl, false,
                        "error logging in", "success logging in1"
                );
                profiles.close();
                authToken = loginResult.token;
                return 1;
            }

            private void finishLogin(final int res) {

                // The dismiss is skipped when onDestroy has interrupted the thread, because the
                // activity is going away.
                if(!loginThread.isInterrupted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitDialog.dismiss();
                            if (okAfterLogin) {
                                findViewById(R.id.Ok).performClick();
                            }
                        }
                    });
                }
            }
        });

        showWaitDialog();
        loginThread.start();
    }

    /**
     * Must run on the UI thread; the dialog cannot be cancelled, so it blocks input until
     * finishLogin dismisses it.
     */
    private void showWaitDialog() {
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("Please wait");
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
    }

    /**
     * Request code 0 is the StreamVideo launch from launchStream. When playback returns
     * RESULT_CANCELED (0), the live session is cancelled on the server; any other result leaves
     * the session running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        LiveTvCanceller canceller = new LiveTvCanceller(LiveTV.this, serverUrl, debugMode, authToken);
                        canceller.cancelLive();
                        break;

                    default:
                        break;
                }
        }
    }


    /**
     * Applies the theme choices before super.onCreate and setContentView so they take effect, then
     * starts login and builds the UI from preferences. It ends by unlocking the full layout when
     * the stored flag or the package name calls for it, and can press OK automatically.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean paleTheme;
        paleTheme = prefs.getBoolean("UsePaleTheme", false);
        if (paleTheme) {
            setTheme(R.style.LightThemeSelector);
        }
        // custombuttons is stored as a string: 1, 3 and 6 pick CustomButton, 2, 4 and 5 pick
        // CustomButtonSmall, and 0 or any other number keeps the current theme. A value that is
        // not numeric makes Integer.valueOf throw.
        buttonStyle = Integer.valueOf(prefs.getString("custombuttons", "0"));
        switch (buttonStyle) {
            case 0:
                break;
            case 1:
                setTheme(R.style.CustomButton);
                break;
            case 2:
                setTheme(R.style.CustomButtonSmall);
                break;
            case 3:
                setTheme(R.style.CustomButton);
                break;
            case 4:
                setTheme(R.style.CustomButtonSmall);
                break;
            case 5:
                setTheme(R.style.CustomButtonSmall);
                break;
            case 6:
                setTheme(R.style.CustomButton);
                break;
        }

        super.onCreate(savedInstanceState);

        castManager = RemPotatoClient.getCastManager(this);

        double version2 = Double.valueOf(prefs.getString("version2", ""));
        double revision = Double.valueOf(prefs.getString("revision", ""));

        if (debugMode) {
            Log.i("LiveTV", "version, revison: " + version2 + "," + revision);
        }

        // Shows an information alert when the fractional part of version2 lies between 0.3329 and
        // 0.3331 and revision is below 6.9; its OK does nothing, so the screen stays usable.
        if ((version2 - (long) version2 >= 0.3329) && (version2 - (long) version2 <= 0.3331) && (revision < 6.9)) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon)
                    .setMessage(R.string.NoWork3336b)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }

                    });
            builder.show();
        }

        // startLogin returns at once; serviceId, serverUrl and authToken are filled in later by
        // loginThread.
        startLogin();

        recordingIds = new ArrayList<String>();
        recordingIds.add(serviceId);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The shared editor must exist before any slider, dialog or scheduling code can commit
        // through it.
        prefsEditor = prefs.edit();

        newLiveTVMode = prefs.getBoolean("isNewLiveTV", true);

        setContentView(R.layout.livetv);

        if (newLiveTVMode) {

            // Same version band as above but with revision below 30, and only in new mode; here OK
            // closes the activity, while tryanyway keeps it open.
            if ((version2 - (long) version2 >= 0.3329) && (version2 - (long) version2 <= 0.3331) && (revision < 30)) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon)
                        .setMessage(R.string.NoWork27)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }

                        })
                        .setNeutralButton(R.string.tryanyway, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }

                        });

                builder.show();
            }
        }

        promoImage = (ImageView) findViewById(R.id.LiveTVpic);
        promoText = (TextView) findViewById(R.id.LiveTVpromo);
        purchaseButton = (Button) findViewById(R.id.LiveTVpurchase);
        // The label comes from an HTML string resource, so it is converted to styled text first.
        purchaseButton.setText(Html.fromHtml(getResources().getString(R.string.LiveTVable)), TextView.BufferType.SPANNABLE);
        // Opens the store app's page for the paid version and falls back to the web store page
        // when no activity handles the market scheme.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.example.rempotatoclientlivetv")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=tv.example.rempotatoclientlivetv")));
                }
            }
        });

        couponButton = (Button) findViewById(R.id.couponbtn);
        couponButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The coupon flow starts only when the version is not already full.
                if (!CouponLicence.isFullVersion(LiveTV.this)) {
                    startCouponPurchase();
                }
            }
        });


        restoreButton = (Button) findViewById(R.id.restore);

        final Button okButton = (Button) findViewById(R.id.Ok);
        // In both modes an explanation dialog appears until the user picks DoNotShowAgain, and
        // either choice on it still schedules. New mode uses NoLiveTVInfo3 and, once the dialog is
        // hidden, cancels any existing live session before scheduling; old mode uses NoLiveTVInfo2
        // and schedules directly.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (newLiveTVMode) {
                    if (prefs.getBoolean("NoLiveTVInfo3", false)) {
                        LiveTvCanceller canceller = new LiveTvCanceller(LiveTV.this, serverUrl, debugMode, authToken);
                        canceller.cancelLive();
                        LiveTVScheduler scheduler = new LiveTVScheduler();
                        scheduler.startScheduling(false);
                    } else {
                        AlertDialog.Builder aBuilder =
                                new AlertDialog.Builder(LiveTV.this);
                        aBuilder.setIcon(R.drawable.icon)
                                .setMessage(prefs.getBoolean("UseVLCInternal", true)?R.string.NewLTVExpl2:R.string.NewLTVExpl)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LiveTVScheduler scheduler = new LiveTVScheduler();
                                        scheduler.startScheduling(false);
                                    }

                                })
                                .setNegativeButton(R.string.DoNotShowAgain, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        prefsEditor.putBoolean("NoLiveTVInfo3", true);
                                        prefsEditor.commit();

                                        LiveTVScheduler scheduler = new LiveTVScheduler();
                                        scheduler.startScheduling(false);
                                    }

                                });

                        aBuilder.show();
                    }
                } else {
                    if (prefs.getBoolean("NoLiveTVInfo2", false)) {
                        LiveTVScheduler scheduler = new LiveTVScheduler();
                        scheduler.startScheduling(false);

                    } else {
                        AlertDialog.Builder aBuilder =
                                new AlertDialog.Builder(LiveTV.this);
                        aBuilder.setIcon(R.drawable.icon)
                                .setMessage(R.string.LiveTVExplain)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        LiveTVScheduler scheduler = new LiveTVScheduler();
                                        scheduler.startScheduling(false);
                                    }

                                })
                                .setNegativeButton(R.string.DoNotShowAgain, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        prefsEditor.putBoolean("NoLiveTVInfo2", true);
                                        prefsEditor.commit();

                                        LiveTVScheduler scheduler = new LiveTVScheduler();
                                        scheduler.startScheduling(false);
                                    }

                                });

                        aBuilder.show();
                    }
                }
            }
        });

        // Unlocks now when the full-version check passes; the flag check at the end of onCreate
        // can unlock it too.
        if (CouponLicence.isFullVersion(this)) {
            Log.i("LiveTV", "Full Version");
            unlockFullVersion();
        } else {
            Log.i("LiveTV", "Limited Version");
        }

        final TextView durationText = (TextView) findViewById(R.id.LiveTVDurationText);
        final TextView durationText2 = (TextView) findViewById(R.id.LiveTVDurationText2);
        durationSeekBar = (SeekBar) findViewById(R.id.LiveTVDuration);
        // Stored minutes are shown as seconds: the default "60" becomes 3600, displayed as "01h
        // 00m 00s".
        durationText.setText(formatDuration(Integer.parseInt(prefs.getString("LiveTVDuration", "60")) * 60));

        // Inverse of the 12 hour mapping: "60" gives 60*100/720 = 8.33, rounded to progress 8.
        // Pressing OK without moving the slider then stores 8*12*60/100 = 57 minutes, because
        // fetchSchedule rewrites the value from the progress.
        durationSeekBar.setProgress((int)Math.round(Double.parseDouble(prefs.getString("LiveTVDuration", "60")) * 100 / 720));

        if (debugMode) {
            Log.i("LiveTV", "1prefs.getString(LiveTVDuration, 60)" + prefs.getString("LiveTVDuration", "60"));
        }
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 would mean a zero-length session, so user moves are clamped to 1,
                    // shown as 432 seconds ("07m 12s") and stored as 7 minutes.
                    if (progress < 1) { //miniumum is 1
                        progress = 1;
                        durationSeekBar.setProgress(progress);
                    }
                    if (debugMode) {
                        Log.i("LiveTV", "onProgressChanged, fromUser=" + fromUser + " progress " + progress * 12 * 60 / 100);
                    }
                    // in seconds, 12 hours at full progress
                    int durationval = (int) ((double) 60 * 60 * 12 * progress / 100);
                    // Example: progress 8 gives 43200*8/100 = 3456 seconds, shown as "57m 36s".
                    durationText.setText(formatDuration(durationval));

                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final TextView waitTimeText = (TextView) findViewById(R.id.LiveWaitTimeText);
        waitTimeSeekBar = (SeekBar) findViewById(R.id.LiveWaitTime);
        // Stays 0 in new mode, so there the wait slider starts at the left end.
        int progress = 0;
        if (!newLiveTVMode) {
            // Old mode stores half the seconds, so the default "60" is shown as 120.
            waitTimeText.setText(String.format(getResources().getString(R.string.Waittimedesc), Integer.parseInt(prefs.getString("LiveWaitTime", "60")) * 2)); //max 120 seconds
            // Default "60" gives 60*2*100/120 = 100.
            progress = Math.round(Integer.parseInt(prefs.getString("LiveWaitTime", "60")) * 2 * 100 / 120); //max 120 seconds
        }

        waitTimeSeekBar.setProgress(progress);

        if (debugMode) {
            Log.i("LiveTV", "LiveWaitTime2:" + waitTimeSeekBar.getProgress());
            Log.i("LiveTV", "LiveWaitTime stored in prefs:" + prefs.getString("LiveWaitTime", "60"));
        }
        waitTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {

                    if (newLiveTVMode) {
                        if (debugMode) {
                            Log.i("LiveTV", "onProgressChanged, fromUser=" + fromUser + " progress " + progress);
                        }
                        // New mode maps 0 to 100 onto segment durations 1 to 240: progress 50
                        // gives 1 + 11950/100 = 120.
                        int durationval = 1 + progress * 239 / 100;
                        waitTimeText.setText(String.format(getResources().getString(R.string.SegmentDuration), durationval));
                    } else {
                        int progress_new = 6;
                        // Old-mode floor: any progress of 7 or less gives 8 seconds or less
                        // (7*120/100 = 8), so the bar is set to 7 and the text shows 8.
                        if (Math.round(progress * 120 / 100) <= 8) {
                            waitTimeSeekBar.setProgress(progress_new + 1);
                            progress = progress_new + 1;
                        }
                        if (debugMode) {
                            Log.i("LiveTV", "onProgressChanged, fromUser=" + fromUser + " progress " + progress * 120 / 100);
                        }
                        waitTimeText.setText(String.format(getResources().getString(R.string.Waittimedesc), Math.round(progress * 120 / 100))); //max 120 seconds
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // The bubble appears only while ShowWaitBubble is true and the stored revision is
                // below 2.9; waitBubble is created later in onCreate, before any touch can reach
                // this listener.
                if ((prefs.getBoolean("ShowWaitBubble", true)) && (Double.parseDouble(prefs.getString("revision", "1")) < 2.9) && (prefs.getBoolean("ShowWaitBubble", true))) {
                    waitBubble.show(seekBar);
                    waitBubble.setStyle(3);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        // Action ids 1 and 2 are what onItemClick receives as action; only 1, Dismiss, changes any
        // state.
        BubbleAction disableAction = new BubbleAction(
                1,
                getResources().getString(R.string.Dismiss),
                getResources().getDrawable(R.drawable.ic_dismiss)
        );

        BubbleAction acceptAction = new BubbleAction(
                2,
                getResources().getString(R.string.InfoWaitTime),
                getResources().getDrawable(R.drawable.ic_accept)
        );

        waitBubble = new InfoBubble(this);

        waitBubble.addActionItem(acceptAction);
        waitBubble.addActionItem(disableAction);

        waitBubble.setOnActionItemClickListener(new InfoBubble.OnActionItemClickListener() {
            @Override
            public void onItemClick(InfoBubble bubble, int position, int action) {
                // hide bubble
                bubble.hide(position);
                if (action == 1) {
                    // Turns the wait bubble off for good; action 2 only hides it.
                    prefsEditor.putBoolean("ShowWaitBubble", false);
                    prefsEditor.commit();

                }
            }
        });

        waitBubble.setOnDismissListener(new InfoBubble.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });

        // Cancels the live session on the server without leaving the screen; the button is visible
        // only with advanced options on, in old mode.
        final Button cancelAndDeleteButton = (Button) findViewById(R.id.CancelAndDelete);
        cancelAndDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LiveTvCanceller canceller = new LiveTvCanceller(LiveTV.this, serverUrl, debugMode, authToken);
                canceller.cancelLive();
            }
        });

        final TextView cancelDeleteExpl = (TextView) findViewById(R.id.CancelDeleteExpl);

        CheckBox oldAV = (CheckBox) findViewById(R.id.useLastAVOptions);
        // This screen only restores and stores olduseLastAVOptions; it does not act on the value.
        oldAV.setChecked(prefs.getBoolean("olduseLastAVOptions", false));
        if (oldAV.isChecked()) {
        }
        oldAV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("olduseLastAVOptions", isChecked);
                editor.commit();
            }
        });

        // Advanced options show the wait slider, the cancel button and its explanation; the choice
        // is restored from oldAdvOptionLiveTV.
        CheckBox advOption = (CheckBox) findViewById(R.id.LiveTVAdvanced);
        advOption.setChecked(prefs.getBoolean("oldAdvOptionLiveTV", false));
        if (!advOption.isChecked()) {
            waitTimeText.setVisibility(View.GONE);
            waitTimeSeekBar.setVisibility(View.GONE);
            cancelAndDeleteButton.setVisibility(View.GONE);
            cancelDeleteExpl.setVisibility(View.GONE);
        } else {
            waitTimeText.setVisibility(View.VISIBLE);
            waitTimeSeekBar.setVisibility(View.VISIBLE);
            cancelAndDeleteButton.setVisibility(View.VISIBLE);
            cancelDeleteExpl.setVisibility(View.VISIBLE);
        }

        // New mode overrides the restored choice and hides the advanced controls along with the
        // checkbox itself, so the user cannot toggle it there.
        if (newLiveTVMode) {
            waitTimeText.setVisibility(View.GONE);
            waitTimeSeekBar.setVisibility(View.GONE);
            cancelAndDeleteButton.setVisibility(View.GONE);
            cancelDeleteExpl.setVisibility(View.GONE);
            advOption.setVisibility(View.GONE);
        }

        advOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    waitTimeText.setVisibility(View.VISIBLE);
                    waitTimeSeekBar.setVisibility(View.VISIBLE);
                    cancelAndDeleteButton.setVisibility(View.VISIBLE);
                    cancelDeleteExpl.setVisibility(View.VISIBLE);
                } else {
                    waitTimeText.setVisibility(View.GONE);
                    waitTimeSeekBar.setVisibility(View.GONE);
                    cancelAndDeleteButton.setVisibility(View.GONE);
                    cancelDeleteExpl.setVisibility(View.GONE);
                }

                // Repeats the new-mode rule so the wait controls stay hidden whatever the checkbox
                // says.
                if (newLiveTVMode) {
                    waitTimeText.setVisibility(View.GONE);
                    waitTimeSeekBar.setVisibility(View.GONE);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("oldAdvOptionLiveTV", isChecked);
                editor.commit();
            }
        });

        appContext = this;


        // Unlocks when the flag committed by unlockFullVersion is set or the app runs under one
        // particular package name.
        if (prefs.getBoolean("&spr3m$", false) || getPackageName().equals("tv.example.rempotatoclientlivetv") ) {
            Log.i("LiveTV", "sprm Versie");
            unlockFullVersion();

            // SkipLiveTVDuration skips this screen by pressing OK in code, which starts scheduling
            // with the slider's current value as soon as the login thread has set the server,
            // service and token (its UI step runs after onCreate).
            if (prefs.getBoolean("SkipLiveTVDuration", false)) {
                okAfterLogin = true;
            }

        }

    }

    public void startCouponPurchase() {
        CouponLicence.requestCoupon(this, this, "YOUR_APP_ID", "http://coupons.example/check/");

    }

    /**
     * Activates the full version and unlocks the layout right away, without needing a restart.
     */
    @Override
    public void onCouponValid() {
        Log.d("LiveTV", "Valid Coupon!");

        CouponLicence.activate(this);

        unlockFullVersion();
    }

    @Override
    public void onCouponInvalid() {
        Log.d("LiveTV", "Invalid coupon!");
    }

    /**
     * Adds a cast route button when a stored preference flag is set; otherwise it adds an
     * always-visible disabled route icon, light or dark to match UsePaleTheme, that opens InApps.
     * Returns true so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.livetv_menu, menu);

        if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
            castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        } else {
            MenuItem item = menu.add(0, R.menu.livetv_menu, 0, "");
            if (prefs.getBoolean("UsePaleTheme", false)) {
                item.setIcon(R.drawable.ic_media_route_disabled_holo_light);
            } else {
                item.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(LiveTV.this, InApps.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        return true;
    }

    /**
     * Interrupts every worker thread that may still be running; requests already sent are not
     * undone, but each worker's isInterrupted check then skips its UI update.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loginThread != null) {
            loginThread.interrupt();
        }
        if( cancelAllThread != null) {
            cancelAllThread.interrupt();
        }
        if(scheduleThread != null) {
            scheduleThread.interrupt();
        }
        if(cancelSelectedThread != null) {
            cancelSelectedThread.interrupt();
        }
        if(unusedThread != null) {
            unusedThread.interrupt();
        }
    }

    /** Says the server is not available; its OK button closes the screen. */
    private void showServerNotAvailable() {
        dialogBuilder =
                new AlertDialog.Builder(LiveTV.this);
        dialogBuilder.setMessage(getResources().getString(R.string.servernotavailable))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LiveTV.this.finish();
                            }
                        }
                );
        dialogBuilder.show();
    }

    /**
     * cancelalllivetv starts CancelAllLiveTV; cleanuplivetv sends LiveTVstop on a worker thread and,
     * when there is no reply, shows an alert that finishes the activity. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();
        if (id == R.id.cancelalllivetv) {
            // The cancel-all worker reads the token from prefs, which is reloaded here first.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            CancelAllLiveTV canceller = new CancelAllLiveTV();
            canceller.cancelAllRecordings();
        } else if (id == R.id.cleanuplivetv) {
            final String url = serverUrl + "/xml/LiveTVstop" + "?token=" + authToken;

            if (debugMode) {
                // the token is left out of the log
                Log.i("LiveTV", url.substring(0, url.lastIndexOf("?token=")));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A non-null reply is not inspected and nothing is shown.
                    String resultStr = HttpRetriever.getLongTimeout(url);

                    if (resultStr == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showServerNotAvailable();
                            }
                        });
                    }
                }
            }).start();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Cancels every server recording whose title starts with RMCLiveTV, under a non-cancelable
     * progress dialog; unlike CancelSelectedRecordings it does not reschedule afterwards.
     */
    private class CancelAllLiveTV {

        public void cancelAllRecordings() {
            cancelAllThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("LiveTV", "Thread run()");
                    final String resultStr = collectCancellations();
                    finishCancelAll(resultStr);
                }

                private String collectCancellations() {
                    String resultStr = "";
                    String url = serverUrl + "/xml/recordings" + "?token=" + authToken;

                    RecordingsParser parser = new RecordingsParser(LiveTV.this, true, url);
                    List<Recording> recordings = parser.parseRecordings();

                    for (Recording rec : recordings) {
                        // Entries or titles that are null are skipped rather than ending the whole
                        // pass.
                        if (rec != null && rec.title != null) {
                            if (rec.title.startsWith("RMCLiveTV")) {

                                // The token is re-read before each request, falling back to the
                                // current field.
                                authToken = prefs.getString("token", authToken);

                                if (debugMode) {
                                    Log.i("LiveTV", "cancelrecording 3 " + rec.id);
                                }
                                String cancelUrl = serverUrl + "/xml/cancelrecording/"
                                        + rec.id + "?token=" + authToken;
                                resultStr += HttpRetriever.getOrNull(cancelUrl);

                            }
                        }
                    }

                    return resultStr;
                }

                private void finishCancelAll(final String resultStr) {
                    // Only the dialog is dismissed; the joined replies are not shown.
                    if(!cancelAllThread.isInterrupted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelDialog.dismiss();
                            }
                        });
                    }
                }
            });

            cancelDialog = new ProgressDialog(LiveTV.this);
            cancelDialog.setMessage(getResources().getString(R.string.Cancel));
            cancelDialog.setIndeterminate(true);
            cancelDialog.setCancelable(false);
            cancelDialog.setCanceledOnTouchOutside(false);

            try {
                cancelDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            cancelAllThread.start();
        }
    }

    /**
     * Dismisses the cancel dialog so it does not stay attached to a paused window; a worker that
     * finishes later dismisses it again, which has no further effect.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast manager is looked up again on every resume before it is used.
        castManager = RemPotatoClient.getCastManager(this);

        castManager.incrementUiCounter();
    }
}
