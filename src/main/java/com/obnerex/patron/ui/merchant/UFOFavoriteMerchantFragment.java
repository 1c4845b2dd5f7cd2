/*
 * Shows up to two collapsible groups of venues, the user's favorites and recently visited venues,
 * with pull-to-refresh and an empty view that asks for location settings, sign-in or a first
 * favorite. resumeFragment and the refresh gesture start merchant and favorite loads through
 * DataHelpers, and onRequestResult answers their results by running MerchantLoader on the app
 * executor. MerchantLoader builds the groups off the main thread and posts them to
 * MerchantListUpdater. The updater refills groupNames and merchantGroups on the main thread, the
 * same list objects the adapter holds, then notifies the adapter and expands or collapses groups.
 * firstLoad and previousCount carry expansion state from one update to the next.
 */
package com.obnerex.patron.ui.merchant;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.home.UFOBaseDrawersFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UFOFavoriteMerchantFragment extends UFOBaseDrawersFragment implements ExpandableListView.OnChildClickListener {
    private View rootView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private ExpandableListView merchantList;
    private MerchantExpandableListAdapter adapter;
    /**
     * groupNames and merchantGroups are the instances handed to the adapter in setupList, so they
     * are refilled in place rather than reassigned; only MerchantListUpdater.run changes them, on
     * the main thread.
     */
    private ArrayList<String> groupNames = new ArrayList<>();
    private ArrayList<ArrayList<UFOData>> merchantGroups = new ArrayList<>();
    /**
     * True until the first MerchantListUpdater run ends; setupEmptyView uses it to pick which
     * empty text to show, and the updater uses it to expand every non-empty group once.
     */
    private boolean firstLoad = true;
    private View settingLayout;
    private TextView emptyLabel;
    private TextView emptyTextView;
    /**
     * Title count from the last update that changed expansion; a new count above it (e.g. 1 to 2)
     * expands groups, below it (2 to 1) collapses them, and an equal count leaves groups as the
     * user set them.
     */
    private int previousCount;

    @Override
    protected String getScreenName() {
        return "UFOFavoriteMerchantFragment";
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();
        // With nearby merchants already cached the groups are rebuilt from memory at once, unless
        // a favorites request is still running; then only the spinner is shown and onRequestResult
        // rebuilds when that request returns.
        if (!DataHelpers.getInstance().getNearbyMerchants().isEmpty()) {
            if (DataHelpers.getInstance().getFavoriteMerchantsStatus() != UFOLoadStatus.ELoading) {
                App.getExecutor().execute(new UFOFavoriteMerchantFragment.MerchantLoader());
            } else {
                swipeRefresh.setRefreshing(true);
            }
        } else {
            Location location = LocationHelpers.getInstance().getLastLocation();
            // With no location and no active session nothing is requested; the spinner and loading
            // label appear only while location services are enabled, otherwise the empty view
            // keeps its state.
            if (location == null && !AppUtils.checkActiveSession()) {
                if (LocationHelpers.getInstance().isLocationEnabled()) {
                    swipeRefresh.setRefreshing(true);
                    settingLayout.setVisibility(View.INVISIBLE);
                    emptyLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // Otherwise both loads start from offset 0 unless already running; the favorites
                // status is set to ENone right before loadFavoriteMerchantsIfNeeded so that call
                // never sees a previous EComplete status.
                UFOLoadStatus status = DataHelpers.getInstance().getMerchantsStatus();
                swipeRefresh.setRefreshing(true);
                settingLayout.setVisibility(View.INVISIBLE);
                emptyLabel.setVisibility(View.VISIBLE);
                if (status != UFOLoadStatus.ELoading) {
                    DataHelpers.getInstance().loadMerchantsFromOffset(0);
                }
                if (DataHelpers.getInstance().getFavoriteMerchantsStatus() != UFOLoadStatus.ELoading) {
                    DataHelpers.getInstance().setFavoriteMerchantsStatus(UFOLoadStatus.ENone);
                    DataHelpers.getInstance().loadFavoriteMerchantsIfNeeded(0L);
                }
            }
        }
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        // Stops a running spinner while the fragment is paused; the next resumeFragment turns it
        // back on if a load is pending.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the life of the fragment and detached from its old parent
        // before being returned again, since a view that still has a parent cannot be added to a
        // new container; initViews therefore runs only once.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_favorite_merchant, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View v) {
        setupHeader(v);
        setupRefresh(v);
        // setupList must run before setupEmptyView, which calls merchantList.setEmptyView and
        // would find merchantList still null otherwise.
        setupList(v);
        setupEmptyView(v);
    }

    private void setupHeader(View v) {
        TextView titleTextView = (TextView) v.findViewById(R.id.text_title);
        titleTextView.setText(AppUtils.getStringById(R.string.title_favorite_venues));
        ImageButton profileButton = (ImageButton) v.findViewById(R.id.btn_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // homeHost is checked because it can be null; the click then does nothing.
                if (homeHost != null) {
                    homeHost.openProfile();
                }
            }
        });
    }

    private void setupList(View v) {
        merchantList = (ExpandableListView) v.findViewById(R.id.list_merchant);
        merchantList.setOnChildClickListener(this);
        adapter = new MerchantExpandableListAdapter(getContext(), groupNames, merchantGroups);
        merchantList.setAdapter(adapter);
        merchantList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstChild = view.getChildAt(firstVisibleItem);
                // Pull-to-refresh is enabled only at the very top of the list: position 0 is first
                // visible and its view starts at y 0, or no child view exists yet. Anywhere else a
                // downward swipe scrolls the list instead of starting a refresh.
                if ((firstVisibleItem == 0) && (firstChild == null || firstChild.getTop() == 0)) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
    }

    private void setupEmptyView(View v) {
        emptyView = v.findViewById(R.id.layout_empty_merchant);
        // The list shows emptyView by itself whenever the adapter reports no groups.
        merchantList.setEmptyView(emptyView);
        settingLayout = emptyView.findViewById(R.id.layout_setting);
        Button settingButton = (Button) emptyView.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // getActivity() returns null when the fragment is not attached, so the settings
                // screen is only opened while attached.
                if (getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }
        });
        emptyLabel = (TextView) emptyView.findViewById(R.id.layout_empty);
        emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
        // With no location and no nearby merchants only the location-settings prompt shows.
        // Otherwise the prompt is hidden; before the first list update the loading label shows if
        // a location exists, and after it the message text shows instead.
        Location location = LocationHelpers.getInstance().getLastLocation();
        if (location == null && DataHelpers.getInstance().getNearbyMerchants().isEmpty()) {
            settingLayout.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.GONE);
        } else {
            settingLayout.setVisibility(View.GONE);
            if (firstLoad) {
                emptyLabel.setVisibility(location != null ? View.VISIBLE : View.GONE);
            } else {
                emptyTextView.setVisibility(location != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateEmptyState() {
        Location location = LocationHelpers.getInstance().getLastLocation();
        // Runs after each list update. With an effective account the add-a-favorite message
        // appears only when there are no group titles; without one the sign-in message is set
        // whatever the groups hold, and the list alone decides whether the empty view is visible.
        if (location == null && DataHelpers.getInstance().getNearbyMerchants().isEmpty()) {
            settingLayout.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        } else {
            settingLayout.setVisibility(View.GONE);
            Account account = AppPreferences.getInstance().getAccount();
            if (account != null && account.isEffective()) {
                if (groupNames.isEmpty()) {
                    emptyLabel.setVisibility(View.GONE);
                    emptyTextView.setVisibility(View.VISIBLE);
                    emptyTextView.setText(AppUtils.getStringById(R.string.text_please_add_your_favorite_from_all_venues));
                }
            } else {
                emptyLabel.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(AppUtils.getStringById(R.string.text_please_login_to_add_favorite_venues));
            }
        }
    }

    private void setupRefresh(View v) {
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.layout_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a location and an active session the spinner stops and nothing loads.
                // Without an effective account the spinner also stops, but loads still start so
                // recent venues can update.
                Location location = LocationHelpers.getInstance().getLastLocation();
                Account account = AppPreferences.getInstance().getAccount();
                if (location == null && !AppUtils.checkActiveSession()) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    if (account == null || !account.isEffective()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    // A merchant load starts only from ENone: with nothing loaded it fetches from
                    // offset 0, otherwise it calls loadMerchantPage with the number already
                    // loaded, e.g. 40 merchants gives loadMerchantPage(40, 0).
                    if (DataHelpers.getInstance().getMerchantsStatus() == UFOLoadStatus.ENone) {
                        int count = DataHelpers.getInstance().getMerchantsCount();
                        if (count == 0) {
                            DataHelpers.getInstance().loadMerchantsFromOffset(0);
                        } else {
                            DataHelpers.getInstance().loadMerchantPage(count, 0);
                        }
                    }
                    if (DataHelpers.getInstance().getFavoriteMerchantsStatus() != UFOLoadStatus.ELoading) {
                        DataHelpers.getInstance().setFavoriteMerchantsStatus(UFOLoadStatus.ENone);
                        DataHelpers.getInstance().loadFavoriteMerchantsIfNeeded(0L);
                    }
                }
            }
        });
    }

    @Override
    protected void onRequestResult(UFORequestType requestType, UFOHttpCode httpCode, Object result) {
        Account account = null;
        // The two load results wait for each other. A merchants success rebuilds only once
        // favorites are EComplete or there is no effective account, and a favorites success
        // rebuilds only when merchants are not loading. So the spinner stops and the groups are
        // rebuilt once, when the later of the two finishes; a failure stops the spinner and goes
        // to handleHttpError.
        switch (requestType) {
            case EGetMerchants:
                if (httpCode == UFOHttpCode.EOk) {
                    account = AppPreferences.getInstance().getAccount();
                    if (DataHelpers.getInstance().getFavoriteMerchantsStatus() == UFOLoadStatus.EComplete || account == null || !account.isEffective()) {
                        swipeRefresh.setRefreshing(false);
                        App.getExecutor().execute(new MerchantLoader());
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    handleHttpError(httpCode, result, requestType);
                }
                break;
            case EGetFavoriteMerchants:
                if (httpCode == UFOHttpCode.EOk) {
                    if (DataHelpers.getInstance().getMerchantsStatus() != UFOLoadStatus.ELoading) {
                        swipeRefresh.setRefreshing(false);
                        App.getExecutor().execute(new MerchantLoader());
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    handleHttpError(httpCode, result, requestType);
                }
                break;
            // A successful add or delete of a favorite rebuilds the groups without touching the
            // spinner.
            case EAddFavoriteMerchant:
                if (httpCode == UFOHttpCode.EOk) {
                    App.getExecutor().execute(new MerchantLoader());
                } else {
                    handleHttpError(httpCode, result, requestType);
                }
                break;
            case EDeleteFavoriteMerchant:
                if (httpCode == UFOHttpCode.EOk) {
                    App.getExecutor().execute(new MerchantLoader());
                } else {
                    handleHttpError(httpCode, result, requestType);
                }
                break;
            default:
                break;
        }
    }

    private class MerchantLoader implements Runnable {
        @Override
        public void run() {
            ArrayList<ArrayList<UFOData>> list = new ArrayList<>();
            // Runs on the executor; favorites are copied into a new list so the group is not
            // shared with DataHelpers.
            ArrayList<UFOData> favorites = new ArrayList<>(DataHelpers.getInstance().getFavoriteMerchants());
            if (!favorites.isEmpty()) {
                list.add(favorites);
            }
            ArrayList<UFOData> recents = new ArrayList<>();
            // Recent venues are stored as a JSON array of ids, each resolved through
            // getMerchantById in stored order, and ids that resolve to null are skipped: ids [a,
            // b, c] with b unknown give [a, c].
            JSONArray recentMerchants = AppPreferences.getInstance().getRecentMerchants();
            try {
                if (recentMerchants != null && recentMerchants.length() > 0) {
                    for (int i = 0; i < recentMerchants.length(); i++) {
                        String id = recentMerchants.getString(i);
                        UFOData merchant = DataHelpers.getInstance().getMerchantById(id);
                        if (merchant != null) {
                            recents.add(merchant);
                        }
                    }
                }
                // If reading an id throws JSONException, the stack trace is printed and the
                // recents group is not added to list.
                list.add(recents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<String> titles = new ArrayList<>();
            if (!favorites.isEmpty()) {
                titles.add(AppUtils.getStringById(R.string.text_favorite_venues));
            }
            if (!recents.isEmpty()) {
                titles.add(AppUtils.getStringById(R.string.text_recent_venues));
            }
            // The result is posted to the main thread because the adapter and views may only be
            // changed there.
            App.runOnMainThread(new UFOFavoriteMerchantFragment.MerchantListUpdater(titles, list));
        }
    }

    /**
     * Holds the rebuilt groups. run() replaces the shared lists and refreshes the views on the
     * main thread.
     */
    private class MerchantListUpdater implements Runnable {
        /**
         * Title count at construction, used as the new group count when deciding whether to expand
         * or collapse.
         */
        private int size;
        private ArrayList<String> titles;
        private ArrayList<ArrayList<UFOData>> groups;

        MerchantListUpdater(ArrayList<String> s, ArrayList<ArrayList<UFOData>> g) {
            size = s.size();
            titles = s;
            groups = g;
        }

        @Override
        public void run() {
            groupNames.clear();
            groupNames.addAll(titles);
            merchantGroups.clear();
            merchantGroups.addAll(groups);
            // updateEmptyState runs after both lists are refilled so it checks the new groupNames.
            updateEmptyState();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Expand groups on first load or when groups were added; collapse them when groups were removed.
            if (firstLoad || previousCount < size) {
                previousCount = size;
                for (int i = 0; i < groupNames.size(); i++) {
                    // The loop walks the title positions and reads merchantGroups at the same
                    // index; groups with no children are left as they are.
                    if (!merchantGroups.isEmpty() && !merchantGroups.get(i).isEmpty()) {
                        merchantList.expandGroup(i);
                    }
                }
            } else if (previousCount > size) {
                previousCount = size;
                for (int i = 0; i < groupNames.size(); i++) {
                    if (!merchantGroups.isEmpty() && !merchantGroups.get(i).isEmpty()) {
                        merchantList.collapseGroup(i);
                    }
                }
            }
            // Cleared after the first update, so later updates with an unchanged count, e.g. 2
            // then 2, keep the user's expanded or collapsed groups.
            firstLoad = false;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Opens the tapped merchant's details by replacing this fragment through host, keyed by
        // the merchant's id. The click counts as handled even when host is null; false is returned
        // only for a null entry.
        if (merchantGroups != null) {
            UFOData merchant = merchantGroups.get(groupPosition).get(childPosition);
            if (merchant != null) {
                if (host != null) host.replaceFragment(this, UFOMerchantDetailsFragment.newInstance(merchant.getId()));
                return true;
            }
        }
        return false;
    }
}
