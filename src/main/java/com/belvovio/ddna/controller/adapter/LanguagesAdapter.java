/*
 * Shows labels as single-choice rows and checks the one that equals selectedLanguage, ignoring
 * case. Both setters refresh the list, and setLanguages copies the given list, so later changes to
 * the caller's list do not change the rows.
 */
package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of country/language labels; the selected label is shown checked.
 */
public class LanguagesAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so the list shows nothing until setLanguages is called.
     */
    private List<String> languages = new ArrayList<>();
    /**
     * Null until set; equalsIgnoreCase(null) is false, so then no row is checked.
     */
    private String selectedLanguage;

    public LanguagesAdapter(Context context) {
        this.context = context;
    }

    public void setLanguages(List<String> languages) {
        this.languages = new ArrayList<>(languages);
        notifyDataSetChanged();
    }

    public void setSelectedLanguage(String selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public String getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the platform single-choice layout having a CheckedTextView as its
        // root.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        String language = getItem(position);
        view.setText(language);
        view.setChecked(language.equalsIgnoreCase(selectedLanguage));
        return view;
    }
}
