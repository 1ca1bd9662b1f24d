/*
 * Adds to WSBase the subscriber id, null until set, and a flag that is false until set; the flag's
 * getter has the field's own name, without an is prefix.
 */
package com.lorsavia.webreader.view.data.response;

/** The reply of the subscriber service: the subscriber id and whether an existing subscriber was found. */
public class SubscriberMetadata extends WSBase {
    private String subscriberId;
    private boolean foundExistingSubscriber;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public boolean foundExistingSubscriber() {
        return foundExistingSubscriber;
    }

    public void setFoundExistingSubscriber(boolean foundExistingSubscriber) {
        this.foundExistingSubscriber = foundExistingSubscriber;
    }
}
