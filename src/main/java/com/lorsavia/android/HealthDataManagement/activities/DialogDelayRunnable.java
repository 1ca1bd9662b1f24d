/*
 * Runs when the long press on the tab activity's second tab lasts long enough: marks a dialog
 * pending, then opens the enter-code dialog.
 */
package com.lorsavia.android.HealthDataManagement.activities;

class DialogDelayRunnable implements Runnable {

	final LorsaviaTabActivity activity;
	
	DialogDelayRunnable(LorsaviaTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dialogPending = true;
		activity.showDialog(LorsaviaTabActivity.DIALOG_ENTER_CODE_ID);
	}
	
}
