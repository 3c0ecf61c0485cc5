/*
 * Follows the real launch path under Robolectric, with native graphics so that views can be drawn
 * into a bitmap. The test asserts the manifest's Application class and resolves the package's
 * launcher intent. It expects MainActivity to go on to ProfileAuthenticationActivity, and then
 * passes that screen to show. show lays out the window at a fixed size, prints the texts that
 * collectTexts gathers and saves the picture as a PNG.
 */
package com.belvovio.ddna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvovio.ddna.view.MainActivity;
import com.belvovio.ddna.view.ProfileAuthenticationActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host does: the Application from the manifest, then the launcher activity
 * through its MAIN/LAUNCHER intent. Also the README's start command: it prints the texts of the screen
 * it reaches and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void firstStartWithoutProfileAsksForLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Bit4Application);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through its start-up callbacks; the activity it starts is
        // only recorded by the shadow, so the test builds that next screen itself.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileAuthenticationActivity.class.getName(), next.getComponent().getClassName());
        show(Robolectric.buildActivity(ProfileAuthenticationActivity.class, next).setup().get());
    }

    /** Prints the visible texts of the activity and writes its picture under target/. */
    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact 1080 by 1920 pixel measure and layout give the views real sizes, and the bitmap
        // uses the same size so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory; if target does not exist,
        // FileOutputStream throws and the test fails.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not visible is skipped together with its whole subtree. Empty text views
        // add nothing, and each text goes on its own indented line.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
