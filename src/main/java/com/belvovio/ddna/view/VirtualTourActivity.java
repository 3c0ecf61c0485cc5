/*
 * Steps through a fixed list of tour pages, each a title and a text string resource, with one
 * button. The button advances and, on the last page, closes the screen. The current index is saved
 * in the instance state, so a rotation keeps the page.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvovio.ddna.R;

/**
 * A short tour of what the app does, one page at a time; the last page's button closes it.
 */
public class VirtualTourActivity extends TaskActivity {

    /**
     * One row per page: title resource first, text resource second.
     */
    private static final int[][] PAGES = {
            {R.string.virtual_tour_title_1, R.string.virtual_tour_text_1},
            {R.string.virtual_tour_title_2, R.string.virtual_tour_text_2},
            {R.string.virtual_tour_title_3, R.string.virtual_tour_text_3},
            {R.string.virtual_tour_title_4, R.string.virtual_tour_text_4},
    };
    private static final String STATE_PAGE = "page";

    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_tour);
        setupHeader(true);
        // getInt yields 0 when the key is absent, so a fresh start begins at the first page.
        page = savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE) : 0;
        findViewById(R.id.virtualTourNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four pages, index 3 is the last, where the button finishes instead of
                // advancing, so page never passes the array's end.
                if (page == PAGES.length - 1) {
                    finish();
                } else {
                    page++;
                    showPage();
                }
            }
        });
        showPage();
    }

    private void showPage() {
        ((TextView) findViewById(R.id.virtualTourTitle)).setText(PAGES[page][0]);
        ((TextView) findViewById(R.id.virtualTourText)).setText(PAGES[page][1]);
        ((Button) findViewById(R.id.virtualTourNext)).setText(page == PAGES.length - 1 ? R.string.ok : R.string.page_next);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }
}
