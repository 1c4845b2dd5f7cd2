/*
 * Shows one merchant's detail screen: name, description, phone, address, weekly opening hours, a
 * loyalty progress ring, a deals button, a favourite toggle and the menu buttons that lead to
 * ordering. The merchant is looked up by the id passed in the arguments. Most views are bound only
 * when that lookup succeeds, so later update methods check `merchant` for null before touching
 * them. Network results come back through `onRequestResult`, which re-enables controls, chains
 * follow-up loads, or posts a `RefreshRunnable` that redraws the details. Opening a menu runs a
 * click handler, a check of the active merchant, an optional pending-items dialog, and `openMenu`,
 * which stores the chosen package and service types and replaces this fragment with the menu.
 */
package com.obnerex.patron.ui.merchant;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.Loyalty;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.MerchantLoyalty;
import com.obnerex.patron.data.OpeningDayElement;
import com.obnerex.patron.data.OpeningHours;
import com.obnerex.patron.data.UFOCategoryServiceType;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.UFOServiceType;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.RequestCallback;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.location.LocationHelpers;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.common.UFOLoyaltyView;
import com.obnerex.patron.ui.deals.DealDetailDialog;
import com.obnerex.patron.ui.dialog.LoyaltyDialog;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.ui.fragments.UFORequestUpdateFragment;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.ui.menu.UFOMenuFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.Logger;

import java.util.ArrayList;

public class UFOMerchantDetailsFragment extends UFORequestUpdateFragment implements SwipeRefreshLayout.OnRefreshListener,
		RequestCallback, DealDetailDialog.DealSelectedListener {
	
	/**
	 * Static, so the value is shared by every instance and outlives any single fragment. Each menu
	 * button sets it just before `onMenuButtonClicked`, and `openMenu` reads it, possibly after a
	 * dialog. 0 means no button has been pressed yet, and `openMenu` then leaves both types
	 * unchanged.
	 */
	private static int menuMode = 0;
	
	/**
	 * These are the start and end values of a day. `addHourRange` compares ranges against them to
	 * detect a range that runs past midnight into the next day.
	 */
	private int openTime = 0, closeTime = 2400;
	
	private SwipeRefreshLayout swipeRefresh;
	
	/**
	 * This stays null when the cache has no entry for the id. In that case `onCreateView` binds
	 * only the back and favourite buttons.
	 */
	private Merchant merchant;
	private String merchantId = "";
	
	/**
	 * `applyMenuState` sets a default here for table and quick service, and `openMenu` may
	 * override it based on `menuMode`. `trackMenuView` also reads it.
	 */
	private UFOPackageType packageType = UFOPackageType.ENone;
	private UFOCategoryServiceType categoryServiceType = UFOCategoryServiceType.ENone;
	
	private TextView merchantNameView;
	private TextView phoneView;
	private TextView hourContentView;
	private TextView descriptionView;
	private LinearLayout hourLayout;
	private TextView locationView;
	
	private UFOLoyaltyView loyaltyView;
	private View loyaltyButton;

    private ImageButton favoriteButton;
	
	private TextView menuMidView, menuLeftView, menuRightView;
	private LinearLayout hybridLayout;
	
	private ImageView dealButton;

    // Deals
	private ArrayList<UFOData> deals;

	@Override
	protected String getScreenName() {
		return "UFOMerchantDetailsFragment";
	}
	
	/**
	 * The id travels in the arguments bundle, so the fragment can be recreated with its arguments
	 * intact.
	 */
	public static UFOMerchantDetailsFragment newInstance(String id) {
		UFOMerchantDetailsFragment fragment = new UFOMerchantDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_ID", id);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Besides loading the cached merchant, this records the id as a recently viewed merchant every
	 * time the view is created.
	 */
	private void readArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			merchantId = bundle.getString("EXTRA_ID");
			merchant = getCachedData(merchantId);
			AppPreferences.getInstance().addRecentMerchant(merchantId);
		}
	}
	
	/**
	 * `readArguments` must run first because the rest of the view setup depends on `merchant` and
	 * `merchantId`.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		readArguments();
		View view = inflater.inflate(R.layout.fragment_merchant_details, container, false);
		// This runs even when the merchant is missing, so the back button always works and the
		// favourite state reflects `merchantId` alone.
		bindButtons(view);
		if (merchant != null) {
			setupSwipeRefresh(view);
			bindMenuButtons(view);
			
			loadMerchantImage(view);
			
			hourContentView = (TextView) view.findViewById(R.id.text_hour_content);
			hourLayout = (LinearLayout) view.findViewById(R.id.layout_hour_content);
			locationView = (TextView) view.findViewById(R.id.text_location_content);
			merchantNameView = (TextView) view.findViewById(R.id.text_merchant_name);
			descriptionView = (TextView) view.findViewById(R.id.text_merchant_description);
			phoneView = (TextView) view.findViewById(R.id.text_phone);
			loyaltyButton = view.findViewById(R.id.btn_loyalty);
			loyaltyButton.setOnClickListener(clickListener);
			loyaltyView = (UFOLoyaltyView) loyaltyButton.findViewById(R.id.loyaltyView);
			dealButton = (ImageView) view.findViewById(R.id.btn_deal);
			dealButton.setOnClickListener(clickListener);
            deals = merchant.getDeals();
            // The list is kept in `deals` because `showDealsDialog` hands it to the dialog later.
            if(null != deals && !deals.isEmpty()){
                dealButton.setVisibility(View.VISIBLE);
            }
			refreshDetails();
		}
		return view;
	}

    /**
     * On each resume, the menu state, loyalty ring and deal button are re-evaluated, because the
     * active merchant, loyalty record or deals may have changed while the fragment was away. Any
     * spinner left over from an interrupted refresh is also stopped.
     */
    @Override
    public void resumeFragment() {
		super.resumeFragment();
		refreshMenuState();
		updateLoyaltyView();
		updateDealButton();
		stopRefreshing(swipeRefresh);
	}
	
	private void bindButtons(View view) {
		ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		
		favoriteButton = (ImageButton) view.findViewById(R.id.btn_favorite);
		boolean selected = DataHelpers.getInstance().isFavoriteMerchant(merchantId);
		favoriteButton.setSelected(selected);
		// If there is no effective account, the welcome screen opens instead of the favourite
		// changing. Otherwise the button is disabled until the `EAddFavoriteMerchant` or
		// `EDeleteFavoriteMerchant` result re-enables it. Its selected state flips only on a
		// successful response.
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Account account = AppPreferences.getInstance().getAccount();
				if (account == null || !account.isEffective()) {
					UFODisplayActivity.launch(getActivity(), UFODisplayType.EWelcome, false);
				} else {
					v.setEnabled(false);
					if (v.isSelected()) {
						DataHelpers.getInstance().removeFavoriteMerchant(merchant);
					} else {
						DataHelpers.getInstance().addFavoriteMerchant(merchant);
					}
				}
			}
		});
	}
	
	private void bindMenuButtons(View view) {
		TextView titleView = (TextView) view.findViewById(R.id.text_title);
		
		menuMidView = (TextView) view.findViewById(R.id.btn_menu_mid);
		menuLeftView = (TextView) view.findViewById(R.id.btn_menu_left);
		menuRightView = (TextView) view.findViewById(R.id.btn_menu_right);
		hybridLayout = (LinearLayout) view.findViewById(R.id.layout_hybrid);
		
		if (merchant != null) {
			titleView.setText(merchant.getName().toUpperCase());
			titleView.setVisibility(View.VISIBLE);
		}
		
		menuMidView.setOnClickListener(clickListener);
		menuLeftView.setOnClickListener(clickListener);
		menuRightView.setOnClickListener(clickListener);
		
		refreshMenuState();
	}
	
	private void setupSwipeRefresh(View view) {
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
		swipeRefresh.setOnRefreshListener(this);
		// The spinner's end offset comes from a dimension resource, so it appears below the header
		// instead of at the top edge.
		swipeRefresh.setProgressViewOffset(false, 0, AppUtils.getDimensionPixels(R.dimen.merchant_details_refresh_top));
	}

	@Override
	public void pauseFragment() {
		super.pauseFragment();
	}

	/**
	 * A reload needs both the merchant and a last known location. Without either, the spinner is
	 * stopped at once, because no request will come back to stop it. The reload's result arrives
	 * as `EGetMerchant`.
	 */
	@Override
	public void onRefresh() {
		if (merchant != null && LocationHelpers.getInstance().getLastLocation() != null) {
			DataHelpers.getInstance().loadRestaurant(merchantId, 0L);
		} else {
			hideRefreshing();
		}
	}
	
	private void hideRefreshing() {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}
	}
	
	/**
	 * Both visible and gone are set explicitly, so a list that becomes empty after a reload hides
	 * the button again. This also refreshes the cached `deals` list used by the dialog.
	 */
	private void updateDealButton() {
		if (merchant != null) {
			deals = merchant.getDeals();
			if (deals != null && !deals.isEmpty()) {
				dealButton.setVisibility(View.VISIBLE);
			} else {
				dealButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The loyalty button is shown only when the merchant has a valid loyalty scheme. The ring's
	 * progress and maximum depend on the signed-in user's loyalty record.
	 */
	private void updateLoyaltyView() {
		if (merchant != null) {
			MerchantLoyalty loyalty = merchant.getValidLoyalty();
			if (loyalty != null) {
				loyaltyButton.setVisibility(View.VISIBLE);
				// 3500 out of 10000 is a fixed 35% ring. It is used when there is no account, no
				// record, or spend below the target.
				float progress = 3500;
				float maximum = 10000;
				Account account = AppPreferences.getInstance().getAccount();
				if (account != null) {
					UFOData data = DataHelpers.getInstance().findLoyalty(account.getId(), merchantId);
					if (data != null && data instanceof Loyalty) {
						Loyalty record = (Loyalty) data;
						// An available reward forces progress to the target amount, so the check
						// below always yields a full ring for that case.
						if (record.getAvailableReward() > 0) {
							progress = loyalty.getSpendAmount();
						} else {
							progress = record.getSpend();
						}
						// Example with a target of 50: a spend of 60 gives 60/50 and a full ring,
						// while a spend of 20 falls back to 3500/10000.
						if (progress >= loyalty.getSpendAmount()) {
							maximum = loyalty.getSpendAmount();
						} else {
							progress = 3500;
							maximum = 10000;
						}
						// The ring uses GC19 while a reward is waiting and GC63 otherwise. The
						// colour is set only when a loyalty record exists.
						int color = record.getAvailableReward() > 0 ? getResources().getColor(R.color.GC19)
								: getResources().getColor(R.color.GC63);
						loyaltyView.setRingColor(color);
					}
				}
				loyaltyView.setProgress(progress, maximum);
			} else {
				loyaltyButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The menu counts as enabled when no merchant is active yet, or when the active merchant is
	 * this one.
	 */
	private void refreshMenuState() {
		if (merchant != null) {
			String merchantId = AppPreferences.getInstance().getActiveMerchantId();
			boolean enabled = TextUtils.isEmpty(merchantId) || merchantId.equals(this.merchantId);
			applyMenuState(enabled);
		}
	}
	
	private void applyMenuState(boolean enabled) {
		// Both containers are hidden first, so only the control matching the current service type
		// ends up visible. Service types not listed in the switch show neither.
		menuMidView.setVisibility(View.GONE);
		hybridLayout.setVisibility(View.GONE);
		switch (merchant.getServiceType()) {
		case ETableService:
			menuMidView.setVisibility(View.VISIBLE);
			menuMidView.setText(getString(R.string.btn_menu_dine_in));
			menuMidView.setBackgroundResource(R.drawable.shape_btn_menu_dine_in);
			menuMidView.setTextColor(AppUtils.getColorById(R.color.GC63));
			// This default is what `openMenu` keeps for the middle button, since mode 2 changes
			// only the category type.
			packageType = UFOPackageType.EEatIn;
			break;
		case EQuickService:
			menuMidView.setVisibility(View.VISIBLE);
			menuMidView.setText(getString(R.string.btn_menu_take_away));
			packageType = UFOPackageType.ETakeaway;
			break;
		// The hybrid types leave `packageType` untouched. The left and right buttons inside the
		// hybrid layout set it in `openMenu` instead.
		case EHybridService:
			hybridLayout.setVisibility(View.VISIBLE);
			break;
		case EHybridQuickService:
			hybridLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void loadMerchantImage(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.image_merchant);
		loadImage(imageView, merchant.getImageUrl(), UFOImageType.ENone);
	}
	
	/**
	 * This is called on creation and again via `RefreshRunnable` after a successful
	 * `EGetMerchant`, and it redraws from the `merchant` field. It finishes by re-syncing the
	 * menu, deal button and loyalty ring, which share that data.
	 */
	private void refreshDetails() {
		if (merchant != null) {
            populateHours(hourLayout, hourContentView);
			merchantNameView.setText(merchant.getName());
			if (TextUtils.isEmpty(merchant.getDescriptionText())) {
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setText(merchant.getDescriptionText());
				descriptionView.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(merchant.getPhoneNumbersText())) {
				phoneView.setText(merchant.getPhoneNumbersText());
				// The dial intent starts only if some installed activity can handle it, so devices
				// without a dialler do nothing on tap.
				phoneView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + merchant.getPhoneNumbersText()));
						if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
							startActivity(intent);
						}
					}
				});
			}
			locationView.setText(merchant.getAddress());
		}
		refreshMenuState();
		updateDealButton();
		updateLoyaltyView();
	}
	
	/**
	 * Rows are built from the first opening element, when that element is an `OpeningHours`. If
	 * the list is empty or its first element is another type, the plain text view is shown instead
	 * of rows.
	 */
	private void populateHours(LinearLayout hourLayout, TextView timeContentView) {
		if (hourLayout != null) {
            if (null != merchant && null != merchant.getOpeningElements()) {
                ArrayList<UFOData> list = merchant.getOpeningElements();
                if (null != list && list.size() > 0) {
                    UFOData data = list.get(0);
                    if (data instanceof OpeningHours) {
                        // Old rows are cleared first, otherwise a refresh would append a second
                        // copy of the week.
                        if (hourLayout.getChildCount() > 0) {
                            hourLayout.removeAllViews();
                        }
                        OpeningHours hours = (OpeningHours) data;
                        ArrayList<UFOData> sundayElements = hours.getSundayElements();
                        ArrayList<UFOData> mondayElements = hours.getMondayElements();
                        ArrayList<UFOData> tuesdayElements = hours.getTuesdayElements();
                        ArrayList<UFOData> wednesdayElements = hours.getWednesdayElements();
                        ArrayList<UFOData> thursdayElements = hours.getThursdayElements();
                        ArrayList<UFOData> fridayElements = hours.getFridayElements();
                        ArrayList<UFOData> saturdayElements = hours.getSaturdayElements();
						
						// The week runs from Sunday to Saturday. Each day gets its neighbours,
						// wrapping so that Saturday is before Sunday and Sunday is after Saturday,
						// which lets ranges crossing midnight be merged across the week boundary.
						addDayHours(hourLayout, saturdayElements, sundayElements, mondayElements, getString(R.string.text_sunday));
						addDayHours(hourLayout, sundayElements, mondayElements, tuesdayElements, getString(R.string.text_monday));
						addDayHours(hourLayout, mondayElements, tuesdayElements, wednesdayElements, getString(R.string.text_tuesday));
						addDayHours(hourLayout, tuesdayElements, wednesdayElements, thursdayElements, getString(R.string.text_wednesday));
						addDayHours(hourLayout, wednesdayElements, thursdayElements, fridayElements, getString(R.string.text_thursday));
						addDayHours(hourLayout, thursdayElements, fridayElements, saturdayElements, getString(R.string.text_friday));
						addDayHours(hourLayout, fridayElements, saturdayElements, sundayElements, getString(R.string.text_saturday));
					} else {
						timeContentView.setVisibility(View.VISIBLE);
					}
				} else {
					timeContentView.setVisibility(View.VISIBLE);
				}
			} else {
				if (hourLayout.getChildCount() > 0) {
					hourLayout.removeAllViews();
				}
			}
		}
	}
	
	/**
	 * This passes the previous day's last range (indices 2 and 3) and the next day's first range
	 * (indices 0 and 1) as the context for `addHourRange`.
	 */
	private void addDayHours(LinearLayout hourLayout, ArrayList<UFOData> previousList, ArrayList<UFOData> currentList,
			ArrayList<UFOData> nextList, String day) {
		int[] previousHours = getBoundaryHours(previousList);
		int[] nextHours = getBoundaryHours(nextList);
		addHourRange(hourLayout, currentList, previousHours[2], previousHours[3], nextHours[0], nextHours[1], day);
	}

    /**
     * One row is added per range. The day label goes on the first row actually added, so if the
     * first range is skipped, the label moves to the next one. A day whose only range is skipped
     * gets no row at all.
     */
    private void addHourRange(LinearLayout hourLayout, ArrayList<UFOData> list,
                              int previousStart, int previousEnd, int nextStart, int nextEnd, String day) {
        if (null != list && !list.isEmpty()) {
            int count = list.size();
			int[] startHours = new int[count];
			int[] endHours = new int[count];
			boolean isDisplay = true;
            for (int i = 0; i < count; i++) {
                UFOData data = list.get(i);
                if (data instanceof OpeningDayElement) {
                    OpeningDayElement dayElement = (OpeningDayElement) data;
					startHours[i] = dayElement.getStart();
					endHours[i] = dayElement.getEnd();
                    // Skip the first range when it continues the previous day's range past midnight
                    if (i == 0 && previousEnd == closeTime && startHours[i] == openTime && previousStart > endHours[i]) {
                        continue;
                    }
                    // A last range ending at the day's end, when the next day starts at its
                    // beginning, is shown as one overnight range. Example: Friday 1800–2400 and
                    // Saturday 0–200 give the Friday row 1800 to 200, and Saturday's 0–200 is then
                    // skipped.
                    if (i == count - 1 && nextStart == openTime && endHours[i] == closeTime && startHours[i] > nextEnd) {
						addHourItem(hourLayout, startHours[i], nextEnd, day, isDisplay);
					} else {
						addHourItem(hourLayout, startHours[i], endHours[i], day, isDisplay);
						isDisplay = false;
					}
				}
			}
		}
	}
	
	/**
	 * The result is {first start, first end, last start, last end}. These entries keep their
	 * default only when the list is empty or its first or last element is not an
	 * `OpeningDayElement`.
	 */
	private int[] getBoundaryHours(ArrayList<UFOData> list) {
		// The default 1 equals neither `openTime` nor `closeTime`, so a missing neighbour never
		// triggers a merge or a skip.
		int[] hours = { 1, 1, 1, 1 };
        if (null != list && !list.isEmpty()) {
			int count = list.size();
			UFOData data = list.get(0);
			UFOData endData = list.get(count - 1);
			if (data instanceof OpeningDayElement) {
				OpeningDayElement dayElement = (OpeningDayElement) data;
				hours[0] = dayElement.getStart();
				hours[1] = dayElement.getEnd();
			}
			if (endData instanceof OpeningDayElement) {
				OpeningDayElement dayElement = (OpeningDayElement) endData;
				hours[2] = dayElement.getStart();
				hours[3] = dayElement.getEnd();
			}
		}
		return hours;
	}
	
	/**
	 * The row is added to the layout before its texts are filled. When `isDisplay` is false, the
	 * left text keeps its layout default, which lines up the extra ranges under one day label.
	 */
	private void addHourItem(LinearLayout hourLayout, int startTime, int endTime, String day, boolean isDisplay) {
		View view = View.inflate(getContext(), R.layout.list_item_hour_layout, null);
		hourLayout.addView(view);
		if (isDisplay) {
			TextView dayView = (TextView) view.findViewById(R.id.text_left);
			dayView.setText(day);
		}
		TextView hourView = (TextView) view.findViewById(R.id.text_right);
		hourView.setText(AppUtils.formatTimeRange(startTime, endTime));
	}
	
	/**
	 * This does nothing without an effective account. Unlike the favourite and deal actions, it
	 * does not open the welcome screen.
	 */
	private void showLoyaltyDialog() {
		Account account = AppPreferences.getInstance().getAccount();
		if (merchant != null && account != null && account.isEffective()) {
			LoyaltyDialog loyaltyDialog = new LoyaltyDialog(getContext(), account.getId(), merchant);
			loyaltyDialog.show();
		}
	}
	
	/**
	 * This passes the `deals` list cached by `onCreateView` or `updateDealButton`. A selection
	 * comes back through `onDealSelected`.
	 */
	private void showDealsDialog() {
		DealDetailDialog dialog = new DealDetailDialog(getActivity(), deals);
		dialog.setListener(this);
		dialog.show();
	}
	
	private void trackMenuView() {
		String category = "Venue";
		// Any package type other than `EEatIn` counts as a takeaway view, including
		// `ETakeawayEatIn` and `ENone`.
		String action = packageType == UFOPackageType.EEatIn ? "Dine in menu" : "Takeaway menu";
		trackEvent(category, action);
	}
	
	/**
	 * The menu opens straight away unless another merchant is active. In that case unpaid bills,
	 * pending orders and items in the current booking decide between a dialog, switching the
	 * active merchant, or opening anyway.
	 */
	private void onMenuButtonClicked() {
		String merchantId = AppPreferences.getInstance().getActiveMerchantId();
		boolean opened = true;
		if (!TextUtils.isEmpty(merchantId) && !merchantId.equals(this.merchantId)) {
			opened = false;
		}
		if (opened) {
			openMenu(false);
		} else {
			int count = HistoryHelper.getInstance().getCountByStatus(UFOOrderStatus.EUnpaid);
			int pendingCount = HistoryHelper.getInstance().getPendingCount();
			int lineItemCount = BookingManager.getInstance().getLineItemCount();
			String tag = "";
			int resId = R.string.alert_message_you_have_items_pending_in_different_venue_clear_pending_items_to_continue;
			// Unpaid bills take priority over everything else and always produce the bills dialog.
			if (count > 0) {
				tag = "BillsPending";
				resId = R.string.alert_message_you_have_bills_pending_in_different_venue_pay_the_pending_bills_first;
			} else if (pendingCount > 0) {
				if (lineItemCount > 0) {
					tag = "OrdersPending";
				} else {
					if (!merchantId.equals(this.merchantId)) {
						AppPreferences.getInstance().setMerchantId(this.merchantId);
						DataHelpers.getInstance().setActiveMerchantId(this.merchantId);
					}
					openMenu(false);
					return;
				}
			} else {
				// With no pending orders, the menu opens without changing the active merchant,
				// unless the booking still holds line items.
				if (lineItemCount > 0) {
					tag = "OrdersPending";
				} else {
					openMenu(false);
					return;
				}
			}
			showPendingDialog(resId, tag);
		}
	}
	
	/**
	 * An empty tag shows nothing. "OrdersPending" offers to discard the line items, and any other
	 * tag offers navigation to the bills tab.
	 */
	private void showPendingDialog(int resId, final String tag) {
		if (!tag.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(resId);
			if (tag.equals("OrdersPending")) {
				builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The line items are reset before the menu opens, so the new venue's menu
						// starts with an empty booking.
						BookingManager.getInstance().postEvent(UFOBookingType.EResetLineItems, null);
						openMenu(true);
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
						navigateHomeTab(UFOHomeTabDisplayType.EMyBills, false);
					}
				});
			}
			AlertDialog dialog = builder.create();
			// Touching outside does not dismiss the dialog, so the user has to choose one of its
			// buttons.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	/**
	 * The menu mode picks the package and category types. The booking merchant and both types are
	 * then stored before this fragment is replaced by the menu. The preferences are keyed by the
	 * parent fragment's class name, so this fragment must be nested inside a parent fragment here.
	 */
	private void openMenu(boolean pending) {
		switch (menuMode) {
		case 1:
			if (merchant.getServiceType() == UFOServiceType.EHybridService) {
				packageType = UFOPackageType.EEatIn;
			} else {
				packageType = UFOPackageType.ETakeawayEatIn;
			}
			categoryServiceType = UFOCategoryServiceType.EDineIn;
			break;
		// The middle button keeps the package type set by `applyMenuState` and changes only the
		// category: dine-in for table service, takeaway otherwise.
		case 2:
			if (merchant.getServiceType() == UFOServiceType.ETableService) {
				categoryServiceType = UFOCategoryServiceType.EDineIn;
			} else {
				categoryServiceType = UFOCategoryServiceType.ETakeAway;
			}
			break;
		case 3:
			packageType = UFOPackageType.ETakeaway;
			categoryServiceType = UFOCategoryServiceType.ETakeAway;
			break;
		}
		BookingManager.getInstance().setMerchantId(merchantId);
		AppPreferences.getInstance().setPackageType(getParentFragment().getClass().getName(), packageType);
		AppPreferences.getInstance().setServiceType(getParentFragment().getClass().getName(), categoryServiceType);
		trackMenuView();
		host.replaceFragment(this,
				UFOMenuFragment.newInstance(UFOMenuFragment.MenuDisplayType.EHost, merchantId));
	}
	
	/**
	 * Without an effective account, the welcome screen opens. Otherwise the claim starts and a
	 * progress dialog stays up until the `EClaimDeal` result dismisses it.
	 */
	@Override
	public void onDealSelected(UFOData data) {
        Account account = AppPreferences.getInstance().getAccount();
		if (null != account && account.isEffective()) {
            if (data != null && data instanceof UFODeal) {
                UFODeal deal = (UFODeal) data;
                DataHelpers.getInstance().claimDeal(deal);
                showProgressResource(R.string.dialog_please_wait);
            }
        } else {
            UFODisplayActivity.launch(getActivity(), UFODisplayType.EWelcome, false);
        }
	}
	
	/**
	 * Results for request types not listed in the switch are ignored. Failures in the listed types
	 * go to `handleHttpError`.
	 */
	@Override
	protected void onRequestResult(UFORequestType type, UFOHttpCode code, Object result) {
		Logger.log("UFORDetailsFragment", "RequestType: " + type);
		switch (type) {
		case EGetDealsCount:
			if (code == UFOHttpCode.EOk) {
				DataHelpers.getInstance().getMerchantsCount();
				if (LocationHelpers.getInstance().getLastLocation() != null) {

				}
			} else {
				hideRefreshing();
				handleHttpError(code, result, type);
			}
			break;
		// The favourite button is re-enabled whether the request succeeded or failed, which undoes
		// the disable set in its click listener.
		case EAddFavoriteMerchant:
			favoriteButton.setEnabled(true);
			if (code == UFOHttpCode.EOk) {
				favoriteButton.setSelected(true);
			} else {
				handleHttpError(code, result, type);
			}
			break;
		case EDeleteFavoriteMerchant:
			favoriteButton.setEnabled(true);
			if (code == UFOHttpCode.EOk) {
				favoriteButton.setSelected(false);
			} else {
				handleHttpError(code, result, type);
			}
			break;
		case EGetMerchant:
			hideRefreshing();
			if (code == UFOHttpCode.EOk) {
				// Only a response for this fragment's merchant triggers a redraw, so loads made
				// for other merchants are ignored.
				if (merchantId.equals(((Merchant) result).getId())) {
					App.post(new RefreshRunnable());
				}
			} else {
				handleHttpError(code, result, type);
			}
			break;
		case EGetDeal:
			if (code == UFOHttpCode.EOk) {
				DataHelpers.getInstance().loadFavoriteDeals();
			} else {
				handleHttpError(code, result, type);
			}
			break;
		case EClaimDeal:
			dismissProgressDialog();
			if (code == UFOHttpCode.EOk) {
				
			} else {
				handleHttpError(code, result, type);
			}
			break;
		case EAddFavoriteDeal:
			if (code == UFOHttpCode.EOk) {
				if (result instanceof UFOData) {
					UFODeal deal = (UFODeal) result;
					DataHelpers.getInstance().loadDeal(deal.getMerchantId(), deal.getId());
				}
			} else {
				handleHttpError(code, result, type);
			}
			break;
		case EDeleteFavoriteDeal:
			if (code == UFOHttpCode.EOk) {
				DataHelpers.getInstance().loadFavoriteDeals();
			} else {
				handleHttpError(code, result, type);
			}
			break;
		// A successful deals load chains into a merchant reload. That reload's `EGetMerchant`
		// result stops the spinner, which is why it is stopped here only on failure.
		case EGetDeals:
			if (code == UFOHttpCode.EOk) {
				DataHelpers.getInstance().loadRestaurant(merchantId, 0L);
			} else {
				hideRefreshing();
				handleHttpError(code, result, type);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The call is forwarded only for the menu and bills tabs, and only when a home listener is
	 * attached. Other tab types do nothing.
	 */
	private void navigateHomeTab(UFOHomeTabDisplayType type, boolean isNotification) {
		if (homeListener != null) {
			switch (type) {
			case EMenu:
				homeListener.navigateHomeTab(UFOHomeTabDisplayType.EMenu, isNotification);
				break;
			case EMyBills:
				homeListener.navigateHomeTab(UFOHomeTabDisplayType.EMyBills, isNotification);
				break;
			}
		}
	}
	
	/**
	 * This wraps `refreshDetails` so the redraw after `EGetMerchant` can be handed to `App.post`
	 * instead of running inside the result callback.
	 */
	private class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			refreshDetails();
		}
	}
	
	/**
	 * One listener serves every button and dispatches on the view id. It is a field initialiser,
	 * so it already exists when `onCreateView` attaches it.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				if (host != null) {
					host.canGoBack();
				}
				break;
			case R.id.btn_menu_left:
				// `menuMode` has to be set before `onMenuButtonClicked`, because `openMenu` reads
				// it, either directly or after the pending dialog's Yes.
				menuMode = 1;
				onMenuButtonClicked();
				break;
			case R.id.btn_menu_mid:
				menuMode = 2;
				onMenuButtonClicked();
				break;
			case R.id.btn_menu_right:
				menuMode = 3;
				onMenuButtonClicked();
				break;
			case R.id.btn_loyalty:
				showLoyaltyDialog();
				break;
			case R.id.btn_deal:
				showDealsDialog();
				break;
			default:
				break;
			}
		}
	};
}
