/*
 * Answers whether a document is licensed by delegating to AccessChecker.hasAccess, so both free
 * documents and access granted by the server count.
 */
package com.lorsavia.android.HealthDataManagement.auth;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/** Whether the reader holds the licence to a whole document; without it a preview is shown. */
public class LicenseManager {

    public static boolean isLicensed(DocumentMetadata document) {
        return AccessChecker.hasAccess(document);
    }
}
