/*
 * Shows a members-only notice in a WebView and collects an e-mail style username. The notice is a
 * string resource whose s1/s2 markers are replaced by a subscribe link built from the
 * application's base URL, and it is styled with the TextView's default text color. Back returns
 * the username with RESULT_FIRST_USER only when it has an '@' after its first character and
 * differs from the prefilled value.
 */
package se.drarefen.base.downloadbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

public class MembersOnlyActivity extends Activity {

    protected String savedUsername = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resources2.LayoutRes.members_only);
        TextView textView = (TextView) findViewById(Resources2.IdRes.members_only_textview);
        // Alpha is masked off so the color formats as six hex digits; 0xff333333 becomes 333333.
        int textColor = textView.getTextColors().getDefaultColor() & 0xffffff;

        WebView webview = (WebView) findViewById(Resources2.IdRes.members_only_webview);
        // A transparent background lets the page blend with the layout.
        webview.setBackgroundColor(0);
        DownloadApplication app = (DownloadApplication) this.getApplication();

        StringBuilder text = new StringBuilder(1000)
            .append("<html><head><style type=\"text/css\">body { color: #")
            .append(String.format("%06x", textColor))
            .append(";}</style></head><body>");

        StringBuilder translatedText =
            new StringBuilder(getString(Resources2.StringRes.members_only_description));

        StringBuilder subscribe = new StringBuilder("<a href=\"")
                                    .append(app.getBaseUrl());
        DownloadApplication.appendSubscribePath(subscribe);
        subscribe.append("\">");
        // The markers include their adjoining space, so that space is replaced along with them.
        DownloadBaseUtils.replaceWithString(translatedText, "s1 ", subscribe.toString());
        DownloadBaseUtils.replaceWithString(translatedText, " s2", "</a>");

        text.append(translatedText);
        text.append("</body></html>");

        webview.loadDataWithBaseURL(null, text.toString(), null, "utf-8", null);

        EditText input = (EditText) findViewById(Resources2.IdRes.username);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The prefilled value is also what the result is compared against on back.
        savedUsername = app.getCurrentFile();
        if (savedUsername != null && savedUsername.length() != 0) {
            input.setText(savedUsername);
        }
    }

    public @Override void onBackPressed() {
        String username = ((EditText) findViewById(Resources2.IdRes.username)).getText().toString();
        // Rejects empty input and input whose '@' is missing or first, such as "name" or "@x".
        if (username.length() == 0 || username.indexOf('@') <= 0) {
            setResult(RESULT_CANCELED);
        }
        else if (savedUsername == null || !savedUsername.equals(username)) {
            Intent intent = new Intent();
            intent.putExtra("se.drarefen.alfagrid.username", username);
            setResult(RESULT_FIRST_USER, intent);
        }
        else
            setResult(RESULT_CANCELED);
        finish();
    }
}
