package com.belvovio.ddna.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.ProfileComparator;
import com.belvovio.ddna.model.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists profiles (icon and name), sorted with the comparator it is given, so that a caller that
 * sorts its own copy with the same comparator finds the same profile at each position.
 */
public class ProfileAdapter extends CustomBaseAdapter<Profile> {

    private final ProfileComparator comparator;
    private int layoutResId = R.layout.profile_selection_list_item;

    public ProfileAdapter(Context context, ProfileComparator comparator) {
        super(context);
        this.comparator = comparator;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
        notifyDataSetChanged();
    }

    public void setProfiles(List<Profile> profiles) {
        items = new ArrayList<>(profiles);
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    /**
     * Profiles are found by name: a profile read back from storage is another object.
     */
    @Override
    public int getItemPosition(Profile profile) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(profile.getName()))
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutResId, parent, false);
        Profile profile = getItem(position);
        ((TextView) view.findViewById(R.id.profileName)).setText(profile.toString());
        ((ImageView) view.findViewById(R.id.profileIcon)).setImageDrawable(profile.getIcon());
        // A profile that can't be used now (a Bluetooth device out of reach) is shown faded.
        view.setAlpha(Boolean.FALSE.equals(profile.getEnabled()) ? 0.5f : 1f);
        return view;
    }
}
