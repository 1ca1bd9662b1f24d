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
        // Message 1 (MSG_FINISH) ends the sponsor step, 2 (MSG_SHOW_SPONSOR) shows the sponsor, and any
        // other message is ignored.
        switch (msg.what) {
        case 1:
        	activity.finishSponsor();
        	break;
        case 2:
        	activity.showSponsor();
        	break;
        default:
            break;
        }
    }
}
