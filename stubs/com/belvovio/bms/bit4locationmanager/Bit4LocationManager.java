// Stand-in for the maker's location library (bms), bit4locationmanager.Bit4LocationManager: hands
// the work on to the manager it is built with.
package com.belvovio.bms.bit4locationmanager;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.belvovio.bms.bit4locationmanager.google.Bit4LocationManagerGoogle;
import com.belvovio.bms.core.tasks.Task;

public class Bit4LocationManager {

    private final Context context;
    private final Bit4LocationManagerGoogle manager;

    private Bit4LocationManager(Context context, Bit4LocationManagerGoogle manager) {
        this.context = context;
        this.manager = manager;
    }

    /** The newest location the device knows, or null when it knows none. */
    public Task<Location> getLastLocation() {
        return new Task<>(() -> manager.getLastLocation(context));
    }

    /** Asks the user to turn location on; the answer comes to the activity's onActivityResult. */
    public Task<Void> showEnableGeolocationPopup(Activity activity, int requestCode) {
        return new Task<>(() -> {
            manager.showEnableGeolocationPopup(activity, requestCode);
            return null;
        });
    }

    public static class Builder {
        private Context context;
        private Bit4LocationManagerGoogle manager;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder manager(Bit4LocationManagerGoogle manager) {
            this.manager = manager;
            return this;
        }

        public Bit4LocationManager build() {
            return new Bit4LocationManager(context, manager);
        }
    }
}
