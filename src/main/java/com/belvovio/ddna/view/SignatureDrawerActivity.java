/*
 * Full-screen canvas where the user draws a handwritten signature or initials and gets the saved
 * image back as the activity result. onCreate snapshots the layout's constraints; onResume
 * restores that snapshot, starts a bouncing cursor hint and, when the intent carries
 * "DrawFullSignature", picks signature or initials mode and resizes the canvas after the next
 * layout pass. onDone rejects a blank canvas, saves the drawing and returns the string from
 * saveImage in "graphometric_signature", plus "DrawInitialsSignature" telling which mode was used.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.belvovio.bit4signtool.sign.views.SignatureDrawerView;
import com.belvovio.bit4utils.graphics.GraphicsUtils;
import com.belvovio.ddna.R;

public class SignatureDrawerActivity extends TaskActivity {

    private final static int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;

    private SignatureDrawerView drawerView;
    private ImageButton toolButton;
    private ImageView cursorView;
    /**
     * Signature mode is the default when the intent has no "DrawFullSignature" extra.
     */
    private SignatureDrawerView.CurrentLayout currentLayout = SignatureDrawerView.CurrentLayout.SIGNATURE;
    private ConstraintLayout constraintLayout;
    private ConstraintSet constraintSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_signature_drawer, null);
        setContentView(view);

        setupHeader(true);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        drawerView = (SignatureDrawerView) findViewById(R.id.drawerview);
        toolButton = (ImageButton) findViewById(R.id.buttontool);
        cursorView = (ImageView) findViewById(R.id.cursor);
        constraintLayout = (ConstraintLayout) findViewById(R.id.signview);
        constraintSet = new ConstraintSet();
        // The snapshot holds the constraints as first inflated, so each onResume can return to
        // this baseline before margins change.
        constraintSet.clone(constraintLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        TransitionManager.beginDelayedTransition(constraintLayout);

        constraintSet.applyTo(constraintLayout);
        // Turns 96 dp into pixels from the system density, e.g. 480 dpi / 160 = 3, giving 288 px
        // of downward travel.
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        float pixels = 96 * ((float) dpi / DisplayMetrics.DENSITY_DEFAULT);

        // Slides the cursor hint down by that amount over two seconds with a bounce.
        cursorView.animate()
                .translationYBy(Math.round(pixels))
                .setInterpolator(new AccelerateInterpolator())
                .setInterpolator(new BounceInterpolator())
                .setDuration(2000);

        // The mode changes only when the caller asks: true selects signature, false selects
        // initials, and the view is told before the layout is switched.
        if(getIntent().hasExtra("DrawFullSignature")){
            if(getIntent().getExtras().getBoolean("DrawFullSignature")){
                currentLayout = SignatureDrawerView.CurrentLayout.SIGNATURE;
            }else{
                currentLayout = SignatureDrawerView.CurrentLayout.INITIALS;
            }
            drawerView.setCurrentLayout(currentLayout);
            switchLayout();
        }
    }


    public void onCancel(View view) {
        finish();
    }

    public void onDone(View view) {
        // A blank canvas gives no result and no message; the screen simply stays open.
        if (!isSignatureNotEmpty()) {
            return;
        }

        try {
            // A SecurityException or IllegalArgumentException from saving is reported as a toast
            // and the activity stays open, so nothing is returned.
            String outputImage = drawerView.saveImage();
            Intent output = new Intent();
            output.putExtra("DrawInitialsSignature", currentLayout.equals(SignatureDrawerView.CurrentLayout.INITIALS));
            output.putExtra("graphometric_signature", outputImage);
            setResult(Activity.RESULT_OK, output);
            finish();
        } catch (SecurityException e) {
            Toast.makeText(this, "Missing permissions", Toast.LENGTH_LONG).show();
            return;
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "Unable to save image", Toast.LENGTH_LONG).show();
            return;
        }
    }

    public void onClear(View view) {
        runOnUiThread(new Runnable() {
            public void run() {
                drawerView.clear();
            }
        });
    }


    public void onTool(View view) {
        if (toolButton != null) {
            // switchCleaningMode returns whether the eraser is now active; the button then shows
            // the pen, i.e. the tool to switch back to.
            boolean isCleaning = drawerView.switchCleaningMode();
            toolButton.setImageResource(isCleaning ? R.drawable.pen : R.drawable.rubber);
        }
    }

    /**
     * Renders the view into a bitmap and compares it with a new bitmap of the same size and
     * config, which starts fully transparent; the canvas counts as not empty when the two differ.
     */
    private boolean isSignatureNotEmpty() {
        Bitmap viewBitmap = GraphicsUtils.loadBitmapFromView(drawerView);

        Bitmap emptyMask = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(),
                viewBitmap.getConfig());

        return !viewBitmap.sameAs(emptyMask);
    }

    /**
     * Waits for a global layout pass so the screen size is known, and removes the listener after
     * the first call so the resize runs once per switch.
     */
    private void switchLayout() {
        ViewTreeObserver vto = drawerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TextView title = (TextView) findViewById(R.id.navigationbartitle);

                TransitionManager.beginDelayedTransition(constraintLayout);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) constraintLayout.getLayoutParams();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;

                Resources resources = getResources();
                // Reads the platform's navigation bar height dimension to subtract it from the
                // screen width.
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                int bottombar_height = resources.getDimensionPixelSize(resourceId);

                if(currentLayout == SignatureDrawerView.CurrentLayout.INITIALS){
                    title.setText(R.string.create_signatureinitials);
                    // Initials get a quarter of the width left after the navigation bar as margin
                    // on each side, e.g. (1080 - 126) / 4 = 238 px, leaving 604 px of canvas;
                    // signature mode clears both margins.
                    int offset = (width - bottombar_height)/4;
                    params.setMarginStart(offset);
                    params.setMarginEnd(offset);
                    Log.e("DrawerView", String.valueOf(drawerView.getWidth()));
                    Log.e("Offset", String.valueOf(offset));

                }else{
                    title.setText(R.string.create_graphsignature);
                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                }

                constraintLayout.setLayoutParams(params);

                ViewTreeObserver obs = drawerView.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
    }

}
