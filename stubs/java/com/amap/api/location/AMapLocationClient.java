// Stand-in for the AMap location SDK: the location client. It hands on to Android's
// LocationManager (GPS and network providers, on the main looper) and fills the address from
// android.location.Geocoder where one is present and answers.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Turns platform location updates into AMapLocation fixes. startLocation first drops earlier
 * requests, then registers one shared listener on the main looper with whichever of the GPS and
 * network providers the manager lists; started becomes true only when a request succeeds, and
 * deliver ignores fixes while it is false. Each fix gets locationType 1 from GPS, else 5, and
 * address fields from the first geocoder result, with null parts as empty strings. With
 * onceLocation, updates stop before the listener is called.
 */
public class AMapLocationClient {
    private final Context context;
    // One geocoder for the client's life (tests in this package may give it answers).
    final Geocoder geocoder;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.geocoder = new Geocoder(this.context);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the GPS and network providers that exist for updates every option interval. Without
     * the location permission no fix comes.
     */
    public void startLocation() {
        stopLocation();
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        List<String> providers = manager.getAllProviders();
        String[] wanted = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : wanted) {
            if (providers == null || !providers.contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, option.interval, 0f, providerListener, Looper.getMainLooper());
                started = true;
            } catch (SecurityException e) {
                // no location permission: this provider gives no fixes
            } catch (IllegalArgumentException e) {
                // the provider went away
            }
        }
    }

    public void stopLocation() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = locationManager();
        if (manager != null) {
            manager.removeUpdates(providerListener);
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void deliver(Location location) {
        if (!started || location == null) {
            return;
        }
        AMapLocation fix = new AMapLocation();
        fix.errorCode = 0;
        fix.locationType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 5;
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        if (option.needAddress) {
            fillAddress(fix);
        }
        if (option.onceLocation) {
            stopLocation();
        }
        AMapLocationListener current = listener;
        if (current != null) {
            current.onLocationChanged(fix);
        }
    }

    private void fillAddress(AMapLocation fix) {
        if (!Geocoder.isPresent()) {
            return;
        }
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(fix.latitude, fix.longitude, 1);
        } catch (IOException e) {
            return;
        } catch (IllegalArgumentException e) {
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        Address a = addresses.get(0);
        fix.province = text(a.getAdminArea());
        fix.city = text(a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
        fix.district = text(a.getSubLocality());
        fix.street = text(a.getThoroughfare());
        fix.address = text(a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null);
        fix.poiName = text(a.getFeatureName());
        fix.aoiName = text(a.getPremises());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
