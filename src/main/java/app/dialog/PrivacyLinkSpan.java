/*
 * Opens PrivacyWebActivity for a clicked term and passes the page name in the extra "name".
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valdavex.lanshare.activity.web.PrivacyWebActivity;

import java.util.Locale;

/**
 * Clickable term in the agreement text. It opens the matching asset page: "User Agreement" opens
 * user_agreement.html.
 */
public final class PrivacyLinkSpan extends ClickableSpan {
    public final PrivacyDialog dialog;
    public final String term;

    public PrivacyLinkSpan(PrivacyDialog dialog, String term) {
        this.dialog = dialog;
        this.term = term;
    }

    @Override
    public void onClick(View widget) {
        Context context = dialog.getContext();
        Intent intent = new Intent(context, PrivacyWebActivity.class);
        // Trims the term, lower-cases it with Locale.ROOT so the result does not depend on the
        // device language, and swaps each space for an underscore. "Privacy Policy" becomes
        // privacy_policy.html, while a double space would give two underscores.
        intent.putExtra("name", term.trim().toLowerCase(Locale.ROOT).replace(' ', '_') + ".html");
        context.startActivity(intent);
    }
}
