/*
 * Checks the bottom bar's navigation, how the settings switches persist, the about and support
 * screens' content and links, and the graphic signature kept on a profile, all with screens built
 * through Robolectric.buildActivity. openTab starts from a fresh AboutActivity, clicks one bar
 * item and returns the intent it started, which the test either inspects or uses to build the next
 * screen. Persisted state is read back through PrefUtils. The graphic signature tests pass the
 * profile in the SELECTED_PROFILE extra and reload it from PrefUtils.loadProfiles after onSave.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bit4signtool.sign.views.SignatureDrawerView;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.HomeActivity;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.DDNAKeyBit4idProfile;
import com.belvovio.ddna.model.GraphicSignatureModel;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.view.graphicsignature.CreatePDFGraphicSignatureActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens of the bottom bar (settings, help and about), the login screen's links and the
 * graphic signature a profile gets from the drawing pad.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Clicks a tab of the bar on a fresh About screen and returns the intent it starts. */
    private static Intent openTab(int tab) {
        Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        host.findViewById(tab).performClick();
        // Opening another screen from the bar finishes the About screen.
        assertTrue(host.isFinishing());
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void eachTabOpensItsScreenAndSettingsExitOnTheSecondBack() {
        assertEquals(HomeActivity.class.getName(), openTab(R.id.NavBarHomeLayout).getComponent().getClassName());
        assertEquals(ProfileSelectionActivity.class.getName(), openTab(R.id.NavBarIdentityLayout).getComponent().getClassName());

        // Settings is built from the intent the bar started, so it gets that intent's extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openTab(R.id.NavBarSettingsLayout)).setup().get();
        // The first back press leaves the screen open; only the second one finishes it.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, openTab(R.id.NavBarHelpLayout)).setup().get();
        // legalNotes takes a view but is called with null here; it opens the About screen.
        support.legalNotes(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchesPersist() {
        // A key profile is saved before the screen is built; the first row of the find-me list is
        // then switched.
        PrefUtils.saveProfile(new DDNAKeyBit4idProfile("key", "00:11:22:33:44:66"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView findMeOptions = settings.findViewById(R.id.findMe_option_list_view);
        // The value is compared with the one read before the click, so the test holds whatever
        // state it starts in.
        boolean findMe = PrefUtils.getToggleStatusFindMeYourSmartphone();
        findMeOptions.getChildAt(0).findViewById(R.id.cellSwitch).performClick();
        assertEquals(!findMe, PrefUtils.getToggleStatusFindMeYourSmartphone());

        SwitchCompat graphicSignature = settings.findViewById(R.id.pades_switch);
        boolean before = PrefUtils.isGraphicSignatureRequested();
        graphicSignature.performClick();
        assertEquals(!before, PrefUtils.isGraphicSignatureRequested());
        // The geocoding layout follows the new switch state: VISIBLE once graphic signatures are
        // on, GONE once they are off.
        assertEquals(before ? View.GONE : View.VISIBLE, settings.findViewById(R.id.geocodinglayout).getVisibility());

        // A fresh screen must show the persisted value, not the earlier screen's.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(!before, ((SwitchCompat) settings.findViewById(R.id.pades_switch)).isChecked());
    }

    @Test
    public void aboutShowsTheTermsOrOpensThePrivacyUrl() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With no privacy URL set, About shows the license text.
        assertEquals(about.getString(R.string.license), ((TextView) about.findViewById(R.id.licensebody)).getText().toString());

        // Once a privacy URL is set, About opens it in a view intent and finishes.
        PrefUtils.setPrivacyUrl("http://127.0.0.1:8080/privacy");
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/privacy", browser.getDataString());
        assertTrue(about.isFinishing());
    }

    @Test
    public void supportAndLoginLinksCarryTheirValuesAndSupportShowsTheVersion() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals("Version 1.4.1", ((TextView) support.findViewById(R.id.version_textview)).getText().toString());
        support.findViewById(R.id.faqContainer).performClick();
        assertEquals("http://127.0.0.1:8080/pages/faq", shadowOf(support).getNextStartedActivity().getDataString());
        support.findViewById(R.id.Email).performClick();
        // The mail intent travels inside EXTRA_INTENT of the intent actually started, as a chooser
        // carries it.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[support@placeholder.invalid]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        support.findViewById(R.id.CONTACTS).performClick();
        assertEquals("tel:+000;placeholder", shadowOf(support).getNextStartedActivity().getDataString());

        ProfileAuthenticationActivity login = Robolectric.buildActivity(ProfileAuthenticationActivity.class).setup().get();
        // The login screen's link handlers are called directly, each with a null view.
        login.goToSignUp(null);
        assertEquals("http://127.0.0.1:8080/pages/signup", shadowOf(login).getNextStartedActivity().getDataString());
        login.goToForgotPassword(null);
        assertEquals("http://127.0.0.1:8080/pages/password", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void graphicSignatureOfAProfileStoredWithoutOneOpensAndIsSaved() throws Exception {
        JSONObject stored = new NFCProfile("Card", "1234").serialize();
        // The profile is stored without its graphic_signature key to check that it still loads and
        // saves.
        stored.remove("graphic_signature");            // as stored before profiles kept one
        // Writes the JSON array under "profiles" directly into the preferences; commit writes it
        // before the load below.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.DDNA_PREFERENCES, 0).edit()
                .putString("profiles", new JSONArray().put(stored).toString()).commit();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CreatePDFGraphicSignatureActivity.class)
                .putExtra(Constants.SELECTED_PROFILE, PrefUtils.loadProfiles().get(0));
        CreatePDFGraphicSignatureActivity create = Robolectric.buildActivity(CreatePDFGraphicSignatureActivity.class, start).setup().get();
        // Saving without choosing an image must still return RESULT_OK and store a default model.
        create.onSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The stored type must equal that of a fresh GraphicSignatureModel.
        assertEquals(new GraphicSignatureModel().getSignatureImageType(),
                PrefUtils.loadProfiles().get(0).getGraphicSignatureConfig().getSignatureImageType());
    }

    @Test
    public void drawnSignatureIsSavedForTheProfile() {
        Profile profile = new NFCProfile("Card", "1234");
        PrefUtils.saveProfile(profile);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CreatePDFGraphicSignatureActivity.class)
                .putExtra(Constants.SELECTED_PROFILE, profile);
        CreatePDFGraphicSignatureActivity create = Robolectric.buildActivity(CreatePDFGraphicSignatureActivity.class, start).setup().get();
        // Picking the signature type starts the drawer for a result, asking for the full
        // signature.
        create.findViewById(R.id.imageTypeSignature).performClick();
        Intent draw = shadowOf(create).getNextStartedActivityForResult().intent;
        assertTrue(draw.getBooleanExtra(Constants.GRAPHSIGN_GETFULLSIGNATURE, false));

        // visible() attaches the drawer's views to a window, so the pad can receive the touches
        // below.
        SignatureDrawerActivity drawer = Robolectric.buildActivity(SignatureDrawerActivity.class, draw).setup().visible().get();
        drawer.onDone(null);
        assertFalse("a blank pad is not saved", drawer.isFinishing());
        View pad = drawer.findViewById(R.id.drawerview);
        long now = SystemClock.uptimeMillis();
        // One stroke, down, move and up, all with the same timestamp.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
        // Robolectric's legacy graphics keep no pixels, so the pad's emptiness check can't see
        // the stroke: the result is the pad's image, as onDone hands it back.
        Intent drawn = new Intent().putExtra(Constants.GRAPHSIGN_INTENT_ID, ((SignatureDrawerView) pad).saveImage());

        // Hands the pad's image back as the drawer's result, then saves the profile.
        shadowOf(create).receiveResult(draw, Activity.RESULT_OK, drawn);
        create.onSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        GraphicSignatureModel stored = PrefUtils.loadProfiles().get(0).getGraphicSignatureConfig();
        // The profile now keeps the SIGNATURE type with an image set.
        assertEquals(SignatureImageType.SIGNATURE, stored.getSignatureImageType());
        assertNotNull(stored.getCurrentImage());
    }
}
