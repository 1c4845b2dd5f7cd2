/*
 * Builds and shows one merchant's menus for a chosen category as stacked sections: favourites
 * first, then recent orders, then one section per menu category. Each load runs `LoadSectionsTask`
 * on the app executor, which reads the cached merchant and fills a fresh list through
 * `addSection`. It then posts `UpdateSectionsTask` to the main thread, which swaps in the list and
 * refreshes `SectionAdapter`. Each row is a title over a horizontal `RecyclerView`, and taps come
 * back through `onMenuClick`. `handleMenuItemClick` weighs the active merchant and any pending
 * bills, orders or cart items, then adds to cart, opens the details screen or asks first.
 */
package com.obnerex.patron.ui.merchant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.CategoryData;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOQuickReorderType;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.ui.menu.UFOMenuFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UFOMerchantALLCategoryFragment extends UFOBaseFragment implements MerchantRecommendAdapter.OnMenuClickListener {
    /**
     * Replaced as a whole by `UpdateSectionsTask` on the main thread rather than changed in place,
     * so the adapter only ever reads a list that is fully built.
     */
    private ArrayList<MenuSection> sections = new ArrayList<>();
    /**
     * Held weakly so this fragment does not keep the listener alive; each use checks that both the
     * reference and its referent are non-null.
     */
    private WeakReference<FragmentSelectionListener> scrollListenerRef;
    private SectionAdapter adapter;
    private UFOMenuFragment menuFragment;
    private UFOCategoryType selectedCategory;
    private Merchant merchant;
    private String parentFragmentClass;
    /**
     * Set by `readArguments` or `setMerchant`, and compared with the stored active merchant id
     * when a menu is tapped.
     */
    private String merchantId = "";

    @Override
    protected String getScreenName() {
        return "UFOMerchantALLCategoryFragment";
    }

    /**
     * `type` must be non-null because its value is stored with `getValue()`; both arguments are
     * read back by `readArguments` when the view is created.
     */
    public static UFOMerchantALLCategoryFragment newInstance(final String merchantId, final UFOCategoryType type) {
        UFOMerchantALLCategoryFragment fragment = new UFOMerchantALLCategoryFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_MERCHANT_ID", merchantId);
        args.putString("EXTRA_TYPE", type.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * `menuFragment` and `parentFragmentClass` are only set when the grandparent fragment is a
     * `UFOMenuFragment`. `parentFragmentClass` then holds the class name of that menu fragment's
     * parent, which every merchant menu lookup and the details screen receive.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            merchantId = bundle.getString("EXTRA_MERCHANT_ID");
            merchant = getCachedData(merchantId);
            selectedCategory = UFOCategoryType.fromValue(bundle.getString("EXTRA_TYPE"));
        }
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            Fragment parent = fragment.getParentFragment();
            if (parent != null && parent instanceof UFOMenuFragment) {
                menuFragment = (UFOMenuFragment) parent;
                final Fragment tempTab = menuFragment.getParentFragment();
                if (tempTab != null) {
                    parentFragmentClass = tempTab.getClass().getName();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readArguments();
        View view = inflater.inflate(R.layout.fragment_merchant_category_all_menus, container, false);
        setupListView(view);
        return view;
    }

    private void setupListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.grid_view_all_menu);
        adapter = new SectionAdapter();
        listView.setAdapter(adapter);
        // The empty layout shows whenever `sections` is empty, which is the case before the first
        // load posts its result or when no section has a visible menu.
        listView.setEmptyView(view.findViewById(R.id.layout_empty_all_menus));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                // `v` is only checked when `firstVisibleItem` is 0, and then index 0 is also the
                // first visible child. The listener gets true only at the very top: a list
                // scrolled down 5 pixels has a top of -5 and reports false.
                View v = absListView.getChildAt(firstVisibleItem);
                if (scrollListenerRef != null && scrollListenerRef.get() != null) {
                    if (firstVisibleItem == 0 && (v == null || v.getTop() == 0)) {
                        scrollListenerRef.get().onFragmentSelected(UFOMerchantALLCategoryFragment.this, true);
                    } else {
                        scrollListenerRef.get().onFragmentSelected(UFOMerchantALLCategoryFragment.this, false);
                    }
                }
            }
        });
    }

    /**
     * Replaces the listener, merchant id, cached merchant and category together, then rebuilds the
     * sections with the new values.
     */
    public void setMerchant(final String merchantId, final UFOCategoryType type, final FragmentSelectionListener scrollListener) {
        setScrollListener(scrollListener);
        this.merchantId = merchantId;
        merchant = getCachedData(this.merchantId);
        this.selectedCategory = type;
        loadSections();
    }

    /**
     * The old reference is cleared before it is replaced, so it no longer points at the previous
     * listener.
     */
    public void setScrollListener(final FragmentSelectionListener scrollListener) {
        if (this.scrollListenerRef != null) {
            this.scrollListenerRef.clear();
        }
        this.scrollListenerRef = new WeakReference<>(scrollListener);
    }

    /**
     * Reloads on every resume and registers the update receiver, which `pauseFragment` unregisters
     * again.
     */
    @Override
    public void resumeFragment() {
        super.resumeFragment();
        loadSections();
        registerUpdateReceiver();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        loadSections();
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        unregisterUpdateReceiver();
    }

    /**
     * Each call submits its own task, which rebuilds every section from scratch off the main
     * thread.
     */
    private void loadSections() {
        App.getExecutor().execute(new LoadSectionsTask());
    }

    /**
     * Keeps only the menus that are visible for the section's category, and drops the section
     * entirely if none remain. For example, a favourites list of three menus with one hidden
     * yields a section of two. Prices are set on the menu objects themselves: the recent-orders
     * section gets the merchant's recent price and every other section gets the default price.
     */
    private void addSection(ArrayList<MenuSection> tempSections, ArrayList<UFOData> dataListTemp, String categoryIdTemp, final String categoryNameTemp, int hashCodeTemp) {
        if (tempSections != null && dataListTemp != null && !dataListTemp.isEmpty()) {
            ArrayList<UFOData> dataList = new ArrayList<>();
            for (UFOData data : dataListTemp) {
                // Every entry must be a `UFOMenu`; any other `UFOData` type would fail this cast.
                final UFOMenu menu = (UFOMenu) data;
                // Without a given category, the first menu's category is used for the whole section
                if (TextUtils.isEmpty(categoryIdTemp)) {
                    categoryIdTemp = menu.categoryId();
                }
                // For favourites and recent orders, this checks visibility against the first
                // menu's category, even for menus from other categories.
                if (menu.isVisible(categoryIdTemp)) {
                    dataList.add(menu);
                    if (categoryNameTemp.equals(AppUtils.getStringById(R.string.text_recent_orders))) {
                        menu.setupRecentPrice(merchant);
                    } else {
                        menu.setupDefaultPrice();
                    }
                }
            }
            if (!dataList.isEmpty()) {
                MenuSection section = new MenuSection();
                section.title = categoryNameTemp;
                // The id is the hash code of the title for the two fixed sections, and the
                // category object's hash code for the others.
                section.sectionId = hashCodeTemp;
                section.items = dataList;
                section.categoryId = categoryIdTemp;
                tempSections.add(section);
            }
        }
    }

    @Override
    public void onMenuClick(final View view, final UFOData data, final String categoryId, final boolean isReorder) {
        handleMenuItemClick(data, categoryId, isReorder);
    }

    /**
     * A merchant counts as active when no active merchant is stored or it matches this one.
     * Otherwise the checks run in this order: unpaid bills show the bills dialog. Pending orders
     * with cart items show the orders dialog. Pending orders with an empty cart make this merchant
     * active and go on. Cart items alone show the orders dialog. With nothing pending, it goes on
     * without changing the active merchant.
     */
    private void handleMenuItemClick(final UFOData data, final String categoryId, final boolean isReorder) {
        String activeMerchantId = AppPreferences.getInstance().getActiveMerchantId();
        boolean isActiveMerchant = TextUtils.isEmpty(activeMerchantId) || activeMerchantId.equals(merchantId);
        if (isActiveMerchant) {
            if (isQuickReorder(isReorder)) {
                menuFragment.addMenuToCart(data, categoryId);
            } else {
                UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, selectedCategory, isReorder, parentFragmentClass);
            }
        } else {
            // Despite its name, `types` is the number of orders in history with unpaid status.
            int types = HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid);
            int orders = HistoryHelper.getInstance().getPendingCount();
            int lineItems = BookingManager.getInstance().getLineItemCount();
            // This default message is what the orders-pending dialog shows; only the bills case
            // replaces it.
            int title = R.string.alert_message_you_have_items_pending_in_different_venue_clear_pending_items_to_continue;
            String type = "";
            if (types > 0) {
                title = R.string.alert_message_you_have_bills_pending_in_different_venue_pay_the_pending_bills_first;
                type = "BillsPending";
            } else if (orders > 0) {
                if (lineItems > 0) {
                    type = "OrdersPending";
                } else {
                    // `activeMerchantId` is non-empty here, because an empty id already took the
                    // active-merchant branch.
                    if (!activeMerchantId.equals(merchantId)) {
                        AppPreferences.getInstance().setMerchantId(merchantId);
                        DataHelpers.getInstance().setActiveMerchantId(merchantId);
                    }
                    if (isQuickReorder(isReorder)) {
                        menuFragment.addMenuToCart(data, categoryId);
                    } else {
                        UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, selectedCategory, isReorder, parentFragmentClass);
                    }
                    return;
                }
            } else if (lineItems > 0) {
                type = "OrdersPending";
            } else {
                if (isQuickReorder(isReorder)) {
                    menuFragment.addMenuToCart(data, categoryId);
                } else {
                    UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, selectedCategory, isReorder, parentFragmentClass);
                }
                return;
            }
            showPendingDialog(title, type, categoryId, data, isReorder);
        }
    }

    /**
     * True only when a reorder was requested and the merchant's quick-reorder setting covers the
     * selected category. For example, `EBeverage` with `EFood` selected gives false, so the
     * details screen opens instead of adding to the cart.
     */
    private boolean isQuickReorder(final boolean value) {
        UFOQuickReorderType type = merchant.getQuickReorderType();
        return value && (type == UFOQuickReorderType.EBoth ||
                            (type == UFOQuickReorderType.EBeverage && selectedCategory == UFOCategoryType.EBeverage) ||
                            (type == UFOQuickReorderType.EFood && selectedCategory == UFOCategoryType.EFood));
    }

    private void showPendingDialog(final int title, final String type, final String categoryId, final UFOData data, final boolean isReorder) {
        // With no type set, no dialog is shown and the tap has no effect.
        if (type.isEmpty()) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(title);
        if (type.equals("OrdersPending")) {
            dialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            dialogBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Yes first clears the cart's line items through a booking event, then
                    // continues with the tapped menu as if nothing were pending.
                    BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
                    if (isQuickReorder(isReorder)) {
                        menuFragment.addMenuToCart(data, categoryId);
                    } else {
                        UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, selectedCategory, isReorder, parentFragmentClass);
                    }
                }
            });
        } else {
            dialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            dialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // OK takes the user to the My Bills tab so the pending bills can be paid.
                    navigateHomeTab(UFOHomeTabDisplayType.EMyBills, false);
                }
            });
        }
        AlertDialog dialog = dialogBuilder.create();
        // Touching outside the dialog does not dismiss it, so one of the two buttons has to be
        // pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Does nothing when `homeListener` is null; only the menu and My Bills tabs are handled, and
     * any other tab type is ignored.
     */
    private void navigateHomeTab(final UFOHomeTabDisplayType tabType, final boolean clearToRoot) {
        if (homeListener != null) {
            switch (tabType) {
                case EMenu:
                    homeListener.showTab(UFOHomeTabDisplayType.EMenu, clearToRoot);
                    break;
                case EMyBills:
                    homeListener.showTab(UFOHomeTabDisplayType.EMyBills, clearToRoot);
                    break;
            }
        }
    }


    /**
     * Stored as the row view's tag so recycled rows skip the `findViewById` calls and the
     * `RecyclerView` setup.
     */
    private static class MenuCategoryViewHolder {
        TextView categoryName;
        RecyclerView menuList;
    }

    private class MenuSection {
        private String title;
        private long sectionId;
        private ArrayList<UFOData> items;
        private String categoryId;
    }

    private class SectionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sections.size();
        }

        /**
         * Rows are looked up by position in `sections`, so item objects and ids are not needed.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            MenuCategoryViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.list_item_all_category_menu, null);
                holder = new MenuCategoryViewHolder();
                holder.categoryName = (TextView) convertView.findViewById(R.id.text_category_name);
                holder.menuList = (RecyclerView) convertView.findViewById(R.id.menu_list);
                holder.menuList.setLayoutManager(new UFOWrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                holder.menuList.addItemDecoration(new ListDividerDecoration(getActivity(), R.drawable.dividers_merchant_details_menu, 0));
                convertView.setTag(holder);
            } else {
                holder = (MenuCategoryViewHolder) convertView.getTag();
            }
            // The recent-price flag is chosen by comparing the title with the recent-orders
            // string, ignoring case, which matches the rule `addSection` uses to pick prices.
            holder.categoryName.setText(sections.get(i).title.toUpperCase());
            boolean showRecentPrice = sections.get(i).title.equalsIgnoreCase(AppUtils.getStringById(R.string.text_recent_orders));
            // A new adapter is built on every bind, including for recycled rows, and the fragment
            // is set as its click listener.
            final MerchantRecommendAdapter adapter = new MerchantRecommendAdapter(getActivity(), sections.get(i).items, sections.get(i).categoryId, showRecentPrice);
            holder.menuList.setAdapter(adapter);
            adapter.setOnMenuClickListener(UFOMerchantALLCategoryFragment.this);
            return convertView;
        }
    }

    private class UpdateSectionsTask implements Runnable {
        private ArrayList<MenuSection> sections;

        UpdateSectionsTask(final ArrayList<MenuSection> sections) {
            this.sections = sections;
        }

        @Override
        public void run() {
            // Runs on the main thread, so the reference swap and the refresh happen on the same
            // thread that draws the list.
            UFOMerchantALLCategoryFragment.this.sections = sections;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class LoadSectionsTask implements Runnable {
        @Override
        public void run() {
            // The merchant is read from the cache again on each run to pick up fresh data. If it
            // is missing or no category is selected, nothing is posted and the previous sections
            // stay on screen.
            merchant = getCachedData(merchantId);
            if (merchant == null || selectedCategory == UFOCategoryType.ENone) return;
            ArrayList<MenuSection> sectionsTemp = new ArrayList<>();
            ArrayList<UFOData> categoryList = new ArrayList<>(merchant.getCategoryMenus(parentFragmentClass, selectedCategory));
            ArrayList<UFOData> dataList = new ArrayList<>(merchant.getDefaultMenusByCategory(parentFragmentClass, selectedCategory));
            final String stringFavourite = AppUtils.getStringById(R.string.text_favorites);
            // Favourites and recent orders pass an empty category id, so `addSection` takes the
            // category of their first menu.
            addSection(sectionsTemp, dataList, "", stringFavourite, stringFavourite.hashCode());
            dataList = new ArrayList<>(merchant.getRecentMenusByCategory(parentFragmentClass, selectedCategory));
            final String stringRecent = AppUtils.getStringById(R.string.text_recent_orders);
            addSection(sectionsTemp, dataList, "", stringRecent, stringRecent.hashCode());
            if (categoryList != null && !categoryList.isEmpty()) {
                for (UFOData data : categoryList) {
                    if (data instanceof CategoryData) {
                        CategoryData category = (CategoryData) data;
                        // Categories with no visible menu are skipped before their menus are
                        // copied.
                        if (category.hasNoVisibleMenu(parentFragmentClass, selectedCategory)) continue;
                        dataList = new ArrayList<>(category.getMenusFor(parentFragmentClass, selectedCategory));
                        // Category sections pass the category's own id, so visibility and click
                        // handling use that category and not the first menu's.
                        addSection(sectionsTemp, dataList, category.getId(), category.getName(), category.hashCode());
                    }
                }
            }
            // The complete list reaches the UI in a single post, so no partially built list is
            // ever shown.
            App.runOnMainThread(new UpdateSectionsTask(sectionsTemp));
        }
    }
}
