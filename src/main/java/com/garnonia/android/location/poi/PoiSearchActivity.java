/*
 * Searches AMap POIs by keyword within a city code given by the caller, lists them page by page,
 * and returns the tapped one as the parcelable extra "selectedPoi" with RESULT_OK. startSearch
 * resets the page and clears the list, searchPoi builds the query and runs it asynchronously, and
 * onPoiSearched appends each page through showPoiResults and sets the footer text. That footer
 * text also decides whether loadMorePois may fetch the next page with the same query. poiItems is
 * the very list the adapter reads, so it is changed in place and followed by notifyDataSetChanged.
 */
package com.garnonia.android.location.poi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garnonia.android.BaseActivity;
import com.garnonia.android.util.Logger;
import com.garnonia.android.saas.R;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchActivity extends BaseActivity
        implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
        PoiSearch.OnPoiSearchListener {

    private TextView        cancelView;
    private ImageView       searchIcon;
    private EditText        searchInput;
    private ListView        resultList;
    private ImageView       clearIcon;
    private TextView        emptyView;
    private List<PoiItem>   poiItems;
    private PoiListAdapter  adapter;
    /**
     * Overwritten in onCreate by the "poiCityCode" extra, which is null when the caller sent none.
     */
    private String          cityCode    = "";
    private String          keyword     = "";
    /**
     * 1-based number of the page last requested for the current keyword; reset to 1 by
     * startSearch.
     */
    private int             pageNum     = 1;
    private LinearLayout    describeLayout;
    /**
     * Kept from the last searchPoi so loadMorePois can request further pages of the same keyword;
     * null before the first search.
     */
    private PoiSearch.Query poiQuery;
    private PoiSearch       poiSearch;
    private TextView        moreView;

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_cancel:
                // AMapActivity acts only on RESULT_OK, so cancelling leaves its map unchanged.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.img_clear:
                // Setting empty text calls onTextChanged, which hides this clear icon.
                searchInput.setText("");
                break;
            case R.id.img_search:
                toggleKeyboard();
                startSearch();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_search);
        setStatusBarColor(R.color.color_ffffff);
        readCityCode();
        bindViews();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                startSearch();
                break;
            default:
                break;
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header, so the position indexes poiItems directly.
        PoiItem selectedPoi = poiItems.get(position);
        Intent mIntent = new Intent();
        mIntent.putExtra("selectedPoi", selectedPoi);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        dismissProgressDialog();
        // The dialog is dismissed first; a reply that arrives after the screen started finishing
        // is then dropped.
        if (isFinishing()) {
            return;
        }
        if (rCode == 1000) {
            if (result != null) {
                int allPageCount = result.getPageCount();
                Logger.info("allPageCount===" + allPageCount);
                ArrayList<PoiItem> pois = result.getPois();
                // For example, 3 pages with pageNum 3 give the all-shown text, which blocks
                // loadMorePois; with pageNum 2 the footer offers more.
                if (allPageCount <= pageNum) {
                    moreView.setText(R.string.saas_show_all_poi_data);
                } else {
                    moreView.setText(R.string.saas_get_more_poi_data);
                }
                // An empty or null page leaves the list unchanged; see showPoiResults.
                showPoiResults(pois);
            }
        } else if (pageNum > 1) {
            // A failed next page is asked for again on the next tap of the footer.
            pageNum--;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Whitespace-only text counts as empty, matching startSearch, which trims the keyword.
        if (!TextUtils.isEmpty(charSequence.toString().trim())) {
            clearIcon.setVisibility(View.VISIBLE);
        } else {
            clearIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void readCityCode() {
        cityCode = mSafeIntent.getStringExtra("poiCityCode");
    }

    private void loadMorePois(View view) {
        // The footer text is the paging state: only the "get more" text set by onPoiSearched lets
        // a further page be fetched, and only after a search has created the query.
        String morepoistr = moreView.getText().toString();
        if (moreView.getVisibility() == View.VISIBLE && getString(R.string.saas_get_more_poi_data).equals(morepoistr)
                && poiQuery != null && poiSearch != null) {
            showProgressDialog();
            // Raised before the request goes out; a failed reply undoes it.
            pageNum++;

            Logger.info("keyWord =" + keyword + " cityCode = " + cityCode + "page =" + pageNum);

            poiQuery.setPageNum(pageNum);// 设置查询页码
            poiSearch.searchPOIAsyn();
        }
    }

    private void showPoiResults(List<PoiItem> items) {
        // The first non-empty page becomes poiItems itself and the adapter is built on it; later
        // pages, and the first page after startSearch cleared the list, are appended to that same
        // list.
        if (items != null && items.size() > 0) {
            if (poiItems == null) {
                poiItems = items;
                adapter = new PoiListAdapter(this, poiItems);
                resultList.setAdapter(adapter);
            } else {
                poiItems.addAll(items);
            }
        }

        // With nothing in the list at all, the list is hidden and the empty message shows the
        // current input text, which may differ from the searched keyword if it was edited since.
        if (null == poiItems || poiItems.size() == 0) {
            resultList.setVisibility(View.GONE);
            describeLayout.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.saas_poi_search_result_empty, searchInput.getText().toString()));
        } else if (adapter != null) {
            resultList.setVisibility(View.VISIBLE);
            describeLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    private void bindViews() {
        cancelView = findViewById(R.id.txt_cancel);
        emptyView = findViewById(R.id.txt_empty);

        // Inflated without a parent and added as the list footer before any adapter is set, which
        // older Android versions require for footers.
        moreView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_poi_search_more, null);

        searchIcon = findViewById(R.id.img_search);
        clearIcon = findViewById(R.id.img_clear);
        searchInput = findViewById(R.id.edt_search);
        describeLayout = findViewById(R.id.l_poi_describe);

        resultList = findViewById(R.id.lv_poi_result);
        resultList.addFooterView(moreView);

        cancelView.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchInput.requestFocus();
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(this);
        resultList.setOnItemClickListener(this);
        clearIcon.setOnClickListener(this);
        moreView.setOnClickListener(view -> loadMorePois(view));
    }

    /**
     * A blank keyword does nothing. Old results are cleared in place, so the adapter, which holds
     * the same list, empties at once and the next page fills it again.
     */
    private void startSearch() {
        keyword = searchInput.getText().toString().trim();
        if (!TextUtils.isEmpty(keyword)) {
            if (poiItems != null) {
                poiItems.clear();
                adapter.notifyDataSetChanged();
            }
            pageNum = 1;
            searchPoi();
        }
    }

    private void searchPoi() {
        showProgressDialog();

        Logger.info("keyWord =" + keyword + " cityCode = " + cityCode + "page =" + pageNum);

        // The empty type string leaves only the keyword, scoped by cityCode. A new query and
        // search object replace any left from an earlier keyword.
        poiQuery = new PoiSearch.Query(keyword, "", cityCode);
        poiQuery.setPageNum(pageNum);

        poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    private void toggleKeyboard() {
        // Flips the soft keyboard's state rather than only hiding it, so it appears if it was
        // already hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
