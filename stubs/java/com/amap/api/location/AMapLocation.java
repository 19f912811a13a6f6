// Stand-in for the AMap location SDK: one location fix as AMapLocationClient hands it on, with the
// coordinates from Android's LocationManager and the address parts from android.location.Geocoder
// (empty strings where the geocoder gave nothing).
package com.amap.api.location;

public class AMapLocation {
    int errorCode;
    int locationType;
    double latitude;
    double longitude;
    String province = "";
    String city = "";
    String cityCode = "";
    String district = "";
    String address = "";
    String street = "";
    String poiName = "";
    String aoiName = "";

    AMapLocation() {
    }

    /** 0 for a usable fix. */
    public int getErrorCode() {
        return errorCode;
    }

    /** 1 for a GPS fix, 5 for a network fix. */
    public int getLocationType() {
        return locationType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getStreet() {
        return street;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getAoiName() {
        return aoiName;
    }
}
