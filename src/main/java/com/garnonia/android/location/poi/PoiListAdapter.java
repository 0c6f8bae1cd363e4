/*
 * Shows AMap POI results as list rows, each with the place title and an address line built from
 * its region names and snippet, reusing rows through a ViewHolder kept in the view tag. It reads
 * the list it was given by reference, so the appends and clears made by PoiSearchActivity show up
 * after notifyDataSetChanged.
 */
package com.garnonia.android.location.poi;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.garnonia.android.saas.R;

import java.util.List;

public class PoiListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; null gives a count of zero.
     */
    private List<PoiItem> poiItems = null;
    private Context       context  = null;

    public PoiListAdapter(Context context, List<PoiItem> poiItems) {
        this.context = context;
        this.poiItems = poiItems;
    }

    @Override
    public int getCount() {
        if (null != poiItems) {
            return poiItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        // Inflates the row and caches its two text views only for a new row; a recycled row brings
        // its holder in the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.layout_poi_search_item, null, false);
            viewHolder.titleView = view.findViewById(R.id.txt_title);
            viewHolder.addressView = view.findViewById(R.id.txt_address);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        PoiItem poiItem = poiItems.get(position);
        String title = poiItem.getTitle();
        String mSnippet = poiItem.getSnippet();

        // title
        if (!TextUtils.isEmpty(title)) {
            viewHolder.titleView.setText(title);
            // A recycled row may have hidden its title for a place without one.
            viewHolder.titleView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the title's space, so the row layout stays the
            // same.
            viewHolder.titleView.setVisibility(View.INVISIBLE);
        }
        // Joined with no separator: province, then city unless it equals a non-empty province,
        // then district, then snippet unless it is empty or the same as the district. Province and
        // city both "Beijing", district "Chaoyang" and snippet "X Road" give "BeijingChaoyangX
        // Road".
        StringBuilder locBuilder = new StringBuilder();
        locBuilder.append(poiItem.getProvinceName());
        if (TextUtils.isEmpty(poiItem.getProvinceName()) || !poiItem.getProvinceName().equals(poiItem.getCityName())) {
            locBuilder.append(poiItem.getCityName());
        }
        String mAdName = poiItem.getAdName();
        locBuilder.append(mAdName);
        if (!TextUtils.isEmpty(mSnippet) && !mSnippet.equals(mAdName)) {
            locBuilder.append(mSnippet);
        }
        // address
        viewHolder.addressView.setText(locBuilder.toString());

        return view;
    }

    class ViewHolder {
        TextView titleView;
        TextView addressView;
    }

}
