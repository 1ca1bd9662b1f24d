/*
 * The two entry points start this screen with an Intent and may finish the caller; onCreate then
 * builds the alert at once from the title extra and ends the screen when the alert is dismissed,
 * so the screen never shows without its alert.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Tells the reader that there is no access to a document. The callers close their screen right
 * after showing it, so the notice is a screen of its own that outlives theirs: an alert with
 * no_access_error that closes on OK or Back.
 */
public class NoAccessDialog extends Activity {

    private static final String TAG = "NoAccessDialog";
    private static final String TITLE_EXTRA = "title";

    /** finishOnClose closes the calling screen too; the notice stays up on its own. */
    public static void show(Activity activity, boolean finishOnClose, DocumentMetadata document) {
        Intent intent = new Intent(activity, NoAccessDialog.class);
        // Without a document no title extra is set, getStringExtra returns null, and the alert
        // shows no title.
        if (document != null) {
            intent.putExtra(TITLE_EXTRA, document.getShortTitle());
        }
        activity.startActivity(intent);
        // The notice is started before the caller finishes, so it is already on its way when the
        // calling screen closes.
        if (finishOnClose) {
            activity.finish();
        }
    }

    public static void show(Activity activity, boolean finishOnClose, AccessChecker.AccessReason reason) {
        // The reason is only logged; the notice shows the same text for every reason, without a
        // title.
        DebugLog.debug(TAG, "no access: " + reason);
        show(activity, finishOnClose, (DocumentMetadata) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getIntent().getStringExtra(TITLE_EXTRA))
                .setMessage(R.string.no_access_error)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
