/*
 * Runs one home tab's navigation inside the child FragmentManager. onCreateView goes through
 * inflateContainer, which inflates the container once and adds the root through loadHostFragment.
 * replaceFragment pushes a child by hiding the current one and adding the new one to the back
 * stack; canGoBack and popToRootFragment pop it. Request results reach only the topmost
 * UFOBaseFragment child, while history updates reach every UFOUpdateFragment child.
 * setPendingPopToRoot defers a pop to the root until the next resumeFragment.
 */
package com.obnerex.patron.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnerex.patron.R;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.FragmentNavigator;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFOUpdateFragment;
import com.obnerex.patron.ui.merchant.UFOMerchantFragment;

import java.util.List;

/**
 * Holds a stack of child fragments in R.id.fragment_host, with the child from createRootFragment()
 * at the bottom. The container view is kept and reused across view recreations.
 */
public abstract class UFOHomeBaseFragment extends UFOBaseFragment implements FragmentNavigator {

    /**
     * Inflated once and returned on every onCreateView, so the child fragments stay in the same
     * view tree.
     */
    private View containerView = null;
    /**
     * Set from outside, and consumed once by resumeFragment.
     */
    private boolean pendingPopToRoot = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflateContainer(R.layout.fragment_container, inflater, container);
    }

    public abstract Fragment createRootFragment();

    protected void loadHostFragment(View fragmentContainer) {
        // add host fragment
        final FragmentManager manager = getChildFragmentManager();
        // The root is added only when fragment_host holds nothing yet, so re-creating the view
        // does not stack a second root.
        Fragment host = manager.findFragmentById(R.id.fragment_host);
        if (null == host) {
            host = createRootFragment();
            if (host != null) {
                // createRootFragment must return a UFOBaseFragment, or this cast throws
                // ClassCastException.
                final String tag = ((UFOBaseFragment) host).getClassName();
                FragmentTransaction transaction = manager.beginTransaction();
                // The root gets no fragment tag, but its back stack entry is named by its class
                // name, which popToRootFragment pops back to.
                transaction.add(R.id.fragment_host, host);
                // The root is also on the back stack, so an entry count of 1 means only the root
                // is shown. popToRootFragment pops only above 1.
                transaction.addToBackStack(tag);

                // Allowing state loss lets this commit run even after state is saved; the change
                // may then not survive a restore.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    protected View inflateContainer(int id, LayoutInflater inflater, ViewGroup container) {
        if (null != containerView) {
            // A reused view must first be removed from its old parent, since Android throws when a
            // view that already has a parent is added to another.
            ViewGroup parent = (ViewGroup) containerView.getParent();
            if (null != parent) {
                parent.removeView(containerView);
            }
        } else {
            containerView = inflater.inflate(id, container, false);
            loadHostFragment(containerView);
        }

        return containerView;
    }

    @Override
    protected boolean isHostFragment() {
        return true;
    }

    @Override
    public void replaceFragment(UFOBaseFragment current, UFOBaseFragment go) {
        if (current != null && go != null) {
            if (homeHost != null) {
                // The toolbar is shown when the pushed fragment is itself a home host, and hidden
                // for any other child.
                if (go instanceof UFOHomeBaseFragment) {
                    homeHost.setToolbarVisible(true);
                } else {
                    homeHost.setToolbarVisible(false);
                }
            }

            final String tag = go.getClassName();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Hide rather than replace, so the current fragment keeps its view and state for when
            // back pops the new one.
            transaction.hide(current);
            // The class name serves as both the fragment tag and the back stack entry name.
            transaction.add(R.id.fragment_host, go, tag);
            transaction.addToBackStack(tag);

            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean canGoBack() {
        // Counts UFOBaseFragment children. On the second one it pops the top back stack entry and
        // returns true. With only the root present it returns false, so the caller handles back
        // itself. For example, root plus a detail child gives a count of 2, a pop, and true.
        boolean can_back = false;

        final FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (null != fragments) {
            int count = fragments.size();
            if (count > 0) {
                int fragment_count = 0;
                for (int i = 0; i < count; ++i) {
                    Fragment f = fragments.get(i);
                    if (f instanceof UFOBaseFragment) {
                        ++fragment_count;
                    }

                    if (fragment_count > 1) { // host fragment
                        can_back = true;
                        break;
                    }
                }

                if (can_back) {
                    // popBackStack is asynchronous; the pop runs after this method returns.
                    fm.popBackStack();
                }
            }
        }

        return can_back;
    }

    public void setPendingPopToRoot(boolean pending) {
        this.pendingPopToRoot = pending;
    }

    /**
     * Pops back to the entry named by the class name of the first UFOBaseFragment in
     * getFragments(). Flag 0 keeps that entry itself, and the pop runs immediately. For example,
     * entries root, A and B give a count of 3, which is above 1, so A and B are popped and one
     * entry remains.
     */
    public void popToRootFragment() {
        final FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (null != fragments) {
            int count = fragments.size();
            if (count > 0) {
                UFOBaseFragment current_fragment = null;
                boolean found_fragment = false;
                for (int i = 0; i < count; ++i) {
                    Fragment f = fragments.get(i);
                    if (f instanceof UFOBaseFragment) {
                        current_fragment = (UFOBaseFragment) f;
                        found_fragment = true;
                        break;
                    }
                }
                // back to host fragment
                if (found_fragment && fm.getBackStackEntryCount() > 1) {
                    fm.popBackStackImmediate(current_fragment.getClassName(), 0);
                }
            }
        }
    }

    /**
     * Scans from the last child toward the first and stops at the first UFOBaseFragment it finds.
     * That child gets the result only if it is a UFOUpdateFragment; the children below it never
     * do.
     */
    public void dispatchRequestResult(UFORequestType type, UFOHttpCode code, Object data) {
        final FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (null != fragments) {
            int count = fragments.size();
            if (fragments.size() > 0) {
                for (int i = count - 1; i >= 0; --i) {
                    Fragment f = fragments.get(i);
                    if (f instanceof UFOBaseFragment) {
                        if (f instanceof UFOUpdateFragment) {
                            UFOUpdateFragment update_fragment = (UFOUpdateFragment) f;
                            update_fragment.onRequestCompleted(type, code, data);
                        }

                        break;
                    }
                }
            }
        }

    }

    /**
     * Goes from the last child to the first, so the topmost fragments are updated first.
     */
    public void refreshChildren() {
        final FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (null != fragments) {
            int count = fragments.size();
            if (fragments.size() > 0) {
                // There is no break here, unlike in dispatchRequestResult, so every
                // UFOUpdateFragment child gets onHistoryUpdate.
                for (int i = count - 1; i >= 0; --i) {
                    Fragment f = fragments.get(i);
                    if (f instanceof UFOBaseFragment) {
                        if (f instanceof UFOUpdateFragment) {
                            UFOUpdateFragment update_fragment = (UFOUpdateFragment) f;
                            update_fragment.onHistoryUpdate();
                        }
                    }
                }
            }
        }
    }

    public void openMerchantDetails(String merchantId) {
        final FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (null != fragments) {
            int count = fragments.size();
            if (fragments.size() > 0) {
                // The merchant id goes only to the topmost UFOBaseFragment, and only when it is a
                // UFOMerchantFragment.
                for (int i = count - 1; i >= 0; --i) {
                    Fragment f = fragments.get(i);
                    if (f instanceof UFOBaseFragment) {
                        if (f instanceof UFOMerchantFragment) {
                            UFOMerchantFragment merchant_fragment = (UFOMerchantFragment) f;
                            merchant_fragment.openMerchantDetails(merchantId);
                        }

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();

        // The flag is cleared first, so each setPendingPopToRoot(true) leads to at most one run.
        if (pendingPopToRoot) {
            pendingPopToRoot = false;
            this.popToRootFragment();
        }
    }
}
