/*
 * Abstract base for screens that need access to a document before showing it. verifyAccess stores
 * the document and asks AccessChecker; on a false result it stops loading and finishes the screen.
 * onActivityResult handles request code 12312 by checking the stored document again. On a granted
 * check it calls the subclass's onAccessGranted, on result code 2 it shows the login-unavailable
 * dialog, and otherwise it finishes. The account options menu appears only when the application's
 * current document is protected.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * This class will check if the user already has access
 */
public abstract class SecureActivity extends LorsaviaActivity
{
    /**
     * Set by verifyAccess and read by onActivityResult, so verifyAccess must run before that
     * result arrives.
     */
    DocumentMetadata documentMetadata;

    protected void verifyAccess(DocumentMetadata document)
    {
        this.documentMetadata = document;

        // Check if the user already has access
        if (AccessChecker.checkAccess(this, document, false) == false)
        {
            setLoading(false);

            // Go back to the previous screen.
            this.finish();
        }

        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored, and the superclass method is not called.
        if (requestCode == 12312)
        {
            // see if access was granted
            if (AccessChecker.hasAccess(this.documentMetadata))
            {
                onAccessGranted();
            }
            else if (resultCode == 2)
            {
                // there was an error validating the user's login
                showLoginUnavailable();
            }
            else
            {
                this.finish();
            }
        }
    }

    /**
     * Called when the user's access has been validated
     */
    protected abstract void onAccessGranted();

    @Override
    public void onItemUpdated(WSBase item, int requestCode)
    {
        // No-op
    }

    @Override
    public void onItemLoaded(WSBase item, int requestCode)
    {
        // No-op
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Uses the application's current document, not the documentMetadata field set by
        // verifyAccess.
        DocumentMetadata documentMetadata = getLorsaviaApplication().getCurrentDocument();

        if (documentMetadata != null && AccessChecker.isProtected(documentMetadata))
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.account_menu, menu);
            return true;
        }
        else
        {
            // Returning false means no options menu is shown.
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selected = false;
        if (item.getItemId() == R.id.account)
        {
            AccessChecker.showAccount(this);
            selected = true;
        }
        return selected;
    }

    /**
     * When an error occurs working with the login service.
     * Show an error dialog and close the activity.
     */
    public void showLoginUnavailable()
    {
        // Runs on the UI thread, so it may be called from a non-UI callback. Loading stops, and
        // pressing OK finishes the activity.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setLoading(false);
                final String message = getString(R.string.login_unavailable);
                new AlertDialog.Builder(SecureActivity.this).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        }).setIcon(R.drawable.icon).setMessage(message).create().show();
            }
        });
    }
}
