/*
 * Shows one merchant's menus for a category, as a list for beverages or as a three-column grid for
 * other category types. The menus are built on the app executor by LoadMenuTask, which picks the
 * source from displayType and keeps only visible menus. SetItemsTask then hands the result back on
 * the UI thread, replacing the shared items list that both adapters and both click handlers read.
 * A tap goes through openMenuItem, which checks the active merchant and any pending bills or line
 * items before it opens item details or adds the item straight to the cart through the enclosing
 * menu fragment. Scroll callbacks tell a weakly held listener whether the visible view is at its
 * top.
 */
package com.obnerex.patron.ui.merchant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.CategoryData;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOQuickReorderType;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.fragments.UFOBaseFragment;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.ui.menu.UFOMenuFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements the scroll listener itself, so the list and the grid both report through the same
 * onScroll.
 */
public class UFOMerchantCategoryFragment extends UFOBaseFragment implements AbsListView.OnScrollListener {

    private String merchantId = "";
    private String categoryId = "";
    private UFOCategoryType categoryType = UFOCategoryType.ENone;
    /**
     * Set only by updateMerchant; while it is ENone (or EAll), LoadMenuTask matches no case and
     * the shown list stays empty.
     */
    private DisplayType displayType = DisplayType.ENone;
    /**
     * Never changed in place: SetItemsTask swaps in a new list, so adapters and click handlers
     * always index one complete snapshot.
     */
    private ArrayList<UFOData> items = new ArrayList<>();
    private View rootView;
    private ListView listView;
    private GridView gridView;
    private MenuListAdapter listAdapter;
    private MenuGridAdapter gridAdapter;
    /**
     * Held weakly so this fragment does not keep the listener alive; onScroll checks for a cleared
     * reference on each call.
     */
    private WeakReference<FragmentSelectionListener> listenerRef;
    /**
     * Fills merchant, category and type from the bundle built by newInstance. It then looks two
     * levels up the fragment tree for a UFOMenuFragment, whose parent's class name is later passed
     * to the menu queries and detail launches. If the hierarchy differs, menuFragment and
     * parentClassName stay null.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            merchantId = args.getString("EXTRA_MERCHANT_ID");
            merchantData = getCachedData(merchantId);
            categoryId = args.getString("EXTRA_ID");
            categoryType = UFOCategoryType.fromValue(args.getString("EXTRA_TYPE"));
        }
        if (getParentFragment() != null) {
            // The direct parent is skipped; the menu fragment is expected to be the grandparent.
            Fragment fragment = getParentFragment().getParentFragment();
            if (fragment != null && (fragment instanceof UFOMenuFragment)) {
                menuFragment = (UFOMenuFragment) fragment;
                if (menuFragment.getParentFragment() != null) {
                    parentClassName = menuFragment.getParentFragment().getClass().getName();
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. A view can have only one parent, so it
        // is detached from the old container before being returned for the new one.
        if (rootView != null) {
            ViewGroup parentRoot = (ViewGroup) rootView.getParent();
            if (parentRoot != null) {
                parentRoot.removeView(rootView);
            }
        } else {
            // Arguments are read and views built only on the first creation; later calls reuse
            // rootView and the existing adapters.
            readArguments();
            rootView = inflater.inflate(R.layout.fragment_merchant_category, container, false);
            setupGridView(rootView);
            setupListView(rootView);
        }
        return rootView;
    }

    /**
     * Cached merchant, refreshed by readArguments and updateMerchant, and read by canQuickReorder
     * for its quick reorder setting.
     */
    private Merchant merchantData;

    private void setupGridView(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.grid_menu_category);
        gridAdapter = new MenuGridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check drops clicks on positions that are no longer in a shorter list
                // that has since been swapped in.
                if (position >= 0 && position < items.size()) {
                    UFOData data = items.get(position);
                    // Only the recent display counts as recent, which allows quick reorder and
                    // matches the recent price shown in the cell.
                    openMenuItem(data, displayType == DisplayType.ERecent);
                }
            }
        });
        gridView.setOnScrollListener(this);
    }

    private void setupListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list_menu_category);
        listAdapter = new MenuListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < items.size()) {
                    UFOData data = items.get(position);
                    openMenuItem(data, displayType == DisplayType.ERecent);
                }
            }
        });
        listView.setOnScrollListener(this);
    }

    private String parentClassName;
    private UFOMenuFragment menuFragment;

    /**
     * Decides what a tap does. If no merchant is active, or this merchant is active, the item
     * opens or is added to the cart at once. Otherwise unpaid bills lead to a dialog pointing to
     * My Bills, and line items left from the other venue lead to a dialog offering to clear them.
     * With neither, the item proceeds as normal.
     */
    private void openMenuItem(UFOData data, boolean isRecent) {

        String currentMerchantId = AppPreferences.getInstance().getActiveMerchantId();
        // An empty active id means no venue is active yet, so this merchant is accepted without
        // further checks.
        boolean matchesCriteria = TextUtils.isEmpty(currentMerchantId) || currentMerchantId.equals(merchantId);
        if (matchesCriteria) {
            // Quick reorder skips the details screen and adds the item to the cart directly.
            if (!canQuickReorder(isRecent)) {
                UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, categoryType, isRecent, parentClassName);
            } else {
                menuFragment.addMenuToCart(data, categoryId);
            }
        } else {
            // Another venue is active: pending bills or line items there must be handled first
            int unpaidHistories = HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid);
            int pendingHistories = HistoryHelper.getInstance().getPendingCount();
            int lineItemCount = BookingManager.getInstance().getLineItemCount();
            // The default message is the one both "OrdersPending" outcomes keep; only the
            // unpaid-bills case replaces it.
            int message = R.string.alert_message_you_have_items_pending_in_different_venue_clear_pending_items_to_continue;
            String type;
            // Unpaid bills take priority. For example, with 1 unpaid history and 3 line items, the
            // bills dialog is shown, not the line-items one.
            if (unpaidHistories > 0) {
                message = R.string.alert_message_you_have_bills_pending_in_different_venue_pay_the_pending_bills_first;
                type = "BillsPending";
            } else if (pendingHistories > 0) {
                if (lineItemCount > 0) {
                    type = "OrdersPending";
                } else {
                    // Only this branch, with pending histories but no line items, records this
                    // merchant as active in both the preferences and DataHelpers before
                    // proceeding.
                    if (!currentMerchantId.equals(this.merchantId)) {
                        AppPreferences.getInstance().setMerchantId(merchantId);
                        DataHelpers.getInstance().setActiveMerchantId(merchantId);
                    }
                    if (!canQuickReorder(isRecent)) {
                        UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, categoryType, isRecent, parentClassName);
                    } else {
                        menuFragment.addMenuToCart(data, categoryId);
                    }
                    return;
                }
            } else {
                // With no unpaid and no pending histories, the choice turns on line items alone;
                // the item proceeds without the active merchant being changed.
                if (lineItemCount > 0) {
                    type = "OrdersPending";
                } else {
                    if (!canQuickReorder(isRecent)) {
                        UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, data.getId(), categoryId, categoryType, isRecent, parentClassName);
                    } else {
                        menuFragment.addMenuToCart(data, categoryId);
                    }
                    return;
                }
            }
            // Reached only when type was set to "BillsPending" or "OrdersPending"; every other
            // path has returned or left the outer branch.
            showPendingDialog(message, type, data, isRecent);
        }
    }

    /**
     * True only for recent items whose category type is covered by the merchant's setting. For
     * example, EBoth allows any category type, while EBeverage with an EFood category gives false.
     */
    private boolean canQuickReorder(boolean isRecent) {
        UFOQuickReorderType quickReorderType = merchantData.getQuickReorderType();
        return isRecent && (quickReorderType == UFOQuickReorderType.EBoth ||
                (quickReorderType == UFOQuickReorderType.EBeverage && categoryType == UFOCategoryType.EBeverage) ||
                (quickReorderType == UFOQuickReorderType.EFood && categoryType == UFOCategoryType.EFood));
    }

    /**
     * Builds one of two confirmations. "OrdersPending" gets No/Yes, and Yes clears the line items
     * before proceeding. Any other non-empty type gets Cancel/OK, and OK switches to the My Bills
     * tab.
     */
    private void showPendingDialog(int resId, String type, final UFOData menu, final boolean isRecent) {
        // An empty type shows nothing at all.
        if (!type.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(resId);
            if (type.equals("OrdersPending")) {
                builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The line items are reset before the item is opened or added, so it does
                        // not join the other venue's items.
                        BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
                        if (!canQuickReorder(isRecent)) {
                            UFODisplayActivity.launch(getActivity(), UFODisplayType.EMenuDetails, merchantId, menu.getId(), categoryId, categoryType, isRecent, parentClassName);
                        } else {
                            menuFragment.addMenuToCart(menu, categoryId);
                        }
                    }
                });
            } else {
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        navigateToTab(UFOHomeTabDisplayType.EMyBills, false);
                    }
                });
            }
            AlertDialog dialog = builder.create();
            // Touching outside does not dismiss the dialog, so it is closed through its buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Forwards only EMenu and EMyBills to homeListener; other tab types, or a null homeListener,
     * do nothing.
     */
    private void navigateToTab(UFOHomeTabDisplayType tabDisplayType, boolean removeFragment) {
        if (homeListener != null) {
            switch (tabDisplayType) {
                case EMenu: {
                    homeListener.showTab(UFOHomeTabDisplayType.EMenu, removeFragment);
                }
                break;
                case EMyBills: {
                    homeListener.showTab(UFOHomeTabDisplayType.EMyBills, removeFragment);
                }
                break;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Reports true when the first adapter item is at the top edge. The child lookup matters only
     * when firstVisibleItem is 0, where it is the top child. A missing child, as in an empty view,
     * also counts as at the top.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(firstVisibleItem);
        // With no listener, or one already collected, scroll changes are not reported.
        if (listenerRef != null && listenerRef.get() != null)
            if (firstVisibleItem == 0 && (firstChild == null || firstChild.getTop() == 0)) {
                listenerRef.get().onFragmentSelected(this, true);
            } else
                listenerRef.get().onFragmentSelected(this, false);
    }

    @Override
    protected String getScreenName() {
        return "UFOMerchantCategoryFragment";
    }

    /**
     * Replaces the scroll listener and the whole display state, then starts a background reload
     * with the new values.
     */
    public void updateMerchant(String merchantId, String categoryId, DisplayType type, UFOCategoryType categoryType, FragmentSelectionListener listener) {
        setScrollListener(listener);
        this.merchantId = merchantId;
        merchantData = getCachedData(this.merchantId);
        this.categoryId = categoryId;
        this.displayType = type;
        this.categoryType = categoryType;
        loadMenus();
    }

    public void setScrollListener(FragmentSelectionListener listener) {
        // Clears the previous reference before replacing it with one for the new listener.
        if (listenerRef != null) {
            listenerRef.clear();
        }
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Beverage categories use the list and every other type uses the grid. INVISIBLE keeps the
     * hidden view's layout space, and only the adapter of the view being shown is refreshed.
     */
    private void showListOrGrid() {
        if (categoryType == UFOCategoryType.EBeverage) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else {
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void resumeFragment() {
        super.resumeFragment();
        loadMenus();
        registerUpdateReceiver();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        loadMenus();
    }

    /**
     * Each call queues a separate task; if several run, their results are applied on the UI thread
     * in the order they finish.
     */
    private void loadMenus() {
        App.getExecutor().execute(new LoadMenuTask());
    }

    /**
     * Reads merchantId, displayType, categoryId and parentClassName from the fragment while
     * running on the executor, so it uses the values current at run time, not at queue time.
     */
    private class LoadMenuTask implements Runnable {

        @Override
        public void run() {
            ArrayList<UFOData> menus = new ArrayList<>();
            // The merchant is fetched from the cache again instead of using merchantData; a null
            // merchant leaves the list empty.
            Merchant merchant = getCachedData(merchantId);
            if (merchant != null)
                switch (displayType) {
                    case ECategory: {
                        UFOData category = merchant.getCategory(categoryId);
                        if (category != null && category instanceof CategoryData) {
                            CategoryData categoryData = (CategoryData) category;
                            addVisibleMenus(menus, categoryData.getMenusFor(parentClassName, categoryType));
                        }
                    }
                    break;
                    case EOthers: {
                        addVisibleMenus(menus, merchant.getUngroupedMenusByCategory(categoryType));
                    }
                    break;
                    case ERecent: {
                        addVisibleMenus(menus, merchant.getRecentMenusByCategory(parentClassName, categoryType));
                    }
                    break;
                    // Favorites are served from the merchant's default menus.
                    case EFavorites: {
                        addVisibleMenus(menus, merchant.getDefaultMenusByCategory(parentClassName, categoryType));
                    }
                }
            // The adapters must only see the new list on the UI thread, so the result is posted
            // there.
            App.runOnUiThread(new SetItemsTask(menus));
        }
    }

    /**
     * Appends menus that are visible for the category to compiledList; a null or empty source adds
     * nothing. Each entry is cast to UFOMenu.
     */
    private void addVisibleMenus(ArrayList<UFOData> compiledList, ArrayList<UFOData> visibleMenus) {
        if (compiledList != null && visibleMenus != null && !visibleMenus.isEmpty()) {
            String visibleCategoryId = categoryId;
            for (UFOData data : visibleMenus) {
                UFOMenu menu = (UFOMenu) data;
                // When no category id was given, the first menu's category id is adopted. It is
                // kept for every later visibility check and, set on the UI thread, for opening
                // item details.
                if (TextUtils.isEmpty(visibleCategoryId)) {
                    visibleCategoryId = menu.categoryId();
                    final String adoptedId = visibleCategoryId;
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adopted id is applied only if the field is still empty, so a
                            // category id set in the meantime is kept.
                            if (TextUtils.isEmpty(categoryId)) {
                                categoryId = adoptedId;
                            }
                        }
                    });
                }
                // Visibility is judged against the given or adopted category id, not the menu's
                // own id.
                if (menu.isVisible(visibleCategoryId)) {
                    compiledList.add(menu);

                }
            }
        }
    }

    @Override
    public void pauseFragment() {
        super.pauseFragment();
        unregisterUpdateReceiver();
    }

    /**
     * Carries the finished list to the UI thread, swaps the fragment's reference to it, then
     * refreshes whichever view is shown.
     */
    private class SetItemsTask implements Runnable {

        private ArrayList<UFOData> items;

        SetItemsTask(ArrayList<UFOData> items) {
            this.items = items;
        }

        @Override
        public void run() {
            UFOMerchantCategoryFragment.this.items = items;
            showListOrGrid();
        }
    }

    /**
     * Supplies grid cells from items, reusing recycled cells through a holder kept in each view's
     * tag.
     */
    private class MenuGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so the grid cannot rely on item ids to tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // For a position outside the list, convertView is returned as given, which can be
            // null.
            if (position >= 0 && position < items.size()) {
                GridViewHolder holder;
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.grid_category_menu, null);
                    holder = new GridViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.image_menu);
                    holder.price = (TextView) convertView.findViewById(R.id.text_price);
                    holder.name = (TextView) convertView.findViewById(R.id.text_name);
                    holder.discountLayout = convertView.findViewById(R.id.layout_discount);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
                    if (params != null) {
                        // Square side = (screen width − 4 paddings) / 3, for three columns with
                        // padding on both outer edges and between them. For example, 1080 px width
                        // with 24 px padding gives (1080 − 96) / 3 = 328 px. The size is set only
                        // when a cell is inflated.
                        params.width = params.height = (AppUtils.getScreenWidth() - AppUtils.getDimensionPixels(R.dimen.menu_category_image_padding) * 4) / 3;
                        holder.image.setLayoutParams(params);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (GridViewHolder) convertView.getTag();
                }
                UFOData data = items.get(position);
                if (data instanceof UFOMenu) {
                    UFOMenu menu = (UFOMenu) data;
                    // The recent display shows the recent price and the others show the default
                    // price, each with the menu's symbol prepended.
                    String price = displayType == DisplayType.ERecent ? menu.symbol() + AppUtils.formatPrice(menu.getRecentPrice()) : menu.symbol() + AppUtils.formatPrice(menu.getDefaultPrice());
                    holder.price.setText(price);
                    String imageURl = menu.getImageURL();

                    String name = menu.getName();
                    holder.name.setText(name);
                    // An empty URL shows the bundled default image instead of loading one.
                    if (TextUtils.isEmpty(imageURl)) {
                        holder.image.setImageResource(R.mipmap.menu_default_image);
                    } else {
                        loadImage(holder.image, imageURl, UFOImageType.EResource);
                    }
                    UFOData discount = menu.getDiscountDeal();
                    // The discount badge is shown only for a UFODeal that reports itself usable;
                    // otherwise it is hidden, which also resets recycled cells.
                    if (discount != null && (discount instanceof UFODeal)) {
                        UFODeal deal = (UFODeal) discount;
                        holder.discountLayout.setVisibility(deal.isUseable() ? View.VISIBLE : View.GONE);
                    } else
                        holder.discountLayout.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Child views found once at inflation and kept in the cell's tag, so recycled grid cells skip
     * the lookups.
     */
    private static class GridViewHolder {
        ImageView image;
        TextView name;
        TextView price;
        View discountLayout;
    }

    /**
     * Supplies list rows from items for beverage categories, in the same way as the grid adapter.
     */
    private class MenuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Has no bounds check and relies on the ListView asking only for positions below getCount.
         * Unlike the grid, it passes the image URL to loadImage even when it is empty.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.list_item_category_menu, null);
                viewHolder = new ListViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image_menu);
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_name);
                viewHolder.price = (TextView) convertView.findViewById(R.id.text_price);
                viewHolder.discountLayout = convertView.findViewById(R.id.layout_discount);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }
            UFOData data = items.get(position);
            if (data instanceof UFOMenu) {
                UFOMenu menu = (UFOMenu) data;
                loadImage(viewHolder.image, menu.getImageURL(), UFOImageType.EResource);
                viewHolder.name.setText(menu.getName());
                String price = displayType == DisplayType.ERecent ? menu.symbol() + AppUtils.formatPrice(menu.getRecentPrice()) : menu.symbol() + AppUtils.formatPrice(menu.getDefaultPrice());
                viewHolder.price.setText(price);
                UFOData discount = menu.getDiscountDeal();
                if (discount != null && (discount instanceof UFODeal)) {
                    UFODeal deal = (UFODeal) discount;
                    viewHolder.discountLayout.setVisibility(deal.isUseable() ? View.VISIBLE : View.GONE);
                } else
                    viewHolder.discountLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * The keys must match those read in readArguments. categoryType must be non-null, since
     * its value is read here.
     */
    public static UFOMerchantCategoryFragment newInstance(String merchantId, String categoryId, UFOCategoryType categoryType) {
        UFOMerchantCategoryFragment fragment = new UFOMerchantCategoryFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_MERCHANT_ID", merchantId);
        args.putString("EXTRA_ID", categoryId);
        args.putString("EXTRA_TYPE", categoryType.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Child views found once at inflation and kept in the row's tag for reuse.
     */
    private static class ListViewHolder {
        ImageView image;
        TextView name;
        TextView price;
        View discountLayout;
    }

    /**
     * Chooses the menu source in LoadMenuTask and the price shown in each cell. EAll and ENone
     * match no case there, so they yield an empty list. The numeric code is stored in code.
     */
    public enum DisplayType {
        ECategory(0x1001), EOthers(0x1002), ERecent(0x1003), EFavorites(0x1004), EAll(0x1005), ENone(0xFFFF);

        private int code;

        DisplayType(int value) {
            this.code = value;
        }
    }

}
