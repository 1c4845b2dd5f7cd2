/*
 * Shows one menu item of a cached merchant, lets the user pick a quantity and modifiers, and adds
 * the resulting line item to the current booking. onCreateView reads the arguments, builds a
 * UFOLineItem from the merchant's menu, then binds the detail, modifier, allergy and quantity
 * views; modifier rows are delegated to ModifierGroupsPresenter, which calls back
 * onModifiersChanged so the price can be recomputed. Adding to the cart is a chain: canStartBuy
 * gates the buy button, onBuyAnimationEnd posts a booking update, handleBookingUpdate(EUpdate)
 * calls addLineItemToBooking, and handleBookingUpdate(EAddLineItem) records the success and
 * navigates back. Network results in onRequestResult reload the item or reapply modifiers as data
 * arrives.
 */
package com.obnerex.patron.ui.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.DataEvent;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.ModifierGroup;
import com.obnerex.patron.data.Script;
import com.obnerex.patron.data.UFOCategoryType;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOLineItem;
import com.obnerex.patron.data.UFOMenu;
import com.obnerex.patron.data.UFOPackageType;
import com.obnerex.patron.data.UFOServiceType;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.SearchManager;
import com.obnerex.patron.helpers.UFOBookingListener;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.UFOBookingType;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.common.UFOBuyButton;
import com.obnerex.patron.ui.common.UFOFlowLayout;
import com.obnerex.patron.ui.dialog.RequiredFieldDialog;
import com.obnerex.patron.ui.fragments.UFOBookingUpdateFragment;
import com.obnerex.patron.ui.fragments.UFODisplayType;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

/**
 * Acts as the click listener for the back, favorite and quantity views, as the buy button's
 * listener, and as the presenter's modifier callback.
 */
public class UFOMenuDetailsFragment extends UFOBookingUpdateFragment implements View.OnClickListener, UFOBuyButton.OnUFOBuyButtonListener, ModifierGroupsPresenter.ModifierChangeListener {
	private UFOMenu menu;
	/**
	 * The order being built; each loadMenuItem call replaces it with a new one and reapplies the
	 * current quantity and the starting modifiers.
	 */
	private UFOLineItem lineItem;

	private String merchantId;
	private Merchant merchant;
	private String menuId;
	private String categoryId;
	/**
	 * Key passed to AppPreferences.getPackageType to find the order type of the screen that opened
	 * this one.
	 */
	private String hostFragment;
	/**
	 * Captured in canStartBuy when a buy is allowed and used later by onBuyAnimationEnd for the
	 * booking update.
	 */
	private UFOPackageType packageType;
	/**
	 * Used as the event category for trackEvent; set in loadMenuItem.
	 */
	private String menuTitle;

	private ImageView menuImageView;
	private TextView nameView;
	private TextView dealView;
	private TextView favoriteButton;
	private TextView descriptionView;
	private TextView scriptDescriptionView;
	private TextView totalPriceView;
	private UFOBuyButton buyButton;

	private LinearLayout additionalOptionsLayout;
	private TextView quantityView;
	/**
	 * When true and the merchant has stored modifiers for this menu, those are preselected instead
	 * of the defaults; it also stops applyDefaultModifiers from overwriting them.
	 */
	private boolean recentOrder;

	/**
	 * Set only when the booking confirms the added line item; handed to SearchManager in onPause.
	 */
	private boolean lineItemAdded = false;

	@Override
	protected String getScreenName() {
		return "UFOMenuDetailsFragment";
	}

	public UFOMenuDetailsFragment() {
		categoryId = "";
	}

	/**
	 * Created with this fragment as listener, so every confirmed modifier dialog ends in
	 * onModifiersChanged.
	 */
	private ModifierGroupsPresenter modifierGroupsPresenter = new ModifierGroupsPresenter(this);

	/**
	 * Starts at 1 and never goes below it; together with cartCount it is capped in onClick.
	 */
	private int quantity = 1;
	/**
	 * How many of this item the booking already holds, as reported by BookingManager.getItemCount
	 * for the current line item.
	 */
	private int cartCount = 0;

	/**
	 * The argument keys must match those read in loadArguments.
	 */
	public static UFOMenuDetailsFragment newInstance(String merchantId, String menuId, String categoryId, UFOCategoryType type, boolean recentOrder, String hostFragment) {
		UFOMenuDetailsFragment fragment = new UFOMenuDetailsFragment();

		Bundle args = new Bundle();
		args.putString("EXTRA_MERCHANT_ID", merchantId);
		args.putString("EXTRA_ID", menuId);
		args.putString("EXTRA_TYPE", type.getValue());
		args.putBoolean("EXTRA__RECENT_ORDER", recentOrder);
		args.putString("EXTRA_CATEGORY_ID", categoryId);
		args.putString("EXTRA_HOSTFRAGMENT", hostFragment);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Runs from onCreateView, so each view creation rereads the arguments and rebuilds the line
	 * item.
	 */
	private void loadArguments() {
		Bundle bun = getArguments();
		if (bun != null) {

			recentOrder = bun.getBoolean("EXTRA__RECENT_ORDER");
			merchantId = bun.getString("EXTRA_MERCHANT_ID");
			merchant = getCachedData(merchantId);
			menuId = bun.getString("EXTRA_ID");
			categoryId = bun.getString("EXTRA_CATEGORY_ID");
			hostFragment = bun.getString("EXTRA_HOSTFRAGMENT");

			Log.d("UFOMenDetailsFragment", "menu id - " + menuId);
			loadMenuItem();
		}
	}

	/**
	 * Does nothing unless the merchant is cached and menuId is non-empty. A new line item starts
	 * at quantity 1, so increase runs quantity-1 times; with quantity 3 it runs twice.
	 */
	private void loadMenuItem() {
		Merchant mer = getCachedData(merchantId);
		if (null != mer && !TextUtils.isEmpty(menuId)) {
			merchant = mer;
			UFOData dd = mer.getMenu(menuId);
			if (dd instanceof UFOMenu) {
				menu = (UFOMenu) dd;
				lineItem = new UFOLineItem(menu);
				for (int i = 1; i < quantity; i++)
					lineItem.increase();
				ArrayList<UFOData> preferendMods = merchant.getModifiersForMenu(menuId);
				// Stored modifiers win only for a recent order with a non-empty list; every other
				// case falls back to the menu defaults.
				if ((preferendMods != null) && (preferendMods.isEmpty() == false) && recentOrder)
					lineItem.initGroupToModifiers(preferendMods);
				else
					lineItem.initGroupToModifiers(menu.defaultModifiers());
				// Rechecked after the modifiers are set, because the modifier selection feeds this
				// check.
				lineItem.checkAddToCart();
			}
			menuTitle = "Takeaway Menu";
			if (merchant!=null) {
				// Either a table-service merchant or an eat-in booking switches the title to the
				// dine-in label.
				if (merchant.getServiceType() == UFOServiceType.ETableService || BookingManager.getInstance().getPackageType() == UFOPackageType.EEatIn) {
					menuTitle = "Dine in Menu";
				}
			}

			cartCount = BookingManager.getInstance().getItemCount(lineItem);
		}

	}

	/**
	 * Resets the selection to the menu defaults when modifier data arrives late, but not for a
	 * recent order and not once the presenter is disabled, which happens as soon as the user taps
	 * a group row.
	 */
	private void applyDefaultModifiers() {
		if (!recentOrder && modifierGroupsPresenter.isEnabled())
			lineItem.initGroupToModifiers(menu.defaultModifiers());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loaded before inflation so that menu and lineItem exist when the binders below read
		// them.
		loadArguments();

		View view = inflater.inflate(R.layout.fragment_menu_details, container, false);

		bindViews(view);
		bindAdditionalOptions(view);
		bindAllergies(view);
		bindQuantityControls(view);
		showAddToCartButton(view);
		return view;
	}

	private void bindViews(View view) {
		menuImageView = (ImageView) view.findViewById(R.id.image_menu);
		ImageView backButton = (ImageView) view.findViewById(R.id.image_back);
		nameView = (TextView) view.findViewById(R.id.text_name);
		dealView = (TextView) view.findViewById(R.id.text_deal);
		favoriteButton = (TextView) view.findViewById(R.id.btn_favorite);
		favoriteButton.setOnClickListener(this);
		updateFavoriteState();
		descriptionView = (TextView) view.findViewById(R.id.text_menu_description);
		scriptDescriptionView = (TextView) view.findViewById(R.id.text_script_description);
		totalPriceView = (TextView) view.findViewById(R.id.text_total_price);

		buyButton = (UFOBuyButton) view.findViewById(R.id.btn_add_basket);
		buyButton.setOnUFOBuyButtonListener(this);

		updateMenuDetails();

		backButton.setOnClickListener(this);
	}

	/**
	 * Does nothing until the menu is loaded; it runs again after EGetMenuItems succeeds.
	 */
	private void updateMenuDetails() {
		if (menu != null) {
			loadImage(menuImageView, menu.getImageURL(), UFOImageType.EResource);
			nameView.setText(menu.getName());
			descriptionView.setText(menu.getDescription());

			if (menu.hasMultiplePrice()) {
				// For multi-price menus the script's description is shown; if the script is not
				// found, the view keeps its current visibility.
				Script script = (Script) merchant.getScript(menu.getScriptId());
				if (script != null) {
					scriptDescriptionView.setText(script.getDescription());
					scriptDescriptionView.setVisibility(View.VISIBLE);
				}
			} else {
				scriptDescriptionView.setVisibility(View.GONE);
			}

			updatePrice();

			UFOData data = menu.getDiscountDeal();
			if (null != data && data instanceof UFODeal) {
				UFODeal deal = (UFODeal) data;
				// The deal text is set in both cases, but it is shown only while the deal is
				// usable.
				dealView.setVisibility(deal.isUseable() ? View.VISIBLE : View.GONE);
				dealView.setText(deal.getTitle());
			} else {
				dealView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBuyAnimationEnd() {
		trackEvent(menuTitle, "Add to cart");
		sendBookingUpdate(packageType);
	}

	@Override
	public boolean canStartBuy() {
		Account account = AppPreferences.getInstance().getAccount();
		if ((account != null) && account.isEffective()) {
			if (menu != null) {
				boolean success;
				String textOrderTypes;
				if (BookingManager.getInstance().getLineItemCount() == 0) {
					if (!AppUtils.isOpenNow(merchant)) {
						textOrderTypes = getString(R.string.alert_message_restaurant_is_closed);
						showCannotAddToCartDialog(textOrderTypes);
						return false;
					} else if (!menu.isVisible(categoryId)) {
						textOrderTypes = getString(R.string.error_message_the_menu_data_is_not_latest_please_refresh_and_try_again);
						showCannotAddToCartDialog(textOrderTypes);
						return false;
					} else {
						success = lineItem.addToCart();
						if (success) {
							// Read here so the later booking update uses the order type of the
							// screen that opened this one.
							packageType = AppPreferences.getInstance().getPackageType(hostFragment);
							return true;
						} else {
							RequiredFieldDialog dialog = new RequiredFieldDialog(getActivity(), R.style.dialog, lineItem);
							dialog.setDoneListener(new RequiredFieldDialog.DoneListener() {

								@Override
								public void onDone() {
									buyButton.press();
								}
							});
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									if (modifierGroupsPresenter != null) {
										modifierGroupsPresenter.refreshAllGroups();
									}
									updatePrice();
								}
							});
							dialog.show();
						}
					}

				} else {
					if (isSameOrderType()) {
						success = lineItem.addToCart();
						if (!success) {
							RequiredFieldDialog dialog = new RequiredFieldDialog(getActivity(), R.style.dialog, lineItem);
							dialog.setDoneListener(new RequiredFieldDialog.DoneListener() {

								@Override
								public void onDone() {
									buyButton.press();
								}
							});
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									if (modifierGroupsPresenter != null) {
										modifierGroupsPresenter.refreshAllGroups();
									}
									updatePrice();
								}
							});
							dialog.show();
						} else {
							packageType = AppPreferences.getInstance().getPackageType(hostFragment);
							return true;
						}
					} else {
						// The message names the order type of the existing booking, not the one
						// being attempted.
						String orderType = BookingManager.getInstance().getPackageType() == UFOPackageType.EEatIn ? getString(R.string.text_dine_in) : getString(R.string.text_take_away);
						textOrderTypes = getString(R.string.alert_message_pay_existed_bill_first, orderType);
						showCannotAddToCartDialog(textOrderTypes);
						return false;
					}
				}
			}
		} else {
			UFODisplayActivity.launch(getActivity(), UFODisplayType.EWelcome, false);
		}
		return false;
	}

	/**
	 * True when the booking has no package type yet or it equals the host's package type.
	 */
	private boolean isSameOrderType() {
		return BookingManager.getInstance().getPackageType() == UFOPackageType.ENone || BookingManager.getInstance().getPackageType() == AppPreferences.getInstance().getPackageType(hostFragment);
	}

	private void showCannotAddToCartDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.alert_title_cannot_add_to_cart);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		AlertDialog dialog = builder.create();
		// The dialog can then be closed only with its OK button.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void updateFavoriteState() {
		if ((merchant != null) && (menu != null)) {
			boolean enabled = merchant.isFavorite(menu);
			favoriteButton.setSelected(enabled);
		}
	}

	/**
	 * The progress indicator stays up until handleBookingUpdate receives EUpdate.
	 */
	private void sendBookingUpdate(UFOPackageType packageType) {
		showProgressResource(R.string.progress_checking);
		DataEvent event = new DataEvent(merchant, packageType);
		BookingManager.getInstance().postEvent(UFOBookingType.EUpdate, event);
	}

	/**
	 * Checks the line item again after the booking refresh and enforces the item limit through
	 * canAddItem before posting EAddLineItem; the booking's answer arrives in handleBookingUpdate.
	 */
	private void addLineItemToBooking() {
		if (lineItem.addToCart()) {
			if (BookingManager.getInstance().canAddItem(lineItem))
				BookingManager.getInstance().postEvent(UFOBookingType.EAddLineItem, lineItem);
			else {
				showCannotAddToCartDialog(getString(R.string.alert_message_reach_limit));
			}
		} else {
			RequiredFieldDialog dialog = new RequiredFieldDialog(getActivity(), R.style.dialog, lineItem);
			dialog.setDoneListener(new RequiredFieldDialog.DoneListener() {

				@Override
				public void onDone() {
					// Once the required fields are completed, the limit is checked before posting.
					if (BookingManager.getInstance().canAddItem(lineItem))
						BookingManager.getInstance().postEvent(UFOBookingType.EAddLineItem, lineItem);
					else
						showCannotAddToCartDialog(getString(R.string.alert_message_reach_limit));
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (modifierGroupsPresenter != null) {
						modifierGroupsPresenter.refreshAllGroups();
					}
					updatePrice();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Price and then tax are set up before sum(true) is read; the total is shown as the currency
	 * symbol followed by the formatted sum.
	 */
	private void updatePrice() {
		if (lineItem != null) {
			lineItem.setupPrice();
			lineItem.setupTax();
			double sum = lineItem.sum(true);

			String priceText = lineItem.symbol() + AppUtils.formatPrice(sum);
			totalPriceView.setText(priceText);
		}
	}

	private void showAddToCartButton(View view) {
		view.findViewById(R.id.layout_menu_details_add_to_cart).setVisibility(View.VISIBLE);
	}

	private void bindAdditionalOptions(View view) {
		additionalOptionsLayout = (LinearLayout) view.findViewById(R.id.layout_additional_options);
		showModifierGroups();
		updatePrice();
	}

	/**
	 * Skipped while there are no groups. Calling it again is harmless, because bindModifierGroups
	 * clears the layout and its view maps first.
	 */
	private void showModifierGroups() {
		if ((menu != null) && (lineItem != null) && (menu.modifierGroupList() != null) && !menu.modifierGroupList().isEmpty()) {
			modifierGroupsPresenter.bindModifierGroups(getActivity(), additionalOptionsLayout, lineItem);
		}
	}

	/**
	 * The allergy section is hidden only for an empty list; with no account or a null list it
	 * keeps its layout default.
	 */
	private void bindAllergies(View view) {
		UFOFlowLayout allergyLayout = (UFOFlowLayout) view.findViewById(R.id.layout_allergy_text);
        LinearLayout allergy = (LinearLayout) view.findViewById(R.id.layout_allergy);

		if (AppPreferences.getInstance().getAccount() != null) {
			ArrayList<String> allergies = AppPreferences.getInstance().getAccount().getAllergies();
			if (allergies != null) {
                allergy.setVisibility(allergies.size() > 0 ? View.VISIBLE : View.GONE);
				for (int i = 0; i < allergies.size(); i++) {
					addAllergyView(allergies.get(i), allergyLayout);
				}
			}
		}
	}

	private void addAllergyView(String content, UFOFlowLayout layout) {
		View view = View.inflate(getContext(), R.layout.layout_allergy, null);
		layout.addView(view);

		TextView allergyView = (TextView) view.findViewById(R.id.text_allergy);
		allergyView.setText(content);
	}

	private void bindQuantityControls(View view) {
		LinearLayout qtyLayout = (LinearLayout) view.findViewById(R.id.layout_quantity);
		quantityView = (TextView) qtyLayout.findViewById(R.id.text_num);
		updateQuantityText();

		ImageView subtractImage = (ImageView) qtyLayout.findViewById(R.id.image_sub);
		ImageView addImage = (ImageView) qtyLayout.findViewById(R.id.image_add);
		subtractImage.setOnClickListener(this);
		addImage.setOnClickListener(this);
	}

	private void updateQuantityText() {
		quantityView.setText(String.valueOf(quantity));
	}

	private void showQuantityLimitError() {
		showMessageDialog(R.string.alert_message_reach_limit);
	}

	/**
	 * Recomputes the price and cartCount, because the line item passed to getItemCount now carries
	 * different modifiers.
	 */
	@Override
	public void onModifiersChanged() {
		updatePrice();
		cartCount = BookingManager.getInstance().getItemCount(lineItem);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			if (host != null)
				host.canGoBack();

			break;
		case R.id.btn_favorite:
			trackEvent(menuTitle, "Favorite");
			Account account = AppPreferences.getInstance().getAccount();
			if ((account != null) && account.isEffective()) {
				if (merchant != null) {
					if (merchant.isFavorite(menu))
						DataHelpers.getInstance().removeFavoriteItem(merchant, menu);
					else
						DataHelpers.getInstance().addFavoriteItem(merchant, menu);
				}
			} else
				UFODisplayActivity.launch(getActivity(), UFODisplayType.EWelcome, false);

			break;
		case R.id.image_sub:
			// The floor is 1, and the line item is decreased in step so its quantity matches the
			// shown number.
			if (quantity > 1) {
				quantity--;
				updateQuantityText();
				lineItem.decrease();
				updatePrice();
			}

			break;
		case R.id.image_add:
			// quantity plus cartCount must be below 10 before the increase. With cartCount 7,
			// quantity can grow to 3: 7+2 is 9, which still allows one more, but 7+3 is 10, which
			// shows the limit error.
			if ((quantity + cartCount) < 10) {
				quantity++;
				updateQuantityText();
				lineItem.increase();
				updatePrice();
			} else {
				showQuantityLimitError();
			}
			break;
		}

	}

	@Override
	public void resumeFragment() {
		super.resumeFragment();

		// Until the menu arrives, a loading indicator is shown; the menu and modifier results in
		// onRequestResult fill in the screen.
		if (menu == null)
			showProgressResource(R.string.progress_loading);

		// Paired with pauseFragment, which clears the booking listener and unregisters the
		// receiver.
		BookingManager.getInstance().setListener(this);
		registerUpdateReceiver();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		updatePrice();
	}

	@Override
	public void pauseFragment() {
		super.pauseFragment();

		BookingManager.getInstance().setListener((UFOBookingListener) null);
		unregisterUpdateReceiver();
	}

	@Override
	protected void onRequestResult(UFORequestType type, UFOHttpCode status, Object obj) {
		switch (type) {
		case EAddFavorite:
		case EDeleteFavorite:
			if (status == UFOHttpCode.EOk) {
				updateFavoriteState();
			} else {
				handleHttpError(status, obj);
			}
			break;
		case EGetModifier:
		case EGetModifiers:
			dismissProgressDialog();
			if (status == UFOHttpCode.EOk) {
				applyDefaultModifiers();
				showModifierGroups();
				updatePrice();
				lineItem.checkAddToCart();
			} else
				handleHttpError(status, obj);

			break;
		case EGetMenuItems:
			if (status == UFOHttpCode.EOk) {
				loadMenuItem();
				updateMenuDetails();
			} else {
				handleHttpError(status, obj);
			}
			break;
		case EGetModifierGroup:
			if (status == UFOHttpCode.EOk) {
				if (obj instanceof ModifierGroup) {
					ModifierGroup group = (ModifierGroup) obj;
					// A single group result is applied only if the group belongs to this menu.
					if (menu.modifierGroup(group.getId()) != null) {
						applyDefaultModifiers();
						showModifierGroups();
						updatePrice();
						lineItem.checkAddToCart();
					}
				}
			} else
				handleHttpError(status, obj);

			break;
		default:
			break;
		}
	}

	@Override
	protected void handleBookingUpdate(UFOBookingType type, boolean isConflict) {
		switch (type) {
		case EUpdate:

			dismissProgressDialog();
			addLineItemToBooking();
			break;
		case EAddLineItem:
			if (host != null) {
				lineItemAdded = true;
				host.canGoBack();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// Published before super.onPause, so SearchManager learns whether this screen added an
		// item.
		SearchManager.getInstance().setLineItemAdded(lineItemAdded);
		super.onPause();
	}
}
