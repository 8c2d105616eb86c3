/*
 * Plays a video URL from the intent extras in a VideoView with standard media controls, showing a
 * loading dialog until the player is prepared. The playback position is saved across configuration
 * changes under the "Position" key. After a restore the video is seeked to that position and left
 * paused instead of starting on its own.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the url passed in the intent extras in a VideoView.
 */
public class ViewVideo extends Activity {
    private VideoView videoView;
    private ProgressDialog loadingDialog;
    private MediaController mediaController;
    /**
     * Milliseconds into the video; 0 means playback starts as soon as the player is prepared.
     */
    private int savedPosition = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.videoviewown);

        if (mediaController == null) {
            mediaController = new MediaController(this);
        }

        videoView = (VideoView) this.findViewById(R.id.video_view);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle("Android Video View");
        loadingDialog.setMessage("Loading...");
        // Not cancelable, so it stays up until onPrepared dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        try {

            videoView.setMediaController(mediaController);
            final String videoURL = this.getIntent().getExtras().getString("url");
            videoView.setVideoURI(Uri.parse(videoURL));

        } catch (final Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(final MediaPlayer mediaplayer) {
                loadingDialog.dismiss();
                // Seeks first so a restored position is applied; only a position of 0 starts
                // playback automatically, any other leaves the video paused at that point.
                videoView.seekTo(savedPosition);
                if (savedPosition == 0) {
                    videoView.start();

                } else {
                    videoView.pause();
                }

            }
        });
    }

    /**
     * After reconfiguration of the app, restore the saved position of the video
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Gets called after configuration change
        super.onRestoreInstanceState(savedInstanceState);
        // onPrepared also seeks to savedPosition, so the value set here is still used when
        // preparation completes afterwards.
        savedPosition = savedInstanceState.getInt("Position");
        videoView.seekTo(savedPosition);

    }

    /**
     * Before reconfiguration, save the current position of the video
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Gets called before configuration change
        super.onSaveInstanceState(outState);
        // Position in milliseconds, read before the pause below.
        outState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }
}
