package com.lorsavia.android.HealthDataManagement.activities;

import android.os.Handler;
import android.os.Message;

class SplashHandler extends Handler {
	
	final SplashActivity activity;

	SplashHandler(SplashActivity activity) {
		this.activity = activity;
	}
	
	@Override
    public void handleMessage(Message msg) {
        // Message 1 shows the sponsor, 2 hides loading, and any other message is ignored.
        switch (msg.what) {
        case 1:
        	activity.showSponsor();
        	break;
        case 2:
        	activity.hideLoading();
        	break;
        default:
            break;
        }
    }
}
