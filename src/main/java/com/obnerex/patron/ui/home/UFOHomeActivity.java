/*
 * Runs the app's home screen: a FragmentTabHost with four tab fragments and a left drawer with the
 * user's profile and a menu of secondary screens. Lifecycle callbacks drive the flow: onCreate
 * builds the drawer and tabs, onStart starts location updates, and onResume handles notification
 * or returned-order intents, logout results and the nearby-merchant picker before checkLoadStatus
 * starts loading config and user data. Network, location and order-history callbacks arrive
 * through the implemented listener interfaces and are posted to the UI thread as RequestResultTask
 * or BillsRefreshTask. Those tasks update the My Bills badge and pass results on to the fragment
 * of the current tab. Flags set in onActivityResult are read by the onResume that follows it.
 */
package com.obnerex.patron.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.crashreport.ReportEmailer;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOLoadStatus;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.CardHistoryStore;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.NetworkChecker;
import com.obnerex.patron.helpers.SimpleCallback;
import com.obnerex.patron.helpers.StorageHelper;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.location.LocationUpdateListener;
import com.obnerex.patron.network.request.ErrorResponse;
import com.obnerex.patron.network.request.UFOErrorCode;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.activities.UFOPaymentActivity;
import com.obnerex.patron.ui.bills.UFOMyBillsFragment;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.login.UFOLoginAllergiesFragment;
import com.obnerex.patron.ui.merchant.NearbyMerchantDialog;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

public class UFOHomeActivity extends
        UFOPaymentActivity
        implements LocationUpdateListener,
        SimpleCallback,
        HomeToolbarListener,
        DialogTypeListener,
        TabSelectionListener {

    /**
     * Compared with the "NotificationType" extra in handleNotification; a match selects the My
     * Bills tab.
     */
    private static String notificationTypeBills = "o";
    /**
     * A matching value selects the Deals tab and records the deal id from the same intent.
     */
    private static String notificationTypeDeals = "de";

    /**
     * Starts locked closed; it is unlocked only while open, or when setToolbarVisible allows it
     * for an effective account.
     */
    private DrawerLayout drawerLayout;

    /**
     * Drawer panel; its width is set to five sixths of the screen, and onBackPressed uses it to
     * test whether the drawer is open.
     */
    private LinearLayout profileView;

    private LayoutInflater inflater;

    private FragmentTabHost tabHost;

    /**
     * Tag of the visible tab's fragment, kept in step by the tab change listener; used to find the
     * fragment that receives back presses, request results and merchant selections.
     */
    private String currentTag;

    private TextView nameView;

    private TextView mobileView;

    /**
     * Created in setupMenuList, so refreshProfile checks for null when bindProfileViews calls it
     * earlier in initDrawerProfile.
     */
    private MenuAdapter menuAdapter;

    /**
     * Set when checkLoadStatus launches the welcome screen and cleared when that screen returns,
     * so it is launched once per visit rather than on every check.
     */
    private boolean welcomeShown = false;

    /**
     * Set only when the user closes the nearby-merchant dialog; until then every onResume may show
     * it again.
     */
    private boolean merchantPickerShown = false;

    /**
     * Written from the settings result in onActivityResult and reset to false by
     * handleLogoutResult in the next onResume.
     */
    private boolean loggedOut = false;

    private NearbyMerchantDialog merchantDialog;

    /**
     * Set when an order confirmation returns OK; makes the next onResume treat the stored intent
     * as a notification even without the "Notification" action.
     */
    private boolean confirmOrderReturned = false;

    private int currentTabIndex = 0;

    /**
     * Deal id from a deals notification; dealPending marks that it has not yet been consumed. Both
     * are exposed through public accessors.
     */
    private String dealId;

    private boolean dealPending;

    /**
     * Drawer menu entries in display order; a list position is an index into this list, not an
     * EMenuType code.
     */
    private ArrayList<EMenuType> menuItems = new ArrayList<>();

    /**
     * tabClasses, tabIconIds, tabTags and tabTitleIds are parallel arrays indexed by tab position,
     * and UFOHomeTabDisplayType.getCode() is used directly as that index, so the four arrays and
     * those codes must keep the same order and length.
     */
    private Class[] tabClasses = {
            UFODealsHostFragment.class,
            UFOMerchantHostFragment.class,
            UFOFavoriteMerchantHostFragment.class,
            UFOMyBillsHostFragment.class
    };

    private int[] tabIconIds = {
            R.drawable.selector_tab_deals,
            R.drawable.selector_tab_merchants,
            R.drawable.selector_tab_favorite_merchants,
            R.drawable.selector_tab_my_bills
    };

    /**
     * These strings are the tab ids given to newTabSpec, which FragmentTabHost also uses as the
     * fragment tags that findFragmentByTag looks up.
     */
    private String[] tabTags = {
            "UFODealsHostFragment",
            "UFORHostFragment",
            "UFOFavoriteMerchantHostFragment",
            "UFOMyBillsHostFragment"
    };

    private int[] tabTitleIds = {
            R.string.tab_deals,
            R.string.tab_merchant,
            R.string.tab_favorite_venues,
            R.string.tab_my_bills
    };

    /**
     * Name this screen reports to the base activity.
     */
    @Override
    protected String getScreenName() {
        return "UFOHomeActivity";
    }

    /**
     * Appends to menuItems without clearing, so it must run once, as onCreate does; the order here
     * sets the drawer order, e.g. position 0 is Payment and position 5 is Report.
     */
    private void initMenuItems() {
        menuItems.add(EMenuType.EPayment);
        menuItems.add(EMenuType.EMyOrder);
        menuItems.add(EMenuType.EOrderHistory);
        menuItems.add(EMenuType.EAllergies);
        menuItems.add(EMenuType.ESettings);
        menuItems.add(EMenuType.EReport);
        menuItems.add(EMenuType.EAbout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher starts this activity into a task that already has other activities,
        // this instance finishes at once instead of stacking a second home screen; returning skips
        // all the setup below for an activity that is closing.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        initMenuItems();
        initDrawer();
        initTabs();
        // The merchant tab is the starting tab; if its index differs from tab 0, the tab change
        // listener updates currentTag and currentTabIndex to match.
        selectTab(UFOHomeTabDisplayType.EMerchant, false);
        // Registers for location updates; onDestroy removes the same listener.
        LocationHelpers.getInstance().addListener(this);
        // Offers a crash report at most once per flag: showCrashAlert clears the preference before
        // showing the dialog.
        showCrashAlert();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start; location updates are started only while no last location is known.
        ensureSession();
    }

    private void showCrashAlert() {
        if (AppPreferences.getInstance().isCrashAlert()) {
            AppPreferences.getInstance().setCrashAlert(false);
            showReportDialog(R.string.alert_message_crash);
        }
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_drawer);
        // Locked closed so an edge swipe cannot open it; resetHome opens it from code instead.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Unlocked while open so the user can swipe it shut; onDrawerClosed locks it
                // again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // Refreshes name, phone and menu counts each time the drawer opens.
                refreshProfile();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        initDrawerProfile();
    }

    private void initDrawerProfile() {
        profileView = (LinearLayout) drawerLayout.findViewById(R.id.layout_drawer_profile);
        ViewGroup.LayoutParams layoutParams = profileView.getLayoutParams();
        if (layoutParams != null) {
            // e.g. a 1080-pixel-wide screen gives 5 * 1080 / 6 = 900; multiplying before dividing
            // keeps integer division from dropping the remainder early.
            layoutParams.width = 5 * AppUtils.getScreenWidth() / 6;
            profileView.setLayoutParams(layoutParams);
        }
        // Returning true consumes every touch on the panel, so touches on its empty areas do not
        // reach the content behind the drawer.
        profileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setupCancelButton(profileView);
        bindProfileViews(profileView);
        setupMenuList(profileView);
    }

    private void setupCancelButton(View parentView) {
        ImageButton cancelButton = (ImageButton) parentView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
    }

    private void bindProfileViews(View parentView) {
        nameView = (TextView) parentView.findViewById(R.id.text_name);
        mobileView = (TextView) parentView.findViewById(R.id.text_mobile_no);
        // Fills the views right away; menuAdapter is still null at this point, so only the text is
        // set.
        refreshProfile();
    }

    private void refreshProfile() {
        // When no account is stored, the text views keep whatever they showed before.
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null) {
            nameView.setText(account.getName());
            mobileView.setText(account.getPhone());
        }
        // Redraws the menu so the My Orders badge picks up the current order counts.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void setupMenuList(View parentView) {
        ListView menuList = (ListView) parentView.findViewById(R.id.list_menu);
        menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a position outside menuItems; each entry launches a screen
                // through UFODisplayActivity, and only EMyOrder checks state first.
                if (position >= 0 && position < menuItems.size()) {
                    EMenuType type = menuItems.get(position);
                    switch (type) {
                        case EMyOrder:
                            // With no active orders, a dialog explains this instead of opening the
                            // bills screen.
                            if (HistoryHelper.getInstance().hasActiveOrders()) {
                                UFODisplayActivity.launch(UFOHomeActivity.this,
                                        UFODisplayType.EMyBills,
                                        UFOMyBillsFragment.BillDisplayType.EPopup.getValue());
                            } else {
                                showNoOrderDialog(R.string.alert_message_you_have_not_checked_into_any_restaurants_and_made_any_orders);
                            }
                            break;
                        case EOrderHistory:
                            UFODisplayActivity.launch(UFOHomeActivity.this,
                                    UFODisplayType.EOrdersHistory);
                            break;
                        case EAllergies:
                            UFODisplayActivity.launch(UFOHomeActivity.this,
                                    UFODisplayType.EAllergies,
                                    UFOLoginAllergiesFragment.UFOAllergiesType.ESettings.getCode());
                            break;
                        case ESettings:
                            UFODisplayActivity.launch(UFOHomeActivity.this,
                                    UFODisplayType.ESettings);
                            break;
                        case EAbout:
                            UFODisplayActivity.launch(UFOHomeActivity.this,
                                    UFODisplayType.EAbout);
                            break;
                        case EPayment:
                            UFODisplayActivity.launch(UFOHomeActivity.this,
                                    UFODisplayType.EPayment);
                            break;
                        case EReport:
                            // A report from the menu passes false to ReportEmailer, while the
                            // crash dialog passes true.
                            trackEvent("Send problem report","Send");
                            new ReportEmailer(UFOHomeActivity.this, false).runReport();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Used after a crash: OK tracks the event and sends a report, No only dismisses. Touches
     * outside do not cancel it, so the user must choose a button.
     */
    private void showReportDialog(int resId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(resId);
        dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackEvent("Send problem report","Send");
                new ReportEmailer(UFOHomeActivity.this, true).runReport();
            }
        });
        dialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Title and message only; the OK handler is empty because clicking an AlertDialog button
     * already dismisses it.
     */
    private void showNoOrderDialog(int resId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.alert_title_no_order);
        dialogBuilder.setMessage(resId);
        dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * setup must run before addTab; each tab's fragment is placed in the container host_content.
     */
    private void initTabs() {
        inflater = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) findViewById(R.id.tab_host);
        FragmentManager manager = getSupportFragmentManager();
        tabHost.setup(this, manager, R.id.host_content);
        // Removes the dividers between tab indicators.
        tabHost.getTabWidget().setDividerDrawable(null);
        int count = tabClasses.length;
        for (int i = 0; i < count; i++) {
            addTab(i);
        }
        // Matches tab 0, which TabHost selects when the first tab is added.
        currentTag = tabTags[0];
    }

    private void addTab(int index) {
        TabHost.TabSpec spec = tabHost
                .newTabSpec(tabTags[index])
                .setIndicator(createTabIndicator(index));
        tabHost.addTab(spec, tabClasses[index], null);
        // Each call installs a new listener that replaces the previous one; all of them do the
        // same work, so the last one stays in effect.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tab id equals the fragment tag, so currentTag can be passed to
                // findFragmentByTag directly.
                currentTag = tabId;
                currentTabIndex = tabHost.getCurrentTab();
            }
        });
    }

    private View createTabIndicator(int index) {
        // Inflated without a parent; TabHost attaches it as the tab's indicator.
        View view = inflater.inflate(R.layout.tab_item, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.tab_image);
        TextView titleView = (TextView) view.findViewById(R.id.tab_display_item);
        iconView.setImageResource(tabIconIds[index]);
        titleView.setText(tabTitleIds[index]);
        return view;
    }

    /**
     * reset marks the tab's fragment to pop back to its root through refreshFragment; the null
     * check covers calls that arrive before initTabs.
     */
    @Override
    public void selectTab(UFOHomeTabDisplayType type, boolean reset) {
        int index = type.getCode();
        if (tabHost != null) {
            tabHost.setCurrentTab(index);
        }
        if (reset) {
            String tag = tabTags[index];
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag);
            refreshFragment(fragment);
        }
    }

    /**
     * This one-argument form does not switch tabs; it only refreshes the badge on that tab's
     * indicator.
     */
    @Override
    public void selectTab(UFOHomeTabDisplayType type) {
        int index = type.getCode();
        if (tabHost != null) {
            TabWidget widget = tabHost.getTabWidget();
            // Indicator views are children of the TabWidget in the order they were added, so the
            // tab code doubles as the child index.
            View view = widget.getChildAt(index);
            updateBadge(view, type);
        }
    }

    /**
     * Only the My Bills tab has a badge; other types leave the indicator unchanged.
     */
    private void updateBadge(View parentView, UFOHomeTabDisplayType type) {
        switch (type) {
            case EMyBills:
                TextView countView = (TextView) parentView.findViewById(R.id.text_num);
                int count = HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid);
                // e.g. 3 unpaid orders show "3", and 0 hides the badge; INVISIBLE rather than GONE
                // keeps the indicator the same size.
                boolean shown = count > 0;
                if (shown) {
                    countView.setText(""+count);
                }
                countView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
                break;
        }
    }

    /**
     * With an effective account, the home action opens the drawer; otherwise it launches the
     * welcome screen with false.
     */
    @Override
    public void resetHome() {
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective()) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.START);
            }
        } else {
            UFODisplayActivity.launch(this, UFODisplayType.EWelcome, false);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * The drawer may be swiped open only when the toolbar is visible and the account is effective;
     * every other case locks it closed.
     */
    @Override
    public void setToolbarVisible(boolean visible) {
        if (drawerLayout != null) {
            Account account = AppPreferences.getInstance().getAccount();
            if (visible && account != null && account.isEffective()) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Only EMerchants is handled; other dialog types are ignored.
     */
    @Override
    public void showDialog(UFODialogType dialogType) {
        switch (dialogType) {
            case EMerchants:
                showMerchantPicker();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("UFOHomeActivity", "onBackPressed");
        // Back first closes an open drawer.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(profileView)) {
            closeDrawer();
        } else {
            // Defaults to moving to the background when the current fragment is missing or is not
            // a UFOHomeBaseFragment.
            boolean can_go_back = true;
            FragmentManager manager = getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(currentTag);
            if (fragment != null && fragment instanceof UFOHomeBaseFragment) {
                // the activity only goes to the background when the tab fragment cannot go back itself
                can_go_back = !((UFOHomeBaseFragment)fragment).canGoBack();
            }
            if (can_go_back) {
                // The task goes to the background instead of finishing, so this activity and its
                // tab state remain.
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("UFOHomeActivity", "onResume");
        // Registers for HistoryHelper callbacks (onReady, onComplete) on each resume.
        HistoryHelper.getInstance().setListener(this);
        Intent intent = getIntent();
        // Evaluated as (action is "Notification") or confirmOrderReturned, since && binds tighter
        // than ||; in the confirm case the intent is the one stored by onActivityResult.
        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equalsIgnoreCase("Notification")
                || confirmOrderReturned) {
            if (confirmOrderReturned) {
                confirmOrderReturned = false;
            } else {
                // Clears the action so later resumes do not handle the same notification again.
                getIntent().setAction("");
            }
            handleNotification(intent);
        } else {
            // Logout handling and the merchant picker run only when no notification is being
            // handled.
            handleLogoutResult();
            showMerchantPicker();
        }
        // Runs on every resume, whichever branch was taken.
        checkLoadStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("UFOHomeActivity", "onNewIntent");
        // Handles the new notification at once; setIntent is not called, so onResume keeps reading
        // the earlier intent.
        super.onNewIntent(intent);
        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equalsIgnoreCase("Notification")) {
            handleNotification(intent);
        }
    }

    private void handleNotification(Intent intent) {
        // An empty or missing type does nothing, and so does a value that matches neither
        // constant.
        String notificationType = intent.getStringExtra("NotificationType");
        if (!TextUtils.isEmpty(notificationType)) {
            if (notificationType.equals(notificationTypeBills)) {
                selectTab(UFOHomeTabDisplayType.EMyBills, false);
            } else if (notificationType.equals(notificationTypeDeals)) {
                // Stored before the tab switch, so code that reads getDealId and isDealPending
                // after the switch sees them.
                dealId = intent.getStringExtra("dealId");
                dealPending = true;
                selectTab(UFOHomeTabDisplayType.EDeals, false);
            }
        }
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealPending(boolean dealPending) {
        this.dealPending = dealPending;
    }

    public boolean isDealPending() {
        return dealPending;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first window focus ever records the launch and opens the welcome screen with true;
        // later focus changes skip this.
        if (hasFocus && !AppPreferences.getInstance().hasLaunched()) {
            AppPreferences.getInstance().setHasLaunched(true);
            UFODisplayActivity.launch(UFOHomeActivity.this, UFODisplayType.EWelcome, true);
        }
    }

    /**
     * Does nothing while offline; onNetworkChanged calls it again when connectivity changes.
     */
    private void checkLoadStatus() {
        if (NetworkChecker.getInstance().isConnected(this)) {
            DataHelpers.getInstance().updateWebSocket();
            // ENone starts the config load, and when that request succeeds RequestResultTask calls
            // this method again so it reaches EComplete. Any other status does nothing.
            UFOLoadStatus status = DataHelpers.getInstance().getConfigStatus();
            switch (status) {
                case ENone:
                    DataHelpers.getInstance().loadConfigIfNeeded();
                    break;
                case EComplete:
                    // The welcome screen comes before loading when cards are stored; while
                    // welcomeShown is true the else branch runs instead. onActivityResult clears
                    // the flag when the screen returns.
                    if (CardHistoryStore.getInstance().hasCards() && !welcomeShown) {
                        welcomeShown = true;
                        UFODisplayActivity.launch(UFOHomeActivity.this, UFODisplayType.EWelcome, false);
                    } else {
                        DataHelpers.getInstance().refreshPushToken();
                        DataHelpers.getInstance().loadOrders();
                        DataHelpers.getInstance().loadFavoriteItemsIfNeeded();
                        DataHelpers.getInstance().loadProfileIfNeeded();
                        // Merchants are fetched only once a location or an active session exists.
                        // onLocationUpdate issues the same two requests when a location arrives
                        // later. The ENone checks keep a request already made from being repeated.
                        if (LocationHelpers.getInstance().getLastLocation() != null
                                || AppUtils.checkActiveSession()) {
                            if (DataHelpers.getInstance().getMerchantsStatus() == UFOLoadStatus.ENone) {
                                DataHelpers.getInstance().requestMerchants(0);
                            }
                            if (DataHelpers.getInstance().getFavoriteMerchantsStatus() == UFOLoadStatus.ENone) {
                                DataHelpers.getInstance().requestFavoriteMerchants(3000L);
                            }
                        }
                        // These loads do not depend on location.
                        DataHelpers.getInstance().loadClaimDealsIfNeeded();
                        DataHelpers.getInstance().loadFavoriteDealsIfNeeded();
                        DataHelpers.getInstance().loadLoyaltiesIfNeeded();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestCompleted(UFORequestType _type, UFOHttpCode _code, Object result) {
        // Handled in a RequestResultTask posted through App.runOnUiThread, so the view and
        // fragment work in it runs on the UI thread.
        App.runOnUiThread(new RequestResultTask(_type, _code, result));
    }

    @Override
    public void onReady() {
        // Order history is ready: the bills badge and current tab are refreshed on the UI thread.
        App.runOnUiThread(new BillsRefreshTask());
    }

    @Override
    public void onLocationUpdate(Location location) {
        // A null location is ignored; a real one issues the same merchant requests as
        // checkLoadStatus, each only while its status is ENone.
        if (location != null) {
            if (DataHelpers.getInstance().getMerchantsStatus() == UFOLoadStatus.ENone) {
                DataHelpers.getInstance().requestMerchants(0);
            }
            if (DataHelpers.getInstance().getFavoriteMerchantsStatus() == UFOLoadStatus.ENone) {
                DataHelpers.getInstance().requestFavoriteMerchants(3000L);
            }
        }
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        super.onNetworkChanged(connected);
        // Reloads after the base class has handled the change; checkLoadStatus returns early while
        // offline.
        checkLoadStatus();
    }

    /**
     * Required by a listener interface; no action is taken.
     */
    @Override
    public void onComplete() {

    }

    private void ensureSession() {
        if (LocationHelpers.getInstance().getLastLocation() == null) {
            // Requested only when no last location exists; checkLoadStatus and onLocationUpdate
            // fetch merchants once a location arrives.
            LocationHelpers.getInstance().startLocationUpdates(this);
        }
        StorageHelper.getInstance().prepare(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code carries the UFODisplayType code of the screen that returned.
        // onActivityResult runs before onResume, so the flags set here are read in the onResume
        // that follows.
        UFODisplayType type = UFODisplayType.fromCode(requestCode);
        switch (type) {
            case ESettings:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Only an OK result with data can set the logout flag; other results leave the
                    // previous value.
                    loggedOut = intent.getBooleanExtra("EXTRA_LOGOUT", false);
                }
                break;
            case EConfirmOrder:
                if (resultCode == Activity.RESULT_OK) {
                    confirmOrderReturned = true;
                    setIntent(intent);   // onResume hands it to handleNotification
                }
                break;
            case EWelcome:
                // Lets checkLoadStatus show the welcome screen again later if cards are still
                // stored.
                welcomeShown = false;
                break;
            default:
                // Unhandled request codes go to UFOPaymentActivity.
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void handleLogoutResult() {
        if (loggedOut) {
            loggedOut = false;
            Account account = AppPreferences.getInstance().getAccount();
            // Acts only if the account is gone or ineffective: it closes the drawer, moves to the
            // merchant tab, refreshes the bills badge and marks every tab fragment to return to
            // its root.
            if (account == null || !account.isEffective()) {
                closeDrawer();
                selectTab(UFOHomeTabDisplayType.EMerchant, false);
                selectTab(UFOHomeTabDisplayType.EMyBills);
                resetFragments();
            }
        }
        // Runs whether or not a logout happened, so profile text and menu counts are refreshed on
        // every resume without a notification.
        refreshProfile();
    }

    /**
     * Fragments not yet created come back null, and refreshFragment skips them.
     */
    private void resetFragments() {
        FragmentManager manager = getSupportFragmentManager();
        for (String tag : tabTags) {
            Fragment fragment = manager.findFragmentByTag(tag);
            refreshFragment(fragment);
        }
    }

    private void refreshFragment(Fragment fragment) {
        if (fragment != null && fragment instanceof UFOHomeBaseFragment) {
            UFOHomeBaseFragment baseFragment = (UFOHomeBaseFragment) fragment;
            Log.d("UFOHomeActivity", "fragment tag: " + baseFragment.getClassName());
            // Only sets a flag; the fragment itself performs the pop to its root.
            baseFragment.setPendingPopToRoot(true);
        }
    }

    /**
     * Shown only for an effective account with no merchant in BookingManager, and only while the
     * user has not closed the picker; a null or empty nearby list shows nothing.
     */
    private void showMerchantPicker() {
        Account account = AppPreferences.getInstance().getAccount();
        String merchantId = BookingManager.getInstance().getMerchantId();
        if (account != null && account.isEffective()
                && TextUtils.isEmpty(merchantId)
                && !merchantPickerShown) {
            ArrayList<UFOData> merchants = DataHelpers.getInstance().getNearbyMerchants();
            if (merchants != null && !merchants.isEmpty()) {
                // The dialog is built on first use and reused afterwards; on reuse it is given the
                // current nearby merchants.
                if (merchantDialog == null) {
                    merchantDialog = new NearbyMerchantDialog(this, R.style.dialog);
                } else {
                    merchantDialog.showMerchants(merchants);
                }
                // Listeners are set again on each show; closing marks the picker as shown, so
                // later resumes skip it.
                merchantDialog.setCloseListener(new NearbyMerchantDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        merchantPickerShown = true;
                    }
                });
                merchantDialog.setSelectionListener(new NearbyMerchantDialog.OnMerchantSelectedListener() {
                    @Override
                    public void onMerchantSelected(String merchantId) {
                        // A selection goes to the fragment of the current tab, which opens that
                        // merchant's details.
                        if (!TextUtils.isEmpty(currentTag)) {
                            FragmentManager manager = getSupportFragmentManager();
                            Fragment fragment = manager.findFragmentByTag(currentTag);
                            if (fragment != null
                                    && fragment instanceof UFOHomeBaseFragment) {
                                ((UFOHomeBaseFragment)fragment).openMerchantDetails(merchantId);
                            }
                        }
                    }
                });
                merchantDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that is still showing so it does not outlive the activity, then undoes
        // the location registration from onCreate.
        if (merchantDialog != null) {
            merchantDialog.cancel();
            merchantDialog = null;
        }
        LocationHelpers.getInstance().stopLocationUpdates();
        LocationHelpers.getInstance().removeListener(this);
    }

    /**
     * Keeps the row's two views in the row's tag, so recycled rows skip findViewById.
     */
    private static class MenuItemViewHolder {

        TextView titleView;

        TextView countView;

    }

    /**
     * Codes do not follow the drawer order, and getCode is read only by getItemViewType. ECount is
     * never added by initMenuItems, so neither switch here has a case for it.
     */
    private enum EMenuType {
        EMyOrder(0),
        EOrderHistory(1),
        EAllergies(2),
        ESettings(3),
        EAbout(4),
        ECount(5),
        EReport(6),
        EPayment(7);

        private int code;

        EMenuType(int _code) { this.code = _code; }

        public int getCode() { return code; }

    }

    /**
     * Carries one request result onto the UI thread; run handles a few request types itself and
     * then forwards every result to the current tab's fragment.
     */
    private class RequestResultTask implements Runnable {

        private UFORequestType requestType;

        private UFOHttpCode httpCode;

        private Object response;

        RequestResultTask(UFORequestType _type, UFOHttpCode _code, Object result) {
            requestType = _type;
            httpCode = _code;
            response = result;
        }

        @Override
        public void run() {
            switch (requestType) {
                case EGetUserBills:
                case EGetUserOrderList:
                    // Successful bill or order list loads refresh the My Bills badge.
                    if (httpCode == UFOHttpCode.EOk) {
                        selectTab(UFOHomeTabDisplayType.EMyBills);
                    }
                    break;
                case EConfig:
                    // A successful config load reruns checkLoadStatus so the data loads start.
                    if (httpCode == UFOHttpCode.EOk) {
                        checkLoadStatus();
                    }
                    break;
                case ESignIn:
                    // A successful sign-in reruns checkLoadStatus, which can now load the user's
                    // data.
                    if (httpCode == UFOHttpCode.EOk) {
                        checkLoadStatus();
                    }
                    break;
                case EVerifyToken:
                    // Only a bad request whose body is an ErrorResponse with an invalid-token code
                    // logs out; other failures go on to the fragment.
                    if (httpCode == UFOHttpCode.EBadRequest
                            && response instanceof ErrorResponse
                            && ((ErrorResponse) response).getErrorCode() == UFOErrorCode.EInvalidToken) {
                        // Accounts with a Facebook id are also logged out of the Facebook SDK
                        // before the app's own logout.
                        if (AppPreferences.getInstance().getAccount() != null
                                && !TextUtils.isEmpty(AppPreferences.getInstance().getAccount().getFacebookId())) {
                            LoginManager.getInstance().logOut();
                        }
                        DataHelpers.getInstance().logout(UFOHomeActivity.this);
                    }
                    break;
            }
            // Forwarded after the cases above, whatever the request type or code.
            if (!TextUtils.isEmpty(currentTag)) {
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentByTag(currentTag);
                if (fragment != null
                        && fragment instanceof UFOHomeBaseFragment) {
                    ((UFOHomeBaseFragment)fragment).dispatchRequestResult(
                            requestType, httpCode, response);
                }
            }
        }

    }

    /**
     * Posted from onReady; refreshes the bills badge, then the current fragment's children.
     */
    private class BillsRefreshTask implements Runnable {

        @Override
        public void run() {
            selectTab(UFOHomeTabDisplayType.EMyBills);
            if (!TextUtils.isEmpty(currentTag)) {
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentByTag(currentTag);
                if (fragment != null
                        && fragment instanceof UFOHomeBaseFragment) {
                    ((UFOHomeBaseFragment)fragment).refreshChildren();
                }
            }
        }

    }

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions give null instead of throwing.
            return (i >= 0 && i < menuItems.size()) ? menuItems.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Always 0; the click listener works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // Every branch sets the title color and badge visibility, because a recycled row may
            // come from the My Orders row, whose badge and color differ.
            if (position >= 0 && position < menuItems.size()) {
                MenuItemViewHolder holder;
                if (contentView == null) {
                    contentView = View.inflate(UFOHomeActivity.this, R.layout.list_item_drawer_menu, null);
                    holder = new MenuItemViewHolder();
                    holder.titleView = (TextView) contentView.findViewById(R.id.text_menu);
                    holder.countView = (TextView) contentView.findViewById(R.id.text_num);
                    contentView.setTag(holder);
                } else {
                    holder = (MenuItemViewHolder) contentView.getTag();
                }
                EMenuType type = menuItems.get(position);
                switch (type) {
                    case EMyOrder: {
                        holder.titleView.setText(R.string.item_my_orders);
                        int unpaidCount = HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid);
                        int pendingCount = HistoryHelper.getInstance().getPendingCount();
                        int activeCount = HistoryHelper.getInstance().getActiveCount();
                        // e.g. 1 unpaid, 0 pending and 2 active give 3, so "3" is shown and the
                        // title uses GC21; a total of 0 hides the badge and uses GC22.
                        int count = unpaidCount + pendingCount + activeCount;
                        boolean enabled = count > 0;
                        if (enabled) {
                            String countStr = "" + count;
                            holder.countView.setText(countStr);
                            holder.countView.setVisibility(View.VISIBLE);
                            holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        } else {
                            holder.countView.setVisibility(View.INVISIBLE);
                            holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC22));
                        }
                    } break;
                    case EOrderHistory:
                        holder.titleView.setText(R.string.item_order_history);
                        holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        holder.countView.setVisibility(View.INVISIBLE);
                        break;
                    case EAllergies:
                        holder.titleView.setText(R.string.text_dietary_restrictions);
                        holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        holder.countView.setVisibility(View.INVISIBLE);
                        break;
                    case ESettings:
                        holder.titleView.setText(R.string.item_settings);
                        holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        holder.countView.setVisibility(View.INVISIBLE);
                        break;
                    case EAbout:
                        holder.titleView.setText(R.string.item_about);
                        holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        holder.countView.setVisibility(View.INVISIBLE);
                        break;
                    case EPayment:
                        holder.titleView.setText(R.string.item_payment);
                        holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        holder.countView.setVisibility(View.INVISIBLE);
                        break;
                    case EReport:
                        holder.titleView.setText(R.string.item_report);
                        holder.titleView.setTextColor(AppUtils.getColorById(R.color.GC21));
                        holder.countView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            // Out-of-range positions return the given view unchanged.
            return contentView;
        }

        @Override
        public int getViewTypeCount() {
            // One row layout serves every entry.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (position >= 0 && position < menuItems.size()) ? menuItems.get(position).getCode() : 0;
        }

    }

}
