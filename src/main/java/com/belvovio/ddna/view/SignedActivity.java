/*
 * Confirmation screen shown after signing: it displays the name of the last signed file from
 * history and lets the user share it or leave. A detached timestamp is shared together with the
 * file whose path is the timestamp path without its extension. The tab bar is injected unless the
 * "tab_bar" extra is true, and the "backtohome" extra decides whether leaving starts the home
 * screen in a fresh task or closes all activities with finishAffinity.
 */
package com.belvovio.ddna.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.HistoryUtil;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;

import java.io.File;

public class SignedActivity extends TaskActivity {

    private boolean backToHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_skeleton);
        setupHeader(false);

        RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.content_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.content_signed, null);
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);

        final TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.title_activity_signed);

        Intent intent = this.getIntent();
        // Read once here; goToHomeFromButton uses it to choose between restarting home and closing
        // the app's activities.
        backToHome = intent.getBooleanExtra("backtohome", false);

        boolean tab_bar = intent.getBooleanExtra("tab_bar",false);
        if(!tab_bar){
            injectTabBar(R.id.bottom_navigation,true);
        }

        // The history lookup takes the timestamp setting into account; the returned file drives
        // both the name shown and what the share button sends.
        final File file = HistoryUtil.getLastSignedFile(this, ConfigurationManager.isTimestampSupported(this));

        LinearLayout buttonShare = (LinearLayout) findViewById(R.id.buttonSharelayout);
        buttonShare.setVisibility(View.VISIBLE);
        findViewById(R.id.buttonGoToMainlayout).setVisibility(View.VISIBLE);


        TextView fileNameTextview = (TextView)findViewById(R.id.fileNameView);
        fileNameTextview.setText(file.getName());
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A detached timestamp cannot be checked without its original, so both are
                    // shared: the timestamp file and its path with the extension removed.
                    if(FileUtils.isTimestampFileDetached(file.getAbsolutePath())){
                        String origfile = FileUtils.getFilePathWithoutExtension(file.getAbsolutePath());
                        ShareActivityHelper.share(SignedActivity.this, new String[]{file.getPath(), origfile});
                    }else{
                        ShareActivityHelper.share(SignedActivity.this, file.getPath());
                    }
                } catch (Exception e) {
                    CrashHandler.logException(e);
                    showMessage(e.getMessage(), true);
                }
            }
        });

        TextView signed_text = (TextView)findViewById(R.id.file_signed_text_view);
        signed_text.setText(Html.fromHtml(getString(R.string.file_signed_text)));

         FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
    }

    static String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String mimeType = null;

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
    }

    return mimeType == null? "*/*":mimeType;
}

    @Override
    public void onBackPressed(View view) {
        // The back action goes through the same choice as the home button rather than returning to
        // the signing screen.
        goToHomeFromButton(view);
    }

    @Override
    public void goToHome(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void goToHomeFromButton(View view) {
        // With "backtohome" set, home opens in a fresh task; otherwise finishAffinity closes this
        // activity and those below it in the task that share its affinity.
        if(backToHome){
            goToHome(view);
        }else{
            finishAffinity();
        }
    }
}
