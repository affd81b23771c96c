// Stand-in for AMap's place search: not the vendor's code. AMap searches on its servers; this searches the
// small place list shipped in stubs/sdk (amap-places.json). A place matches when each word of the keyword occurs
// in its name, address, type, city or district, the category (if any) occurs in its type and the city (if any,
// and no bound is set) matches its city; a bound keeps the places within its radius, sorted by distance when
// asked. Pages count from 1. The result goes to the listener at once: 1000 on success, another code when the
// place list cannot be read.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Location;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    static final int CODE_SUCCESS = 1000;
    static final int CODE_PLACES_UNREADABLE = 1900;
    private static final String PLACES = "/amap-places.json";
    private static List<PoiItem> places;

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        PoiResult result;
        int code;
        try {
            result = search();
            code = CODE_SUCCESS;
        } catch (IOException | JSONException e) {
            result = null;
            code = CODE_PLACES_UNREADABLE;
        }
        OnPoiSearchListener target = listener;
        if (target != null) target.onPoiSearched(result, code);
    }

    private PoiResult search() throws IOException, JSONException {
        List<PoiItem> matches = new ArrayList<>();
        for (PoiItem place : places()) {
            if (!matches(place)) continue;
            if (bound == null) {
                matches.add(place);
                continue;
            }
            float[] metres = new float[1];
            Location.distanceBetween(bound.center.getLatitude(), bound.center.getLongitude(),
                    place.getLatLonPoint().getLatitude(), place.getLatLonPoint().getLongitude(), metres);
            // The distance is rounded to whole metres and set on a copy of the place, so the
            // cached list keeps -1.
            if (metres[0] <= bound.radiusInMeters) matches.add(withDistance(place, Math.round(metres[0])));
        }
        if (bound != null && bound.isDistanceSort) matches.sort(Comparator.comparingInt(PoiItem::getDistance));
        // A page size of 0 or less falls back to 20, and page numbers below 1 read as 1. With 45
        // matches and a size of 20, page 3 starts at index 40 and holds 5 places, and the page
        // count is (45 + 19) / 20 = 3.
        int pageSize = query.pageSize > 0 ? query.pageSize : 20;
        int from = (Math.max(query.pageNum, 1) - 1) * pageSize;
        ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = from; i < Math.min(from + pageSize, matches.size()); i++) page.add(matches.get(i));
        return new PoiResult(page, (matches.size() + pageSize - 1) / pageSize);
    }

    private boolean matches(PoiItem place) {
        String text = place.getTitle() + " " + place.getSnippet() + " " + place.getTypeDes() + " "
                + place.getCityName() + " " + place.getAdName();
        for (String word : query.query.trim().split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) return false;
        }
        if (!query.ctgr.isEmpty() && !place.getTypeDes().contains(query.ctgr)) return false;
        String city = query.city.trim();
        return bound != null || city.isEmpty() || place.getCityName().contains(city) || city.contains(place.getCityName());
    }

    private static PoiItem withDistance(PoiItem place, int distance) {
        return new PoiItem(place.getPoiId(), place.getLatLonPoint(), place.getTitle(), place.getSnippet(),
                place.getTypeDes(), place.getTel(), place.getProvinceName(), place.getCityName(), place.getAdName(),
                distance);
    }

    /**
     * The place list is read once and cached for every later search. If reading or parsing fails,
     * nothing is cached, so the next search tries again, and the listener gets code 1900.
     */
    private static synchronized List<PoiItem> places() throws IOException, JSONException {
        if (places != null) return places;
        InputStream in = PoiSearch.class.getResourceAsStream(PLACES);
        if (in == null) throw new IOException(PLACES + " not found");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        List<PoiItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(new PoiItem(o.getString("id"), new LatLonPoint(o.getDouble("latitude"), o.getDouble("longitude")),
                    o.getString("name"), o.getString("address"), o.getString("type"), o.optString("tel"),
                    o.getString("province"), o.getString("city"), o.getString("district"), -1));
        }
        places = list;
        return list;
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String query;
        final String ctgr;
        final String city;
        int pageSize = 20;
        int pageNum = 1;

        public Query(String query, String ctgr, String city) {
            this.query = query == null ? "" : query;
            this.ctgr = ctgr == null ? "" : ctgr;
            this.city = city == null ? "" : city;
        }

        public int getPageSize() { return pageSize; }
        public void setPageSize(int pageSize) { this.pageSize = pageSize; }
        public int getPageNum() { return pageNum; }
        public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radiusInMeters;
        final boolean isDistanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.isDistanceSort = isDistanceSort;
        }
    }
}
