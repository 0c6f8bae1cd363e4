/*
 * Decides at start between the guide pager and the login screen. When GuideHelper reports a later
 * launch, it forwards at once to MainActivity. Otherwise it shows a ViewPager whose pages are
 * GuideFragment instances created by position. The adapter's page count comes from the shared
 * GuideProvider, so the length of its image array sets how many pages can be swiped.
 */
package com.garnonia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.garnonia.android.guide.GuideFragment;
import com.garnonia.android.saas.R;
import com.garnonia.android.util.GuideHelper;

/**
 * Shows the guide pages on the first launch; afterwards goes straight on to the login screen.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!GuideHelper.isFirstLaunch()) {
            startActivity(new Intent(this, MainActivity.class));
            // finish() and return run before setContentView, so no guide layout is inflated on a
            // later launch.
            finish();
            return;
        }
        setFullScreen();
        setContentView(R.layout.activity_guide);
        ViewPager pager = findViewById(R.id.vp_guide);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return GuideFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return GuideProvider.getInstance().getPageCount();
            }
        });
    }

    /**
     * The images of the guide pages, one page each.
     */
    public static class GuideProvider {

        private static final GuideProvider INSTANCE = new GuideProvider();

        private final int[] images = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

        public static GuideProvider getInstance() {
            return INSTANCE;
        }

        public int getPageCount() {
            return images.length;
        }

        /**
         * page is used directly as the array index, so valid values run from 0 to getPageCount() -
         * 1; any other value throws ArrayIndexOutOfBoundsException.
         */
        public int getImageResource(int page) {
            return images[page];
        }
    }
}
