/*
 * Starts ShowMessageActivity under Robolectric with the extras ERROR, MESSAGE and, when given,
 * backtohome, then checks what it shows and what its back button does. The helper open builds the
 * intent and runs the activity through setup, and text reads a TextView by id. An error must pick
 * the KO title and show the message unchanged. A success must pick the OK title and show the OK
 * text, a newline and the message. Back either finishes with RESULT_CANCELED and goHome false, or
 * starts HomeActivity.
 */
package com.belvovio.ddna.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.belvovio.ddna.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
// Bit4Application joins the build with the core; until then a plain Application hosts the test
@Config(application = android.app.Application.class)
public class ShowMessageActivityTest {

    // The extras as TaskActivity.showMessage(message, error, backToHome) puts them
    private static ShowMessageActivity open(boolean error, String message, Boolean backToHome) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMessageActivity.class);
        intent.putExtra("ERROR", error);
        intent.putExtra("MESSAGE", message);
        // backtohome is left out when null, so a test can cover an intent without that extra, as
        // errorAndMessageAreShown does.
        if (backToHome != null) {
            intent.putExtra("backtohome", backToHome);
        }
        ActivityController<ShowMessageActivity> controller = Robolectric.buildActivity(ShowMessageActivity.class, intent);
        // setup runs create, start, resume and makes the activity visible, so its views are laid
        // out before get returns it.
        return controller.setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void errorAndMessageAreShown() {
        ShowMessageActivity activity = open(true, "Card not found", null);
        assertEquals(activity.getString(R.string.title_activity_show_message_KO), text(activity, R.id.title));
        assertEquals("Card not found", text(activity, R.id.messageTextView));

        activity = open(false, "signed.pdf", null);
        assertEquals(activity.getString(R.string.title_activity_show_message_OK), text(activity, R.id.title));
        // On success the text is the OK string, a newline and the message: for signed.pdf, the OK
        // string followed by "\nsigned.pdf".
        assertEquals(activity.getString(R.string.activity_show_message_OK) + "\nsigned.pdf", text(activity, R.id.messageTextView));
    }

    @Test
    public void backReturnsTheResultToTheCaller() {
        ShowMessageActivity activity = open(true, "Wrong PIN", false);
        activity.findViewById(R.id.backButton).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // The default true makes this fail if goHome is missing, so the check proves the extra is
        // present and false.
        assertFalse(shadow.getResultIntent().getBooleanExtra("goHome", true));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backToHomeOpensTheHomeScreen() {
        // An empty message is enough, since only the effect of the back button is checked.
        ShowMessageActivity activity = open(false, "", true);
        activity.findViewById(R.id.backButton).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.belvovio.ddna.HomeActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
