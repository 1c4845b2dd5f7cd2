/*
 * Base activity that hosts a stack of UFOBaseFragment screens in a single container. onCreate adds
 * an initial fragment supplied by the subclass, replaceFragment pushes a new screen by hiding the
 * current one, and canGoBack either pops a screen or finishes the activity. Request results from
 * onRequestCompleted are posted to the main thread and handed to the topmost base fragment if it
 * is an UFOUpdateFragment. All of these work on the FragmentManager's own fragment list and back
 * stack rather than on fields of this class.
 */
package com.obnerex.patron.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFOUpdateFragment;

import java.util.List;

public abstract class UFOBaseActivity extends UFOPaymentActivity implements FragmentNavigator {

    @Override
    public void replaceFragment(final UFOBaseFragment fromFragment, final UFOBaseFragment toFragment) {
        if (fromFragment == null || toFragment == null) {
            return;
        }

        final String toName = toFragment.getClassName();
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out);
        transaction.hide(fromFragment);
        transaction.add(R.id.fragment_container, toFragment, toName);
        transaction.addToBackStack(toName);
        transaction.show(toFragment);
        // commitAllowingStateLoss lets the push go through even after the activity state has been
        // saved, but the change can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean canGoBack() {
        final FragmentManager fm = getSupportFragmentManager();
        final List<Fragment> fragments = fm.getFragments();
        if(fragments == null) {
            return false;
        }

        boolean finished = false;

        final int size = fragments.size();
        if(size > 0) {
            int current = 0;
            for(int idx = 0; idx < size; idx++) {
                final Fragment fragment = fragments.get(idx);
                if(fragment instanceof UFOBaseFragment) {
                    current++;
                }

                if(current > 1) {
                    finished = true;
                    break;
                }
            }

            if(finished) {
                fm.popBackStack();
            } else {
                finish();
            }
        }

        return finished;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        if(!shouldAddInitialFragment()) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment existing = fragmentManager.findFragmentById(R.id.fragment_container);
        // After a configuration change the restored fragment already fills the container, so no
        // second initial fragment is added.
        if(existing != null) {
            return;
        }

        final UFOBaseFragment fragment = createInitialFragment();
        if(fragment != null) {
            final String name = fragment.getClassName();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            // The initial fragment is also on the back stack and counts as one of the base
            // fragments canGoBack sees.
            transaction.addToBackStack(name);
            transaction.commitAllowingStateLoss();
        }

    }

    protected int getLayoutId() {
        return R.layout.activity_fragment;
    }

    /**
     * Subclasses return false to manage the container themselves.
     */
    protected boolean shouldAddInitialFragment() {
        return true;
    }

    protected abstract UFOBaseFragment createInitialFragment();

    @Override
    public void onRequestCompleted(final UFORequestType requestType, final UFOHttpCode httpCode, final Object data) {
        // Results are posted to the main thread before any fragment is touched, whatever thread
        // the callback arrives on.
        App.postToMainThread(new UFOBaseActivity.RequestRunnable(requestType, httpCode, data));
    }

    private class RequestRunnable implements Runnable {

        private final UFORequestType requestType;
        private final UFOHttpCode httpCode;
        private final Object data;

        RequestRunnable(final UFORequestType requestType, final UFOHttpCode httpCode, final Object data) {
            this.requestType = requestType;
            this.httpCode = httpCode;
            this.data = data;
        }

        @Override
        public void run() {
            final FragmentManager fm = getSupportFragmentManager();
            final List<Fragment> fragments = fm.getFragments();
            if(fragments == null || fragments.isEmpty()) {
                return;
            }

            // Only the topmost base fragment receives the result
            for(int idx = fragments.size() - 1; idx >= 0; idx--) {
                final Fragment fragment = fragments.get(idx);
                if(fragment instanceof UFOBaseFragment) {
                    if(fragment instanceof UFOUpdateFragment) {
                        ((UFOUpdateFragment) fragment).onRequestCompleted(requestType, httpCode, data);
                    }
                    break;
                }
            }

        }

    }

}
