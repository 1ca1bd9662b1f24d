/*
 * Stores one document's values from a collection reply, with WSBase's status and message; it does
 * no checking, and its flags are independent of one another. documentId is a primitive int, so an
 * unset id reads 0, while the strings stay null until set.
 */
package com.lorsavia.webreader.view.data.response;

/** One document (issue) of a collection: its id, service path, titles, kind and access data. */
public class DocumentMetadata extends WSBase {
    private int documentId;
    private String url;
    private String shortTitle;
    private String title;
    private String navigatorUrl;
    private String coverImage;
    /**
     * replica and nonReplica are separate flags, not one flag and its negation; a document may
     * have both, either or neither set, so code choosing a view must test each.
     */
    private boolean replica;
    private boolean nonReplica;
    private boolean requiresSubscription;
    private boolean allowsInAppPurchase;
    /**
     * Has a setter, so it can change after the reply is read; AccountTest expects it to be true
     * once a sign-in grants access.
     */
    private boolean hasAccess;

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNavigatorUrl() {
        return navigatorUrl;
    }

    public void setNavigatorUrl(String navigatorUrl) {
        this.navigatorUrl = navigatorUrl;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public boolean isReplica() {
        return replica;
    }

    public void setReplica(boolean replica) {
        this.replica = replica;
    }

    public boolean isNonReplica() {
        return nonReplica;
    }

    public void setNonReplica(boolean nonReplica) {
        this.nonReplica = nonReplica;
    }

    public boolean isRequiresSubscription() {
        return requiresSubscription;
    }

    public void setRequiresSubscription(boolean requiresSubscription) {
        this.requiresSubscription = requiresSubscription;
    }

    public boolean isAllowsInAppPurchase() {
        return allowsInAppPurchase;
    }

    public void setAllowsInAppPurchase(boolean allowsInAppPurchase) {
        this.allowsInAppPurchase = allowsInAppPurchase;
    }

    public boolean isHasAccess() {
        return hasAccess;
    }

    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }
}
