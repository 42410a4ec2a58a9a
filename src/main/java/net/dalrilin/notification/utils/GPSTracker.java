/*
 * Finds a position in the constructor: it checks the location permission, then asks the GPS and
 * network providers in turn for a last known fix. It registers itself for updates with each
 * provider it tries. Later fixes arrive on the main looper through onLocationChanged and replace
 * the held location, which the getters then read. The stored context is kept for
 * showSettingsAlert's dialog.
 */
package net.dalrilin.notification.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import net.dalrilin.notification.R;

/**
 * This device's position from LocationManager: the last known location of the GPS or the network
 * provider, then its updates. Without the location permission or an enabled provider no location
 * is held and the coordinates are 0.
 */
public class GPSTracker implements LocationListener {
    /**
     * 60 * 1000 ms, so updates come at most once a minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
    /**
     * In metres: smaller moves do not produce an update.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without the permission it returns before registering any listener, so canGetLocation
        // stays false and no update can come later.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS comes first. If GPS is enabled and has a last fix, the loop breaks and the network
        // provider is never registered. If GPS has no fix, the network provider is also registered
        // and its last fix, possibly null, is used.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Updates are delivered on the main looper, so onLocationChanged runs on the UI
                // thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    break;
                }
            }
        }
    }

    /**
     * A snapshot: it can be false now and become true after a later onLocationChanged.
     */
    public boolean canGetLocation() {
        return location != null;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        // The fallback 0 cannot be told apart from a real fix at latitude 0; check canGetLocation
        // first.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Offers the location settings; needs an Activity context.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle(mContext.getString(R.string.location_dialog_title));
        ad.setMessage(mContext.getString(R.string.location_description));
        // The positive button opens the system location settings from the stored context.
        ad.setPositiveButton(mContext.getString(R.string.proceed), (dialog, idx) ->
                mContext.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        ad.setNegativeButton(mContext.getString(R.string.cancel), (dialog, idx) -> dialog.cancel());
        ad.show();
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Replaces the held fix, so the getters return this position from now on.
        this.location = location;
    }
}
