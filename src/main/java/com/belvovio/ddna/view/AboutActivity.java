/*
 * Shows the app's terms text or opens it in a browser. A privacy URL from preferences is used
 * first; when it is empty, the text comes from a string resource or a locale-specific asset file,
 * as ConfigurationManager decides. A value that looks like a web address is opened with an
 * ACTION_VIEW intent and the activity finishes. Any other value is shown in the license body, as
 * HTML when it contains a tag and as linkified plain text otherwise.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutActivity extends TaskActivity {


    @Override
    public void setupHeader(boolean isAuthRequired) {
        super.setupHeader(isAuthRequired);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAboutActivity();
    }

    private void showAboutActivity() {
        setContentView(R.layout.dialog_license);
        injectTabBar(R.id.bottom_navigation,true);
        setupHeader(true);
        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());

        String termsUrl = PrefUtils.getPrivacyUrl("");

        if (termsUrl.isEmpty()) {
            if (ConfigurationManager.loadTermsTextFromResources(this)) {
                termsUrl = getTermsStringFromResource();
            } else {
                termsUrl = getTermsStringFromAssets();
            }
        }

        if(termsUrl!=null) {
            // Either check alone is enough to treat the value as a link rather than as text.
            if (URLUtil.isValidUrl(termsUrl) || Patterns.WEB_URL.matcher(termsUrl).matches()) {
                String url = termsUrl;
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browseIntent);
                finish();
            } else {
                // Show the terms as HTML if they contain markup, otherwise as plain text
                final String HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
                // The pattern matches one tag: a '<', then quoted strings or characters other than
                // quotes and '>', then '>'. So '<b>' counts as markup, while 'a < b' with no
                // closing '>' stays plain text.
                Pattern pattern = Pattern.compile(HTML_TAG_PATTERN);
                Matcher matcher = pattern.matcher(termsUrl);
                final TextView termsTextView = (TextView) findViewById(R.id.licensebody);
                if (matcher.find()) {
                    termsTextView.setText(HtmlCompat.fromHtml(termsUrl, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    // Links come from the HTML anchors, made clickable by LinkMovementMethod, so
                    // auto-link detection is switched off.
                    termsTextView.setAutoLinkMask(0);
                } else {
                    termsTextView.setText(termsUrl);
                    // Plain text gets only web URLs turned into links.
                    LinkifyCompat.addLinks(termsTextView, Linkify.WEB_URLS);
                }
            }
        }
    }


    @Override
    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    private String getTermsStringFromAssets() {
        try {
            BufferedReader bufferedReader;
            // The 'pt' locale reads the English asset, and every other locale reads
            // terms_<locale>.txt, e.g. terms_es.txt for 'es'.
            if(getString(R.string.locale).equals("pt")) {
                bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("terms_en.txt")));
            }else{
               bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("terms_" + getString(R.string.locale) + ".txt")));
            }
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                // readLine strips line endings, so each line, including the last, gets a newline
                // back.
                stringBuilder.append("\n");
            }
            bufferedReader.close();
            String re = stringBuilder.toString();
            // Two-character backslash-n sequences in the file are also turned into real line
            // breaks.
            return re.replace("\\n", "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException such as a missing asset; the null result leaves the
        // license body unchanged.
        return null;
    }


    private String getTermsStringFromResource() {
        return  getString(R.string.license);
    }

}
