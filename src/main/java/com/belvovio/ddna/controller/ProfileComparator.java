package com.belvovio.ddna.controller;

import com.belvovio.ddna.model.Profile;

import java.util.Comparator;

/**
 * Orders profiles by name, ignoring case. With currentFirst the current profile comes before all
 * others, so that a chooser starts on the profile used last.
 */
public class ProfileComparator implements Comparator<Profile> {

    private final boolean currentFirst;

    public ProfileComparator(boolean currentFirst) {
        this.currentFirst = currentFirst;
    }

    @Override
    public int compare(Profile p1, Profile p2) {
        if (currentFirst) {
            boolean c1 = Boolean.TRUE.equals(p1.isCurrent());
            boolean c2 = Boolean.TRUE.equals(p2.isCurrent());
            if (c1 != c2) return c1 ? -1 : 1;
        }
        return p1.getName().compareToIgnoreCase(p2.getName());
    }
}
