package com.obnerex.patron.ui.guide;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract view pager adapter implementation, use this class with adaptation of the
 * factory method.
 */
public abstract class UFOViewPagerAdapter extends PagerAdapter {
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Assumes the container is a ViewPager; any other container throws ClassCastException.
        ViewPager pager = (ViewPager) container;
        View view = createView(position, pager);
        // createView must return a view without a parent, since it is added here.
        pager.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    /**
     * Factory method of creating view for pager to display.
     * @param position The position, start with 0
     * @param pager The pager the view is created for; the view is added to it afterwards
     * @return The instantiated view.
     */
    public abstract View createView(int position, final ViewPager pager);
}
