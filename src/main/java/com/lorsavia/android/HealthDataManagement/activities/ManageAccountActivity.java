/*
 * Shows the signed-in email and a contact link, and offers sign-out, which leaves this screen for
 * either the in-app purchase screen in account mode or the sign-in screen, depending on whether
 * the current document allows in-app purchase.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.auth.LoginActivity;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;

public class ManageAccountActivity extends LoginActivity {

    private static final String logTag = "ManageAccountActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_account);

        // set the user's currently logged in email address.
        TextView currentEmail = (TextView) findViewById(R.id.current_email);
        String emailAddress = getLorsaviaApplication().getLoginEmail();
        // The address is wrapped in underline tags and rendered as HTML so it is shown underlined.
        currentEmail.setText(Html.fromHtml("<u>" + emailAddress + "</u>"));

        // Set up the sign-out button.
        Button buttonSignOut = (Button) findViewById(R.id.sign_out_button);

        buttonSignOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugLog.debug(logTag, "onClick");
                Intent intent = null;
                // currentDocument decides where sign-out leads. In-app purchasable documents open
                // the purchase screen with the account extra set to true.
                if (AccessChecker.allowsInAppPurchase(currentDocument)) {
                    // starts the in-app purchase activity in account mode
                    intent = new Intent(ManageAccountActivity.this, InAppPurchaseActivity.class);
                    intent.putExtra("account", true);
                } else {
                    // else starts the sign-in activity
                    intent = new Intent(ManageAccountActivity.this, SubMgmtLoginActivity.class);
                }
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the next screen
                // does not return to it.
                finish();
            }
        });

        // Set up the contact us link.
        String contactLink = BrowserActivity.buildLink(getLorsaviaApplication().getCollection()
                .getContactUs(), getString(R.string.contact_us));
        String contactUs = getString(R.string.questions) + " " + contactLink;
        TextView contact = (TextView) findViewById(R.id.contact_us_view);
        // LinkMovementMethod makes the link in the HTML text respond to taps.
        contact.setMovementMethod(LinkMovementMethod.getInstance());
        contact.setText(Html.fromHtml(contactUs), TextView.BufferType.SPANNABLE);
    }
}
