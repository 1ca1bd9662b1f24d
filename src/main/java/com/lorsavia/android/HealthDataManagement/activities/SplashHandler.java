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
        // MSG_FINISH ends the sponsor step, MSG_SHOW_SPONSOR shows the sponsor, and any other
        // message is ignored.
        switch (msg.what) {
        case SplashActivity.MSG_FINISH:
        	activity.finishSponsor();
        	break;
        case SplashActivity.MSG_SHOW_SPONSOR:
        	activity.showSponsor();
        	break;
        default:
            break;
        }
    }
}
