/*
 * Splash screen that launches the tab host only after two separate conditions hold: the sponsor
 * stage has finished and the license has been checked. The license check runs through
 * LicenseHelper when the licensing string equals "google"; otherwise it counts as done at once.
 * Once the service binds, a sponsored ad request is submitted. Its result posts either
 * MSG_SHOW_SPONSOR or MSG_FINISH to the handler after HANDLER_DELAY_MS, and a loaded sponsor image
 * posts MSG_FINISH after SPONSOR_DELAY_MS. Both finishSponsor and onLicensed call proceedIfReady,
 * so whichever condition arrives second triggers the launch, the unbind and finish.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.AdvertisementOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.LicenseHelper;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class SplashActivity extends LorsaviaActivity implements ViewSwitcher.ViewFactory,
        LicenseHelper.LicenseListener, ImageLoadListener, ServiceCallback
{
    private static final String TAG = "SplashActivity";

    private WSImageView splashSwitcher;
    private String sponsorImageLink = null;

    /**
     * Both flags start false in onCreate, and proceedIfReady acts only when both are true.
     */
    private boolean sponsorFinished;
    private boolean licenseChecked;

    // Force the splash to go away after 4.5 seconds (includes default splash time of 1 second
    // below)
    private Handler handler = new SplashHandler(this);
    private static final long HANDLER_DELAY_MS = 1000;
    private static final long SPONSOR_DELAY_MS = 3500;
    /**
     * what codes for messages sent to the handler; they are package-visible.
     */
    static final int MSG_FINISH = 1;
    static final int MSG_SHOW_SPONSOR = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        splashSwitcher = (WSImageView) findViewById(R.id.splashswitcher);

        licenseChecked = false;
        sponsorFinished = false;

        splashSwitcher.init(this, null);

        // In landscape, both the image and its loading view are scaled with FIT_CENTER.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {    
            splashSwitcher.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((ImageView)splashSwitcher.getLoadingImageView()).setScaleType(ImageView.ScaleType.FIT_CENTER);      
        }

        connectService();

        // The comparison ignores case, so "Google" also starts the check.
        if (getString(R.string.licensing).equalsIgnoreCase("google"))
        {
            // Start a license check
            new LicenseHelper(this, this).checkLicense();
        }
        else
        {
            // The developer isn't using the license checker
            // so we can skip this now.
            licenseChecked = true;
        }
    }

    @Override
    public void onServiceConnected()
    {
        // The image view needs the bound service before any sponsor image is loaded through it.
        splashSwitcher.setService(service);
        splashSwitcher.setDelegate(this);

        // Now we can run a sponsor ad (if it exists)
        AdvertisementOperation operation = AdvertisementOperation.createSponsored(
                getBaseContext(), service, this);
        // This activity is the callback, so the result arrives in onItemLoaded or onItemUpdated.
        service.submitRequest(operation, this);

    }

    final void finishSponsor()
    {
        sponsorFinished = true;
        proceedIfReady();
    }

    private void proceedIfReady()
    {
        // Reached from both the sponsor path and the license path; whichever condition is set
        // first just returns here.
        if (sponsorFinished && licenseChecked)
        {
            // Get rid of the splash screen
            splashSwitcher.setVisibility(View.GONE);

            // Start up the main application
            launchTabs();

            // Unbind from the service
            this.disconnectService();

            finish();
        }
    }

    final void showSponsor()
    {
        try
        {
            // Any exception from loadImage ends the sponsor stage at once, so the splash does not
            // wait for an image callback.
            if (this.sponsorImageLink != null)
            {
                splashSwitcher.loadImage(this.sponsorImageLink, true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            DebugLog.error(TAG, "Error adding sponsor view: " + DebugLog.stackTraceOf(ex));
            finishSponsor();
        }
    }

    @Override
    public void onItemUpdated(WSBase item, int requestCode)
    {
        // Treated as a failed request: MSG_FINISH is scheduled after HANDLER_DELAY_MS whatever the
        // item holds.
        DebugLog.info(TAG, "failed service op");

        Message msg = new Message();
        msg.what = MSG_FINISH;
        handler.sendMessageDelayed(msg, HANDLER_DELAY_MS);
    }

    @Override
    public void onItemLoaded(WSBase item, int requestCode)
    {
        DebugLog.info(TAG, "finished service op");

        // A non-ad item, or an ad without an image link, leaves sponsorImageLink null, which leads
        // to MSG_FINISH instead of showing a sponsor.
        if (item instanceof AdvertisementMetadata)
        {
            AdvertisementMetadata ad = (AdvertisementMetadata) item;
            if (ad.getImageLink() != null)
            { // We have an image, so load it in and we can
                // view it
                sponsorImageLink = ad.getImageLink();
            }
        }

        Message msg = new Message();
        if (sponsorImageLink != null)
        { // Run the sponsor delay
            msg.what = MSG_SHOW_SPONSOR;
            handler.sendMessageDelayed(msg, HANDLER_DELAY_MS);
        }
        else
        {
            msg.what = MSG_FINISH;
            handler.sendMessageDelayed(msg, HANDLER_DELAY_MS);
        }
    }

    @Override
    public View makeView()
    {
        // ViewFactory method: builds an image view that fills its parent, with a black background
        // and FIT_CENTER scaling.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    public void onImageError(String url, WSImageView image)
    {
        // A failed sponsor image ends the sponsor stage immediately, with no extra delay.
        finishSponsor();
    }

    @Override
    public void onImageLoaded(String url, WSImageView view)
    {
        // The ad view is tracked only after the image has loaded; the file name is derived from
        // the link.
        AnalyticsTracker.trackAdView(AnalyticsTracker.AdFormat.SPONSORED,
                AnalyticsTracker.AppSection.LAUNCH,
                StringUtils.fileNameFromUrl(sponsorImageLink), sponsorImageLink);

        Message msg = new Message();
        msg.what = MSG_FINISH;
        handler.sendMessageDelayed(msg, SPONSOR_DELAY_MS);
    }

    @Override
    public void onLicensed()
    {
        // The flag is set first, and proceedIfReady runs on the UI thread because the license
        // callback may arrive on another thread.
        licenseChecked = true;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                proceedIfReady();

            }
        });
    }

    @Override
    public void onNotLicensed()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The denial text depends on whether the app is offline.
        final int messageId = isOffline() ? R.string.access_denied_offline : R.string.access_denied;
        builder.setMessage(getString(messageId));

        final SplashActivity activity = this;

        // Cancelling the dialog closes the splash without launching the app.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                activity.finish();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Opens a store search by this application's package name, then finishes
                        // the splash.
                        Uri uri = Uri.parse("market://search?q=pname:"
                                + SplashActivity.this.getApplication().getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(myAppLinkToMarket);
                        activity.finish();
                    }
                });

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The dialog is shown on the UI thread because the callback may come from another
                // thread.
                builder.create().show();
            }
        });
    }

    @Override
    public boolean onSearchRequested()
    {
        // don't let user invoke search on splash page
        return true;
    }
}
