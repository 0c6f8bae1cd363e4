// Stand-in for the AMap search SDK's PoiSearch (com.amap.api.services.poisearch): keyword search in
// the stub's POI data file (PoiTable) instead of the AMap server. A POI matches when its name or
// address holds the keyword and, if the query names a city, its city code or city name is that
// city. Pages are 1-based; the answer, rCode 1000, reaches the listener on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiTable;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageNum = 1;
        // Small, so that the dozen POIs of the data file fill more than one page.
        private int pageSize = 3;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        List<PoiItem> found = new ArrayList<>();
        for (PoiTable.Row row : PoiTable.rows()) {
            PoiItem poi = row.poi;
            boolean inCity = TextUtils.isEmpty(query.city) || query.city.equals(poi.getCityCode())
                    || query.city.equals(poi.getCityName());
            // The query's type is never checked, so POIs of every category match; in the AMap SDK
            // the type limits results to those categories.
            if (inCity && (poi.getTitle().contains(query.keyword) || poi.getSnippet().contains(query.keyword))) {
                found.add(poi);
            }
        }
        int from = Math.min((query.pageNum - 1) * query.pageSize, found.size());
        int to = Math.min(from + query.pageSize, found.size());
        final PoiResult result = new PoiResult(new ArrayList<>(found.subList(from, to)),
                (found.size() + query.pageSize - 1) / query.pageSize);
        handler.post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, 1000);
            }
        });
    }
}
