/*
 * Maps the store's integer codes onto two enums by position, with an out-of-range fallback for
 * each.
 */
package com.lorsavia.webreader.util;

/** The store billing codes: the response codes of a billing request and the states of a purchase. */
public class AndroidBillingConsts {

    /** The answer to a billing request, in the order of the store's int codes. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** Converts the store's int code; an unknown code is RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            // The code is the constant's position: 0 gives RESULT_OK and 3 gives
            // RESULT_BILLING_UNAVAILABLE, while -1 or 7 give RESULT_ERROR. Reordering the
            // constants changes every mapping. This overload takes an int, so the enum's own
            // valueOf(String) is still there.
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /** The state of a purchase, in the order of the store's int codes. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED,
        EXPIRED;

        /** Converts the store's int state; an unknown state is CANCELED. */
        public static PurchaseState valueOf(int index) {
            // Same positional rule: 2 gives REFUNDED, while 4 or -1 give CANCELED, so an unknown
            // state never reads as PURCHASED.
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
