/*
 * Builds the support screen. onCreate inflates the layout, adds the bottom tab bar, applies fonts,
 * shows the installed version name after a label, and then hides each contact option whose
 * ConfigurationManager flag is off. The public methods that take the clicked View start email, the
 * dialer, the browser or in-app screens, and browser links go through openUrlInBrowser so that
 * empty URLs are ignored. Back presses share a timestamp in Constants, so leaving the screen takes
 * two presses within Constants.DOUBLE_BACK_PRESS_PERIOD.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FontUtils;

public class SupportActivity extends TaskActivity {



    /**
     * Passes the flag unchanged to the inherited setupHeader.
     */
    @Override
    public void setupHeader(boolean upArrowEnabled) {
        super.setupHeader(upArrowEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        // shouldInject is true, but injectTabBar still skips the bar when the container already
        // holds a fragment, so the screen never gets a second bar.
        injectTabBar(R.id.bottom_navigation, true);

        FontUtils.setAllTextView(this, findViewById(R.id.fullscreen_content_controls));
        // Passing false sets up the header without an up arrow.
        setupHeader(false);
        PackageInfo pInfo = null;
        TextView textViewVersion = findViewById(R.id.version_textview);
        // If the lookup fails, the exception is reported and the label is blanked rather than
        // shown without a version. When it succeeds, a versionName of 2.1 gives the app_version
        // text followed directly by 2.1, since no separator is added here.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            textViewVersion.setText(getString(R.string.app_version) + version);
        } catch (PackageManager.NameNotFoundException e) {
            CrashHandler.logException(e);
            e.printStackTrace();
            textViewVersion.setText("");
        }

        // This must run after setContentView, because disableSupportItems looks up views in the
        // inflated layout.
        disableSupportItems();
    }

    /**
     * Each check is independent, and GONE removes an item from the layout so the remaining items
     * close the gap. An item whose flag is true keeps its inflated visibility.
     */
    private void disableSupportItems() {
        if (!ConfigurationManager.getShouldShowSendEmailInSupport(this))
            findViewById(R.id.Email).setVisibility(View.GONE);
        if (!ConfigurationManager.getShouldShowSupportServiceInSupport(this))
            findViewById(R.id.supportService).setVisibility(View.GONE);
        if (!ConfigurationManager.getShouldShowSupportNumber(this))
            findViewById(R.id.CONTACTS).setVisibility(View.GONE);
        if (!ConfigurationManager.getShouldShowVirtualTour(this))
            findViewById(R.id.VirtualTour).setVisibility(View.GONE);
        if (!ConfigurationManager.getShouldShowFAQInSupport(this))
            findViewById(R.id.faqContainer).setVisibility(View.GONE);
    }

    public void sendMail(View v) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps, and the recipient
        // comes only from the EXTRA_EMAIL array. The subject is the app name in square brackets
        // followed by the support request text.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.MailDescSupport)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" +  getString(R.string.app_name) + "] " +getString(R.string.support_request_email));

        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.support_request_email)));
    }

    public void callSupport(View v) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The whole string resource is parsed as the URI, so it must carry its own scheme.
        // ACTION_DIAL only fills in the dialer and does not place the call.
        intent.setData(Uri.parse(getString(R.string.NumberToCall)));
        startActivity(intent);
    }

    public void about(View v) {
        // This handler opens the FAQ URL in the browser, while legalNotes is the one that opens
        // AboutActivity.
        String url = getString(R.string.faq_url);
        openUrlInBrowser(url);
    }

    public void legalNotes(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void virtualTour(View v) {
        startActivity(new Intent(this, VirtualTourActivity.class));
    }

    public void supportServiceClick(View v) {
        String url = getString(R.string.support_services_url);
        // This is the same empty-string guard as openUrlInBrowser, written out inline.
        if (!url.isEmpty()) {
            Intent visitSite = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(visitSite);
        }
    }

    public void openFacebookUrl(View v){
        String url = ConfigurationManager.getFacebookUrl(this);
        openUrlInBrowser(url);
    }

    public void openTwitterUrl(View v){
        String url = ConfigurationManager.getTwitterUrl(this);
        openUrlInBrowser(url);
    }

    public void openLinkedInUrl(View v){
        String url = ConfigurationManager.getLinkedInUrl(this);
        openUrlInBrowser(url);
    }

    /**
     * An empty URL does nothing, so an unconfigured social link is a no-op. Any other value goes
     * to whichever app handles ACTION_VIEW for it.
     */
    private void openUrlInBrowser(String url) {
        if (!url.isEmpty()) {
            Intent visitSite = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(visitSite);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press stores the current time. A second press before that time plus the period
        // calls super and resets the stamp to 0, so the next press starts over. With a period of
        // 2000 ms, a press at 10000 followed by one at 11500 exits, because 12000 > 11500.
        if (Constants.BACK_PRESSED_TIME + Constants.DOUBLE_BACK_PRESS_PERIOD > System.currentTimeMillis()) {
            super.onBackPressed();
            Constants.BACK_PRESSED_TIME = 0;
        } else {
            Constants.BACK_PRESSED_TIME = System.currentTimeMillis();
        }
    }
}
