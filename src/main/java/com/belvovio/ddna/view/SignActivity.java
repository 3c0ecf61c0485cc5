/*
 * Lets the user pick how to sign one file and then hands the choice to FileSignerActivity.
 * onCreate finds the file from a "ddnasign" URI or the EXTRA_STREAM extra, reads its size on a
 * background task and builds the format tabs from the MIME type and configuration: PAdES for PDFs,
 * CAdES always, XAdES unless ECC signing is supported. It also sets up the optional timestamp
 * switch, provider spinner and LTV row. The sign button packs tab, file, graphic-signature,
 * geocoding and timestamp choices into extras. The externalActivityCalled flag decides whether
 * results, errors and cancellation are returned to the caller through setResult and finish.
 */
package com.belvovio.ddna.view;

import dagger.hilt.android.AndroidEntryPoint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.utils.TimestampUIUtility;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

@AndroidEntryPoint(GraphSignSettingBaseActivity.class)
public class SignActivity extends Hilt_SignActivity implements View.OnClickListener {

    public static final String LOG_TAG = SignActivity.class.getSimpleName();
    /**
     * Extra key under which the sign intent carries the value of getLocationInfo().
     */
    public static final String GEOCODING_EXTRA = "LOCATION";
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 35;
    /**
     * When a result arrives with this code, onActivityResult reloads the providers and refreshes
     * the timestamp views instead of forwarding the result.
     */
    private static final int REQUEST_CODE_ADD_TIMESTAMP_PROVIDER = 50001;
    // reference to the file to be signed
    private Uri file_uri;

    // reference to the tab host used to select the type of signature
    // (pades,cades,xades)
    private TabHost tabhost;

    // the mime type of the selected file
    private String mime_type;
    /**
     * Created in CheckFileTask.onPreExecute and dismissed at the end of doInBackground and again
     * in onPostExecute, so the null checks guard the dismiss calls.
     */
    private CustomProgressDialog _pd = null;
    private String errorMsg;
    /**
     * Set only when the activity was started with a "ddnasign" URI; it switches results, read
     * errors and the back action to setResult plus finish.
     */
    private boolean externalActivityCalled;
    private boolean backToHome;
    /**
     * Hilt fills this during super.onCreate, so onCreate can query it right after that call.
     */
    @Inject TimestampProviderRepository timestampProviderRepository;
    /**
     * The timestamp views stay null when timestamps are unsupported, and the LTV views stay null
     * when LTV is disabled; the sign click null-checks switchTimestamp and ltv_switch for that
     * reason.
     */
    private LinearLayout ltvLayout;
    private SwitchCompat switchTimestamp;
    private SwitchCompat ltv_switch;
    private Spinner spinnerTimestampProvider;
    private View containerTimestampProviders;
    private View containerTimestamp;

    @Override
    public void setupHeader(boolean back_button) {
        super.setupHeader(back_button);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        // A fresh configuration for each creation; every sign click clears or sets its timestamp
        // provider and sends it as the "signature_configuration" extra.
        signatureConfiguration = new SignatureConfiguration();
        super.setupGraphicSignatureRequest(savedInstanceState);
        setupHeader(true);

        containerTimestamp = findViewById(R.id.containerTimestamp);
        if (ConfigurationManager.isTimestampSupported(this)) {
            containerTimestamp.setVisibility(View.VISIBLE);
            containerTimestampProviders = findViewById(R.id.containerTimestampProviders);
            switchTimestamp = findViewById(R.id.switchTimestamp);
            spinnerTimestampProvider = findViewById(R.id.spinnerTimestampProvider);

            if (ConfigurationManager.isLTVEnabled(this)){
                 ltvLayout = findViewById(R.id.ltvLayout);
                 ltv_switch = findViewById(R.id.ltv_switch);
            }

            // With no static timestamp URL and no saved provider there is nothing to timestamp
            // with, so the switch is disabled.
            if ((ConfigurationManager.getStaticTimestamp(this).equals("") && timestampProviderRepository.count() == 0)) {
                switchTimestamp.setEnabled(false);
            }

            // The adapter must be in place before the visibility checks, because those read the
            // switch and the provider count.
            loadTimestampProviders();
            configureTimestampUI();
            configureTimestampProvidersContainer();
        } else {
            containerTimestamp.setVisibility(View.GONE);
        }

        Intent fired_intent = getIntent();

        // Without a signing profile the activity ends at once with NO_PROFILE_ERROR, before any
        // file or tab handling.
        if (!PrefUtils.hasProfiles()) {
            setResult(Constants.NO_PROFILE_ERROR);
            finish();
            return;
        }

        backToHome = fired_intent.getBooleanExtra("backtohome", false);

        Button sign_button = findViewById(R.id.sign_button);
        boolean tab_bar_enabled = false;

        tabhost = findViewById(R.id.tabHost);
        tabhost.setup();

        try {
            // toUri(0) turns the whole intent into a string whose scheme comes from the intent's
            // data, so a "ddnasign" launch can be told apart from a share intent.
            file_uri = Uri.parse(fired_intent.toUri(0));

            if (file_uri!=null && file_uri.getScheme()!=null && file_uri.getScheme().equals("ddnasign")) {
                // Canonical paths that fall inside the app's private data directory are refused
                // with FILE_READ_ERROR.
                if (isInsideAppData(new File(file_uri.getPath()))) {
                    setResult(Constants.FILE_READ_ERROR);
                    finish();
                    return;
                }
                file_uri = Uri.parse("file://"+file_uri.getPath());
                mime_type = FileUtils.getMimeType(new File(file_uri.getPath()));
                externalActivityCalled = true;
            }
            else {
                // Other launches carry the file as EXTRA_STREAM. If the intent has no extras, the
                // exception lands in the catch below and leaves file_uri null.
                file_uri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);

                mime_type = (String) getIntent().getExtras().get("mime_type");

                // An explicit "mime_type" extra wins over the intent's own type.
                if (mime_type==null)
                    mime_type = getIntent().getType();
            }
        }
        catch (Exception e) {
            // Any failure while reading the intent leaves file_uri null, and checkData still runs
            // with it.
            CrashHandler.logException(e);
            e.printStackTrace();
            file_uri = null;
        }

        // An external launch counts as tab bar enabled, so the bottom navigation below is injected
        // only for in-app launches without the "tab_bar" extra.
        tab_bar_enabled = fired_intent.getBooleanExtra("tab_bar",false) || externalActivityCalled;

        if (!tab_bar_enabled) {
            injectTabBar(R.id.bottom_navigation,true);
        }

        checkData(this,file_uri);

        boolean isPdf = "application/pdf".equalsIgnoreCase(mime_type);
        boolean isXml = ("text/xml".equals(mime_type) || "application/xml".equals(mime_type));

        // The PAdES tab exists only for PDFs; otherwise its content is hidden and CAdES becomes
        // the first and default tab.
        if (isPdf) {

            TabHost.TabSpec pades = tabhost.newTabSpec("pades");
            pades.setContent(R.id.tab1);

            pades.setIndicator(getString(R.string.radio_pades_title));
            tabhost.addTab(pades);
        }
        else {
            findViewById(R.id.tab1).setVisibility(View.GONE);
        }

        TabHost.TabSpec cades = tabhost.newTabSpec("cades");
        cades.setContent(R.id.tab2);
        cades.setIndicator(getString(R.string.radio_cades_title));
        tabhost.addTab(cades);

        // XAdES is offered only when ECC signing is not supported, and its content is hidden
        // otherwise.
        if (!ConfigurationManager.isECCSignSupported(this)) {
            TabHost.TabSpec xades = tabhost.newTabSpec("xades");
            xades.setContent(R.id.tab3);
            xades.setIndicator(getString(R.string.radio_xades_title));
            tabhost.addTab(xades);
        }
        else {
            findViewById(R.id.tab3).setVisibility(View.GONE);
        }


        GraphicUtils.setTabhostGraphics(this, tabhost);

        // Tab styling depends on which tab is selected, so it is reapplied on every change.
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                GraphicUtils.setTabhostGraphics(SignActivity.this, tabhost);
            }
        });

        // Under ECC signing the PAdES switch and the geocoding row are hidden too.
        if (ConfigurationManager.isECCSignSupported(this)) {
            findViewById(R.id.pades_switch).setVisibility(View.GONE);
            findViewById(R.id.geocodinglayout).setVisibility(View.GONE);

        }

        // A final copy so the anonymous click listener can read it.
        final boolean tab_bar_enabled_final = tab_bar_enabled;

        sign_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Creating a new intent to be fired for signing the file
                Intent signDocument = new Intent(SignActivity.this,FileSignerActivity.class);

                // putting inside the configured data
                signDocument.putExtra("mime_type", mime_type);
                signDocument.putExtra("backtohome", backToHome);
                signDocument.putExtra("external_activity_called", externalActivityCalled);
                signDocument.putExtra("signature_type",tabhost.getCurrentTabTag());
                // The graphic signature is requested for PAdES and CAdES but never for the XAdES
                // tab.
                signDocument.putExtra("graphic_signature", isGraphicSignatureRequested() && !tabhost.getCurrentTabTag().equals("xades"));
                signDocument.putExtra("graphic_signature_with_logo", ConfigurationManager.isGraphicSignatureWithLogo(SignActivity.this));
                signDocument.putExtra(Intent.EXTRA_STREAM, file_uri);
                signDocument.putExtra("tab_bar",tab_bar_enabled_final);

                signDocument.putExtra(SignActivity.GEOCODING_EXTRA, getLocationInfo());

                // Cleared first so a provider chosen on an earlier click does not remain when the
                // switch is now off or the selection is empty.
                signatureConfiguration.setTimestampProviderModel(null);
                if (switchTimestamp!=null && switchTimestamp.isChecked()) {

                    boolean ltv = ltv_switch != null && ltv_switch.isChecked();

                    // With no static URL the spinner choice is used, and nothing is attached when
                    // the spinner is empty. A configured static URL instead becomes an ad hoc
                    // provider model that carries the LTV flag.
                    if (ConfigurationManager.getStaticTimestamp(SignActivity.this).equals("")) {
                        if (selectionIsValid()) {
                            TimestampProviderModel timestampProviderModel = (TimestampProviderModel) spinnerTimestampProvider.getSelectedItem();
                            timestampProviderModel.setUseLTV(ltv);
                            signDocument.putExtra("timestamp_provider", timestampProviderModel);
                            signatureConfiguration.setTimestampProviderModel(timestampProviderModel);
                        }
                    } else {
                        TimestampProviderModel timestampProviderModel = new TimestampProviderModel("", ConfigurationManager.getStaticTimestamp(SignActivity.this), "", "", "", false, ltv);
                        signDocument.putExtra("timestamp_provider", timestampProviderModel);
                        signatureConfiguration.setTimestampProviderModel(timestampProviderModel);
                    }
                }
                signDocument.putExtra("signature_configuration", signatureConfiguration);

                signDocument.setAction(signDocument.getAction());
                signDocument.setType(signDocument.getType());

                try {
                    // External launches wait for the signer's result so onActivityResult can pass
                    // it on to the caller.
                    if (externalActivityCalled)
                        startActivityForResult(signDocument, Constants.SIGN_REQUEST_CODE);
                    else
                        startActivity(signDocument);
                }
                catch (Exception e) {
                    CrashHandler.logException(e);
                    Logger.error(LOG_TAG,e.getMessage());
                }
            }
        });

        FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls),getApplicationContext());
    }

    /**
     * getSelectedItem returns null when the adapter holds no providers.
     */
    private boolean selectionIsValid() {
        return spinnerTimestampProvider.getSelectedItem()!=null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With dataDir
     * /data/user/0/app, /data/user/0/app/files/x matches but /data/user/0/appx does not, because
     * of the separator. An IOException counts as inside, so the file is refused.
     */
    private boolean isInsideAppData(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Preselects the last used provider by its index in the full list, found with equals.
     */
    private void loadTimestampProviders() {
        spinnerTimestampProvider.setAdapter(TimestampUIUtility.createTimestampProvidersAdapter(this, timestampProviderRepository.getAll()));
        if (timestampProviderRepository.getLastUsedProvider() != null)
            spinnerTimestampProvider.setSelection(timestampProviderRepository.getAll().indexOf(timestampProviderRepository.getLastUsedProvider()));
    }

    /**
     * The provider list is shown only when the switch is on, at least one provider exists and no
     * static URL overrides the choice.
     */
    private void configureTimestampProvidersContainer() {
        containerTimestampProviders.setVisibility(switchTimestamp.isChecked() && timestampProviderRepository.count() > 0 && ConfigurationManager.getStaticTimestamp(this).equals("") ? View.VISIBLE : View.GONE );
    }

    /**
     * Every switch toggle reruns both methods, keeping the provider list and the LTV row in step
     * with the switch.
     */
    private void configureTimestampUI() {
        switchTimestamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                configureTimestampProvidersContainer();
                configureTimestampUI();
            }
        });

        // With no providers and the switch on, the LTV row is shown only if a static URL exists
        // and LTV is enabled. In every other case, enabled LTV alone decides: row shown when
        // checked, and hidden and unchecked when not.
        if( timestampProviderRepository.count() <= 0 && switchTimestamp.isChecked() ) {
            if (!ConfigurationManager.getStaticTimestamp(this).equals("") && ConfigurationManager.isLTVEnabled(this)) {
                if (switchTimestamp.isChecked()) {
                    ltvLayout.setVisibility(View.VISIBLE);
                } else {
                    ltvLayout.setVisibility(View.GONE);
                    ltv_switch.setChecked(false);
                }
            }
        }
        else if (ConfigurationManager.isLTVEnabled(this)) {
            if (switchTimestamp.isChecked()) {
                ltvLayout.setVisibility(View.VISIBLE);
            } else {
                ltvLayout.setVisibility(View.GONE);
                ltv_switch.setChecked(false);
            }
        }

    }

    /**
     * Opens the URI read-only only to learn its size, then writes name, type and size into the
     * views on the UI thread. A read failure ends an external launch with FILE_READ_ERROR and
     * shows a message otherwise.
     */
    protected void checkData(final Context ctx, final Uri uri) {

        class CheckFileTask extends AsyncTask<String, Integer, Boolean> {

            @Override
            protected void onPreExecute() {

                _pd = new CustomProgressDialog(SignActivity.this);
                _pd.setCanceledOnTouchOutside(false);
                _pd.setMessage(SignActivity.this.getString(R.string.loading_file));
                _pd.setCancelable(false);
                _pd.show();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (_pd != null) _pd.dismiss();
            }

            @Override
            protected Boolean doInBackground(String... params) {

                ContentResolver contentResolver = getContentResolver();

                try {
                    // getStatSize is read only when a descriptor is returned; otherwise the size
                    // stays 0.
                    final ParcelFileDescriptor fd = contentResolver.openFileDescriptor(uri, "r");

                    long fsize = 0;

                    if (fd != null)
                        fsize = fd.getStatSize();

                    // A final copy for the Runnable below.
                    final long fileSize = fsize;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            TextView textFile = findViewById(R.id.fileName);
                            textFile.setText(FileUtils.getFileName(ctx, file_uri));
                            TextView typeFile = findViewById(R.id.fileType);
                            typeFile.setText(mime_type);

                            TextView sizeFile = findViewById(R.id.fileSize);

                            // Integer division in KB, e.g. 1536 bytes shows as "1 KB".
                            if (sizeFile != null)
                                sizeFile.setText(Integer.toString((int) fileSize / 1024) + " KB");
                        }
                    });


                } catch (IOException e) {

                    CrashHandler.logException(e);
                    e.printStackTrace();

                    errorMsg = e.getMessage();

                    // This storage connection failure is replaced by the localized "file not
                    // downloaded" text, formatted with an empty argument.
                    if (e.getMessage().equals("StorageFileLoadException[connection_failure]"))
                        errorMsg = String.format(getString(R.string.file_not_downloaded), "");

                    if (externalActivityCalled) {
                        setResult(Constants.FILE_READ_ERROR);

                        finish();
                    } else {
                        showMessage(errorMsg, true, true);
                    }

                }

                if (_pd != null) _pd.dismiss();


                // Always reports success; errors are handled inside the catch instead.
                return true;
            }

        }

        new CheckFileTask().execute();
    }

    private void showSnackbar(int message, int buttonText, View.OnClickListener runnable) {
        Snackbar.make(findViewById(android.R.id.content), getString(message), Snackbar.LENGTH_LONG)
                .setAction(getString(buttonText),runnable)
                .show();
    }

    /*
     * Cancels the operation when exiting from current activity
     */
    @Override
    public void onBackPressed(View v) {

        // A caller that launched this activity externally receives OPERATION_CANCELED.
        if (externalActivityCalled) {
            setResult(Constants.OPERATION_CANCELED);
            finish();
        }
        else super.onBackPressed(v);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from adding a provider reloads the spinner and reapplies both visibility
        // rules.
        if (requestCode == REQUEST_CODE_ADD_TIMESTAMP_PROVIDER) {
            loadTimestampProviders();

            configureTimestampUI();
            configureTimestampProvidersContainer();
        } else {
            // Any other result, normally the signer's, is forwarded unchanged to an external
            // caller, and this activity then closes.
            if (externalActivityCalled) {
                setResult(resultCode,data);

                finish();
            }
        }
    }

    @Override
    public void onGraphicSignatureChanged(boolean requested) {
        // Stores the graphic signature choice in preferences so it carries over to later launches.
        PrefUtils.setGraphicSignatureRequested(requested);
    }

    @Override
    public void onAutomaticGeocodingChanged(boolean requested) {
        // Stores the automatic geocoding choice in preferences so it carries over to later
        // launches.
        PrefUtils.setAutomaticGeocodingRequested(requested);
    }


    @Override
    public void onClick(View v) {

    }

    public void sign(View view) {

    }
}
