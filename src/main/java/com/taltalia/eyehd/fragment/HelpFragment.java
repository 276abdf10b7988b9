/*
 * Shows a three-page help guide in a ViewPager that lives in ConfigFragment's child fragment
 * stack. A page indicator and a title follow the current page. The page views are inflated in
 * onCreateView into pageViews, and the inner adapter adds and removes those same views by
 * position. The back button pops the parent's child back stack.
 */
package com.taltalia.eyehd.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.widget.ViewPagerIndicatorView;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;

public class HelpFragment extends BaseFrg implements View.OnClickListener {

    private TextView pageTitle;
    private ImageView backButton;
    private View rootView;
    private ViewPager viewPager;
    private ViewPagerIndicatorView pageIndicator;
    private ConfigFragment configFragment;

    LayoutInflater pageInflater;
    /**
     * Views served by the adapter; the list index is the pager position.
     */
    ArrayList<View> pageViews = new ArrayList<View>();

    @Override
    public void onClick(View v) {
        // The parent is looked up on the first click, and the cast requires it to be a
        // ConfigFragment.
        if(configFragment == null){
            configFragment = (ConfigFragment) getParentFragment();
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            configFragment.getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help, null);

        pageInflater = getInflater();
        pageViews.add(pageInflater.inflate(R.layout.fragment_guide1, null));
        pageViews.add(pageInflater.inflate(R.layout.fragment_guide2, null));
        pageViews.add(pageInflater.inflate(R.layout.fragment_guide3, null));

        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter();
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        pageIndicator = (ViewPagerIndicatorView) rootView.findViewById(R.id.viewPagerIndicatorView1);
        viewPager.setAdapter(helpPagerAdapter);
        pageTitle = (TextView) rootView.findViewById(R.id.view_pager_text);
        // The guide_test array is indexed by page position, so it needs an entry for every page in
        // pageViews.
        pageTitle.setText(getResources().getStringArray(R.array.guide_test)[0]);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // The indicator only redraws after invalidate, so the new index shows at once.
                pageIndicator.setSelectedIndex(position);
                pageIndicator.invalidate();
                pageTitle.setText(getResources().getStringArray(R.array.guide_test)[position]);
            }
        });

        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Serves the prebuilt views without creating any. isViewFromObject compares by identity
     * because instantiateItem returns the view itself as the page key.
     */
    class HelpPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
