// Stand-in for AMap search's place: not the vendor's code; one entry of the place list PoiSearch searches, with
// the fields the app reads. Distance is in metres from the centre of a bound search, -1 without one.
package com.amap.api.services.core;

public class PoiItem {
    private final String poiId;
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    private final String typeDes;
    private final String tel;
    private final String provinceName;
    private final String cityName;
    private final String adName;
    private final int distance;

    /**
     * The ten-argument constructor belongs to this stub; AMap's PoiItem is built from id, point,
     * title and snippet, and takes the other fields through setters.
     */
    public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet, String typeDes, String tel,
                   String provinceName, String cityName, String adName, int distance) {
        this.poiId = poiId;
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
        this.typeDes = typeDes;
        this.tel = tel;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adName = adName;
        this.distance = distance;
    }

    public String getPoiId() { return poiId; }
    public LatLonPoint getLatLonPoint() { return latLonPoint; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public String getTypeDes() { return typeDes; }
    public String getTel() { return tel; }
    public String getProvinceName() { return provinceName; }
    public String getCityName() { return cityName; }
    public String getAdName() { return adName; }
    public int getDistance() { return distance; }
}
