/*
 * Builds request URLs for the subscriber web service, with replies parsed as SubscriberMetadata
 * and caching off. Both factories add the current time in milliseconds and the phone id, and put
 * into "cdfdi" the CipherUtil.encrypt result of those two values followed by a fixed suffix. The
 * encrypted value therefore changes from call to call. createWithEmail also sends the address, and
 * its mode only when one is given.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.auth.CipherUtil;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.util.Map;

/**
 * Request operation for the subscriber web service.
 */
public class SubscriberOperation extends JsonServiceOperation {

    private static final String logTag = "WSSubscriberOperation";
    private static final String fileName = "WSSubscriber.json";

    private static final Class metadataClass = SubscriberMetadata.class;


    public SubscriberOperation(final Context ctx, final LorsaviaService service, final ServiceCallback callback) {
        super(service, 8);

        this.handler = new JsonServiceHandler(callback, metadataClass);
        setCacheEnabled(false);
    }

    public static SubscriberOperation create(Context ctx, LorsaviaService service, ServiceCallback callback) {
        SubscriberOperation self = new SubscriberOperation(ctx, service, callback);

        Map<String, String> nvps = self.newParams();

        // The time is read once and used both as the parameter and inside the encrypted text, so
        // the two always match; a second read of the clock could differ.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        nvps.put("timeStamp",timeStamp);
        String phoneId = AccessChecker.getPhoneId();
        nvps.put("phoneId", phoneId);

        // The order is timestamp, then phone id, then the suffix: timeStamp "123" and phoneId
        // "abc" give "123abc" followed by the suffix.
        String cfdi = timeStamp + phoneId + "DEVICE_SECRET_PLACEHOLDER";
        String cypfedi = CipherUtil.encrypt(cfdi);
        nvps.put("cdfdi", cypfedi);
        // create always sends this mode, whereas createWithEmail leaves mode out when it is null.
        nvps.put("mode","dd");

        self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, nvps);
        return self;
    }

    public static SubscriberOperation createWithEmail(Context ctx, LorsaviaService service, ServiceCallback callback, String emailAddress, String mode) {
        SubscriberOperation self = new SubscriberOperation(ctx, service, callback);

        Map<String, String> nvps = self.newParams();
        nvps.put("emailAddress",emailAddress);

        String timeStamp = String.valueOf(System.currentTimeMillis());
        nvps.put("timeStamp",timeStamp);
        String phoneId = AccessChecker.getPhoneId();
        nvps.put("phoneId", phoneId);

        String cfdi = timeStamp + phoneId + "DEVICE_SECRET_PLACEHOLDER";
        String cypfedi = CipherUtil.encrypt(cfdi);
        nvps.put("cdfdi", cypfedi);
        if (mode != null) {
            nvps.put("mode", mode);
        }

        self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, nvps);
        return self;
    }

}
