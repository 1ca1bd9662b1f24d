/*
 * Plays one video from the URL, title and page passed in the intent extras, and closes when
 * playback completes or the user dismisses the error dialog. A loading indicator stays on from
 * creation until the player is prepared or fails. onPause saves the playback position and onStart
 * seeks back to it before playback starts again. Touches that the video view has not handled show
 * its controls.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.widgets.LorsaviaVideoView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class MediaPlayerActivity extends LorsaviaActivity {

    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_PAGE = "PAGE";
    private static final String logTag = "MediaPlayerActivity";
    /**
     * Dialog id passed to showDialog on errors and matched in onCreateDialog. Other ids go to the
     * superclass.
     */
    private static final int DIALOG_VIDEO_ERROR = 7;
    private LorsaviaVideoView videoView;
    private String documentUrl;
    private String pageNumber;
    private String videoTitle;
    private String videoUrl;
    /**
     * Playback position in milliseconds, set to 0 in onCreate and updated on each pause.
     */
    private int resumePosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediaplayer);
        Bundle extras = getIntent().getExtras();
        this.videoUrl = extras.getString(MediaPlayerActivity.EXTRA_URL);
        this.videoTitle = extras.getString(MediaPlayerActivity.EXTRA_TITLE);
        this.pageNumber = extras.getString(MediaPlayerActivity.EXTRA_PAGE);
        DocumentMetadata document =
                ((LorsaviaApplication) getApplication())
                        .getSelectedDocument();
        if (document != null) {
            this.documentUrl = document.getUrl();
        }
        // The indicator is cleared by whichever of the prepared or error listeners fires first.
        setLoading(true);
        videoView = (LorsaviaVideoView) findViewById(R.id.surface);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(videoUrl));
        resumePosition = 0;

        // listen for the video to be prepared
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setLoading(false);
                videoView.invalidate();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.warning(logTag, "Could not play media " + what + " " + extra);
                setLoading(false);
                // A lost connection gets the general offline dialog. Any other failure gets the
                // video error dialog, which finishes the activity when dismissed.
                if (isOffline()) {
                    showOfflineDialog();
                } else {
                    showDialog(DIALOG_VIDEO_ERROR);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and finish the activity.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                DebugLog.debug(logTag, "Video Completed");
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoView != null) {
            // The layout update is posted to run 500 ms later on the view's queue, not inside the
            // configuration callback.
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.updateLayout();
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        DebugLog.debug(logTag, "onStart");
        videoView.requestFocus();
        // Seeking before start resumes at the saved position, which is 0 on the first start.
        videoView.seekTo(resumePosition);
        videoView.start();

        AnalyticsTracker.trackVideoPlay(getLorsaviaApplication().getCurrentDocument(), pageNumber,
                null, videoTitle, videoUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.stopTimer(this.getClass(), "onPause", false);
        // Read before pausing, so the next onStart resumes where playback stopped.
        resumePosition = videoView.getCurrentPosition();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // A down event the video view did not handle shows the controls and counts as handled. Any
        // other event clears the view's touch flag so the next touch is judged afresh.
        if (!(videoView.isTouchHandled()) && event.getAction() == MotionEvent.ACTION_DOWN) {
            videoView.showControls();
            handled = true;
        } else {
            videoView.setTouchHandled(false);
        }
        return handled;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_VIDEO_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.video_not_working_title)
                        .setMessage(R.string.video_not_working_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the dialog, as with Back, finishes the activity just as
                            // the OK button does.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        finish();
                                    }
                                })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onItemLoaded(WSBase data, int type) {
    }

    @Override
    public void onItemUpdated(WSBase data, int type) {
    }

    @Override
    public void onBackPressed() {
        AnalyticsTracker.stopTimer(this.getClass(), "onBackPressed", true);
        super.onBackPressed();
    }
}
