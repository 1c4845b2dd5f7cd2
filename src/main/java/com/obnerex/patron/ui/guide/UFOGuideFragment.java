/*
 * Shows a swipeable guide of three full-page images with a tab indicator. On the last page the
 * indicator is hidden and a start button appears that finishes the host activity. onCreateView
 * inflates the layout, then bindViews wires the pager, transformer, adapter and indicator, and
 * setupBackKey makes the root view take the back key. The page-change listener uses the pager,
 * transformer and views that bindViews assigns, so bindViews must run before any paging happens.
 */
package com.obnerex.patron.ui.guide;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.deals.UFOTransformer;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UFOGuideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UFOGuideFragment extends UFOBaseFragment {
    /**
     * Drawable ids in the order the pager shows them; the array length also decides which position
     * counts as last in onPageSelected.
     */
    private int[] guideImages = new int[]{
            R.mipmap.guide_2, R.mipmap.guide_1, R.mipmap.guide_3
    };

    private ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Kept as a field so the scroll listener can call it directly to reset pages after a swipe.
     */
    private UFOTransformer pageTransformer;
    private Button startButton;

    @Override
    protected String getScreenName() {
        return "UFOGuideFragment";
    }

    public UFOGuideFragment() {
        // Required empty public constructor
    }

    public static UFOGuideFragment newInstance() {
        return new UFOGuideFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        bindViews(rootView);
        setupBackKey(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        pager = (ViewPager) rootView.findViewById(R.id.pager_images);
        tabLayout = (TabLayout) rootView.findViewById(R.id.paging_indicator);
        startButton = (Button) rootView.findViewById(R.id.btn_start);

        pageTransformer = new UFOTransformer();
        // Passing false keeps the normal drawing order of pages.
        pager.setPageTransformer(false, pageTransformer);
        pager.setAdapter(new ImageAdapter(guideImages));
        // Called after setAdapter so the indicator builds one tab per page from the adapter.
        tabLayout.setupWithViewPager(pager);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffset == 0) {
                    // reset the transform of every page once the scroll has settled
                    int childCount = pager.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        // Position 0 is passed so each attached child gets the transform of a
                        // fully settled page, clearing any partial transform left from the swipe.
                        pageTransformer.transformPage(pager.getChildAt(i), 0);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // With three images the last position is 2: there the indicator is gone and the
                // start button is shown, and any other position reverses this.
                tabLayout.setVisibility(position == guideImages.length - 1 ? View.GONE : View.VISIBLE);
                startButton.setVisibility(position == guideImages.length - 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupBackKey(View rootView) {
        // The root must be focusable and hold focus, or the key listener below receives no events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns true only for the release of the back key, which consumes that event;
                // the press returns false and is passed on.
                return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    private class ImageAdapter extends UFOViewPagerAdapter {
        int[] images;

        ImageAdapter(int[] images) {
            this.images = images;
        }

        @Override
        public View createView(int position, ViewPager pager) {
            // Inflated without a parent because the base adapter adds the returned view to the
            // pager itself.
            ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.guide_view_image, null);
            final ImageView imageView = (ImageView) root.findViewById(R.id.view_image);
            imageView.setImageResource(images[position]);
            return root;
        }

        @Override
        public int getCount() {
            return images.length;
        }
    }
}
