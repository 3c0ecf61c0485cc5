/*
 * Settings screen where the user picks the country/language preference, opens timestamp settings
 * and manages the find-my-smartphone option and the graphic-signature and geocoding toggles from
 * the base class. onCreate shows or hides each section from ConfigurationManager flags and
 * PrefUtils values. The country list takes its labels from getCountryLabelByCountryCode. The
 * stored language code in PrefUtils is the shared state: list taps write it, the automatic switch
 * clears it, and onStart, onResume and updateCountrySelected read it back to refresh what is
 * shown. Back must be pressed twice within the configured period to leave.
 */
package com.belvovio.ddna.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.LanguagesAdapter;
import com.belvovio.ddna.controller.adapter.SettingsFindMeOptionsAdapter;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.LocalizedLabels;
import com.belvovio.ddna.timestamp.ui.settings.SettingsTimestampActivity;
import com.belvovio.ddna.view.selectcountry.SelectCountryActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends GraphSignSettingBaseActivity implements View.OnClickListener {
    private ViewGroup containerCountry;


    private TextView currLangDesc;
    private ListView langListView;
    private SwitchCompat isAutomatic;
    private LanguagesAdapter languagesAdapter;
    /**
     * Same order as the adapter's labels, so one list position indexes both.
     */
    private List<ConfigurationManager.COUNTRY> countries;

    private SettingsFindMeOptionsAdapter findMeOptionsAdapter;

    private Button buttonTimestampSettings;

    private LinearLayout oldCountryLayout;
    private LinearLayout newCountryLayout;


    private View prev = null;

    protected void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        setContentView(R.layout.activity_settings);
        signatureConfiguration = new SignatureConfiguration();
        super.setupGraphicSignatureRequest(savedInstanceStatus);

        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(false);

        containerCountry = findViewById(R.id.containerCountry);
        oldCountryLayout = findViewById(R.id.oldCountryLayout);
        newCountryLayout = findViewById(R.id.newCountryLayout);
        langListView = findViewById(R.id.languages);
        langListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        currLangDesc = findViewById(R.id.CurrentLanguageDesc);
        isAutomatic = findViewById(R.id.automaticLanguage);

        // Timestamp settings appear only when timestamps are supported and no static timestamp is
        // configured (null or empty); otherwise the section is hidden and the button listener is
        // never set.
        if (ConfigurationManager.isTimestampSupported(this) && (ConfigurationManager.getStaticTimestamp(this) == null || ConfigurationManager.getStaticTimestamp(this).equals(""))) {
            buttonTimestampSettings = (Button)findViewById(R.id.buttonTimestampSettings);
            buttonTimestampSettings.setOnClickListener(this);
            findViewById(R.id.timestampSettings).setVisibility(View.VISIBLE);
        }
        else findViewById(R.id.timestampSettings).setVisibility(View.GONE);
        
        if (ConfigurationManager.isCountrySelectionSupported(this)) {
            containerCountry.setVisibility(View.VISIBLE);

            // With forced country selection the old layout is always hidden, and the new one
            // appears only once a language code is stored.
            if (ConfigurationManager.isSelectCountryForcedEnabled(this)) {
                if (PrefUtils.getLanguage("").isEmpty()) {
                    newCountryLayout.setVisibility(View.GONE);
                } else {
                    newCountryLayout.setVisibility(View.VISIBLE);
                }

                oldCountryLayout.setVisibility(View.GONE);
                updateCountrySelected();
            }
        } else {
            containerCountry.setVisibility(View.GONE);
        }

        // Hide the first settings tab in the ECC version
        if (ConfigurationManager.isECCSignSupported(this)) {
            findViewById(R.id.tab1).setVisibility(View.GONE);
        }

        List<String> langs = new ArrayList<>();
        languagesAdapter = new LanguagesAdapter(this);
        langListView.setAdapter(languagesAdapter);
        // Labels are built in the same order as countries; a code with no remote labels and no
        // known match gets an empty label.
        countries = ConfigurationManager.getCountries(this, PrefUtils.getCachedDynamicLinksCountriesNames());
        for (ConfigurationManager.COUNTRY country: countries) {
            langs.add(getCountryLabelByCountryCode(country.name()));
        }
        languagesAdapter.setLanguages(langs);

        // Turning automatic off shows the list and checks the row whose label matches the stored
        // language's label. Turning it on hides the list, shows the device locale's country and
        // stores the empty string, which the rest of the screen treats as no choice.
        isAutomatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isAutomatic) {
                if (!isAutomatic) {
                    langListView.setVisibility(View.VISIBLE);
                    currLangDesc.setVisibility(View.GONE);
                    for (int i = 0; i < langListView.getCount(); i++) {
                        String current = (String) langListView.getItemAtPosition(i);
                        if (current.equalsIgnoreCase(getCountryLabelByCountryCode(PrefUtils.getLanguage("")))) {
                            langListView.setItemChecked(i, true);
                            langListView.deferNotifyDataSetChanged();
                        }
                    }
                } else {
                    langListView.setVisibility(View.INVISIBLE);
                    currLangDesc.setVisibility(View.VISIBLE);
                    currLangDesc.setText(String.format(getString(R.string.current_language_settings), Locale.getDefault().getDisplayCountry()));
                    PrefUtils.putLanguage("");
                }
            }
        });


        // Stores the code at the tapped position and highlights its label; position indexes
        // countries and langs alike because both were filled by the same loop.
        langListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefUtils.putLanguage(countries.get(position).name());
                languagesAdapter.setSelectedLanguage(langs.get(position));
            }
        });

        // A stored language turns the switch off, which runs the listener above if the switch was
        // on. With none stored, only the current-locale text is shown.
        if (!PrefUtils.getLanguage("").equals("")) {
            isAutomatic.setChecked(false);

        } else {
            currLangDesc.setVisibility(View.VISIBLE);
            currLangDesc.setText(String.format(getString(R.string.current_language_settings), Locale.getDefault().getDisplayCountry()));
        }

        // Applied after the labels are set, as the height is computed from the rows present.
        GraphicUtils.setListViewHeightBasedOnChildren(langListView);

        //Setup view for find me your smartphone option settings
        if (PrefUtils.getDDNAKeyProfile() != null) {
            ListView findMeOptionsList = findViewById(R.id.findMe_option_list_view);
            findMeOptionsAdapter = new SettingsFindMeOptionsAdapter();
            findMeOptionsList.setAdapter(findMeOptionsAdapter);
            findMeOptionsAdapter.setOnOptionChangedListener(new SettingsFindMeOptionsAdapter.OnOptionChangedListener() {
                @Override
                public void onFindSmartphoneOnOptionChanged(boolean newStatus) {
                    PrefUtils.setToggleStatusFindMeYourSmartphone(newStatus);
                    // Saves the new state and broadcasts a start or stop request for the
                    // foreground service, limited to this app's own package.
                    sendBroadcast(new Intent(newStatus ? "service_start_foreground" : "service_stop_foreground").setPackage(getPackageName()));
                }
            });
            GraphicUtils.setListViewHeightBasedOnItems(findMeOptionsList);
        } else {
            // Without a DDNA key profile the find-me tab is hidden and the adapter stays null.
            findViewById(R.id.tabFindMe).setVisibility(View.GONE);
        }

        FontUtils.setAllTextView(this, findViewById(R.id.fullscreen_content_controls));
    }

    /**
     * Opens country selection with runFromSettings set; onResume refreshes the shown country on
     * return.
     */
    public void goToSelectCountryActivity(View v) {
        Intent intent = new Intent(this, SelectCountryActivity.class);
        intent.putExtra("runFromSettings", true);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on each resume so a country chosen in SelectCountryActivity is shown on return.
        if (ConfigurationManager.isCountrySelectionSupported(this)) {
            if (ConfigurationManager.isSelectCountryForcedEnabled(this)) {
                if (newCountryLayout != null) {
                    updateCountrySelected();
                }
            }
        }
    }

    /**
     * Shows the stored code's label and, only when the stored flag URL is a valid URL, loads the
     * flag with Picasso; otherwise the previous image stays.
     */
    private void updateCountrySelected() {
        TextView countryName = newCountryLayout.findViewById(com.belvovio.uanataca.R.id.countryName);
        countryName.setText(getCountryLabelByCountryCode(PrefUtils.getLanguage("")));

        if (URLUtil.isValidUrl(PrefUtils.getSelectedLanguageFlagUrl(""))) {
            Picasso.get().load(PrefUtils.getSelectedLanguageFlagUrl("")).into((ImageView) newCountryLayout.findViewById(com.belvovio.uanataca.R.id.countryFlagImage));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Highlights the stored country's label; an empty code yields an empty label and nothing
        // is selected.
        String selectedCountry = getCountryLabelByCountryCode(PrefUtils.getLanguage(""));
        if (selectedCountry != null && !selectedCountry.isEmpty()) {
            languagesAdapter.setSelectedLanguage(selectedCountry);
        }

    }

    /**
     * Maps a country code to a display label. Cached remote labels win, picked by device language:
     * ES, IT or PT, and English otherwise; e.g. code IT on a Portuguese device returns the
     * Portuguese label. Without remote labels, known codes use local string resources, and an
     * empty or unknown code yields an empty string.
     */
    private String getCountryLabelByCountryCode(String countryCode) {
        if (countryCode.isEmpty()) {
            return "";
        }

        LocalizedLabels remoteLabels = PrefUtils.getRemoteLocalizedLabelsForCountry(countryCode);

        if (remoteLabels != null) {
            String language = Locale.getDefault().getLanguage().toUpperCase();

            switch (language) {
                case "ES":
                    return remoteLabels.getCountryLabelInEspanol();
                case "IT":
                    return remoteLabels.getCountryLabelInItalian();
                case "PT":
                    return remoteLabels.getCountryLabelInPortuguese();
                default:
                    return remoteLabels.getCountryLabelInEnglish();
            }
        }

        if (countryCode.equals(ConfigurationManager.COUNTRY.ES.name())) {
            return getString(R.string.Spagnolo);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.IT.name())) {
            return getString(R.string.Italiano);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.ES_GT.name())) {
            return getString(R.string.Es_Guatemala);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.ES_PE.name())) {
            return getString(R.string.Es_Peru);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.ES_DO.name())) {
            return getString(R.string.Es_Repubblica_Dominicana);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.EN_KY.name())) {
            return getString(R.string.En_Caymans);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.ES_EC.name())) {
            return getString(R.string.Es_Ecuador);
        } else if (countryCode.equals(ConfigurationManager.COUNTRY.ES_PY.name())) {
            return getString(R.string.Es_Paraguay);
        } else {
            return "";
        }
    }

    @Override
    public void setupHeader(boolean visible){
        super.setupHeader(visible);
    }

    @Override
    public void onBackPressed() {
        // on back pressed only if second click was before 2 seconds
        if (Constants.BACK_PRESSED_TIME + Constants.DOUBLE_BACK_PRESS_PERIOD > System.currentTimeMillis()) {
            super.onBackPressed();
            Constants.BACK_PRESSED_TIME = 0;
        }
        // on back pressed first time
        Constants.BACK_PRESSED_TIME = System.currentTimeMillis();
    }

    /**
     * Both toggles from the base class are persisted straight to PrefUtils.
     */
    @Override
    public void onGraphicSignatureChanged(boolean newStatus) {
        PrefUtils.setGraphicSignatureRequested(newStatus);
    }

    @Override
    public void onAutomaticGeocodingChanged(boolean newStatus) {
        PrefUtils.setAutomaticGeocodingRequested(newStatus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Only the timestamp button is handled here; it gets this listener only when its section
        // is shown.
        switch (v.getId()) {
            case R.id.buttonTimestampSettings: {
                startActivity(SettingsTimestampActivity.newIntent(this));
                break;
            }
        }
    }
}
