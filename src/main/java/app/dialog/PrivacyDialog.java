/*
 * Shows the user agreement text with its key terms highlighted as clickable spans, and reports
 * agree or disagree to a listener. The terms come from #-delimited markers in a separate hint
 * string. Each term is located in the agreement text, colored blue and given a PrivacyLinkSpan.
 * The two buttons route through onClick, which separates them by view id.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valdavex.lanshare.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.base.BaseDialog;

public class PrivacyDialog extends BaseDialog implements View.OnClickListener {

    public interface PrivacyListener {
        void onResult(boolean agreed);
    }

    public PrivacyListener listener;

    public LinearLayout agreeLayout;
    public LinearLayout disagreeLayout;

    public PrivacyDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_dialog);

        agreeLayout = findViewById(R.id.privacy_layout_agree);
        disagreeLayout = findViewById(R.id.privacy_layout_disagree);

        // The agree button takes the initial focus.
        agreeLayout.requestFocus();

        TextView messageText = findViewById(R.id.privacy_text);
        String content = getContext().getString(R.string.user_greement);
        String hint = getContext().getString(R.string.user_greement_hint);
        // Captures text between two # signs that contains no # or |. For example, a hint "#Terms#
        // and #Privacy#" yields Terms, then Privacy.
        Pattern pattern = Pattern.compile("#([^\\#|]+)#");
        SpannableString spannable = new SpannableString(content);
        Matcher matcher = pattern.matcher(hint);
        // LinkMovementMethod is installed only when at least one marker exists, which lets the
        // spans receive taps. reset rewinds the matcher, because this find already consumed the
        // first match.
        if (matcher.find()) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            matcher.reset();
        }
        // Each #...# marker in the hint becomes a blue clickable span in the content
        while (matcher.find()) {
            String term = matcher.group(1);
            // Only the first occurrence in the content is styled. The term must appear there,
            // because indexOf returns -1 otherwise and setSpan throws for a negative start.
            int start = content.indexOf(term);
            int end = start + term.length();
            spannable.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new PrivacyLinkSpan(this, term), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        messageText.setText(spannable);
        // This color is used behind a span while it is being pressed.
        messageText.setHighlightColor(getContext().getResources().getColor(R.color.textColor));
        agreeLayout.setOnClickListener(this);
        disagreeLayout.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Neither branch dismisses the dialog here. The choice is only passed to the listener, if
        // one is set.
        switch (v.getId()) {
            case R.id.privacy_layout_agree:
                if (listener != null) listener.onResult(true);
                break;
            case R.id.privacy_layout_disagree:
                if (listener != null) listener.onResult(false);
                break;
        }
    }
}
