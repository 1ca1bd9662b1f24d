/*
 * Carries one collection's settings as a reply: its document list, the latest document's details,
 * the subscriber id, access and subscription settings, and the URLs of the collection's service
 * pages. It only stores values; callers work out anything derived from them. Every object field is
 * null until set except subscriptionValidationFrequency, and the booleans start false.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.List;

/** A collection (publication): its documents, service and feeds URLs, subscriber and access settings. */
public class CollectionMetadata extends WSBase {
    private String collection;
    private String subscriberId;
    /**
     * Kept in the reply's order; AccountTest reads entries by index, so reordering them changes
     * which document a position means.
     */
    private List<DocumentMetadata> documents;
    private DocumentDetails latestDocumentDetails;
    /**
     * Boxed, so an absent value stays null, and unboxing it into an int without a null check
     * throws NullPointerException.
     */
    private Integer bpaAccessTimeout;
    /**
     * Starts at 0 rather than null, so unboxing works until a setter stores null, which the setter
     * allows.
     */
    private Long subscriptionValidationFrequency = Long.valueOf(0L);
    /**
     * These three flags are false until set, so a reply that omits them reads as false.
     */
    private boolean mobileAppSharingEnabled;
    private boolean purchasingEnabled;
    private boolean canSubscribe;
    /**
     * The page URLs are plain strings with no checking or defaults; each is null until set.
     */
    private String searchUrl;
    private String feedsNavigationUrl;
    private String contactUs;
    private String manageAccountUrl;
    private String subscribeUrl;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentMetadata> documents) {
        this.documents = documents;
    }

    public DocumentDetails getLatestDocumentDetails() {
        return latestDocumentDetails;
    }

    public void setLatestDocumentDetails(DocumentDetails latestDocumentDetails) {
        this.latestDocumentDetails = latestDocumentDetails;
    }

    public Integer getBpaAccessTimeout() {
        return bpaAccessTimeout;
    }

    public void setBpaAccessTimeout(Integer bpaAccessTimeout) {
        this.bpaAccessTimeout = bpaAccessTimeout;
    }

    public Long getSubscriptionValidationFrequency() {
        return subscriptionValidationFrequency;
    }

    public void setSubscriptionValidationFrequency(Long subscriptionValidationFrequency) {
        this.subscriptionValidationFrequency = subscriptionValidationFrequency;
    }

    public boolean isMobileAppSharingEnabled() {
        return mobileAppSharingEnabled;
    }

    public void setMobileAppSharingEnabled(boolean mobileAppSharingEnabled) {
        this.mobileAppSharingEnabled = mobileAppSharingEnabled;
    }

    public boolean isPurchasingEnabled() {
        return purchasingEnabled;
    }

    public void setPurchasingEnabled(boolean purchasingEnabled) {
        this.purchasingEnabled = purchasingEnabled;
    }

    public boolean isCanSubscribe() {
        return canSubscribe;
    }

    public void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }

    public String getFeedsNavigationUrl() {
        return feedsNavigationUrl;
    }

    public void setFeedsNavigationUrl(String feedsNavigationUrl) {
        this.feedsNavigationUrl = feedsNavigationUrl;
    }

    public String getContactUs() {
        return contactUs;
    }

    public void setContactUs(String contactUs) {
        this.contactUs = contactUs;
    }

    public String getManageAccountUrl() {
        return manageAccountUrl;
    }

    public void setManageAccountUrl(String manageAccountUrl) {
        this.manageAccountUrl = manageAccountUrl;
    }

    public String getSubscribeUrl() {
        return subscribeUrl;
    }

    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }
}
