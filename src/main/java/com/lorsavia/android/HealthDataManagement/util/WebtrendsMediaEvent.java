/*
 * Builds an analytics media event from category, action, label and detail strings and sends it to
 * the Webtrends data collector. The constructor fills the inherited fields and naming settings,
 * and adds one extra parameter when a field name is given. send passes them to onMediaEvent, and a
 * rejected parameter is logged instead of thrown.
 */
package com.lorsavia.android.HealthDataManagement.util;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

public class WebtrendsMediaEvent extends AnalyticsEvent {
    /**
     * The same static array is returned on every getFieldNames call.
     */
    private static String[] sourceParams = {"WT.z_source"};
    private static final String TAG = "WTMediaEvent";

    public WebtrendsMediaEvent(String category, String action, String label, 
    		String extra, String detail, String viewType, String fieldName, Class itemClass) {
    	
    	DebugLog.debug(TAG, "createMediaViewEvent");
    	
    	this.category = category;
        this.action = action;
        this.label = label;
        this.extra = extra;
        this.detail = detail;
        this.ownerClass = itemClass;
        
    	setClipName(extra);
        setPageNames(action, label);
        setViewType(viewType);
        
        // A null or empty field name adds no parameter. Otherwise the action is stored under that
        // field name.
        if(fieldName != null && fieldName.length() > 0) {
            addParam(fieldName, action);
        }
     }

     @Override
     public void send() {
    	 try {
            // The action is passed both as the event action and in a later argument position, and
            // the extra is passed as the clip value.
            WebtrendsDataCollector.getInstance().onMediaEvent(category, action, "", params, action, extra, detail, "v");
    	 } catch (IllegalWebtrendsParameterValueException e) {
    		 DebugLog.error(TAG, e.getMessage());
    	 }
     }


	@Override
	public String[] getFieldNames() {
		return sourceParams;
	}
}
