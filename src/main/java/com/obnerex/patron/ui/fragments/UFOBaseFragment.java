/*
 * Shared base for the app's screens. On attach it finds its navigation host and listener
 * callbacks, and on detach it clears them. Lifecycle events are turned into a hidden flag through
 * resumeFragment and pauseFragment, and the class offers dialog, toast, progress and analytics
 * helpers. Request failures enter handleHttpError, which maps server error codes to a dialog, a
 * toast, a forced-upgrade prompt or a logout flow. The hidden flag is shared state: runWhenVisible
 * defers its host call while it is set, the update receiver ignores broadcasts while it is set,
 * and resumeFragment clears it and replays a deferred call. Subclasses must supply getScreenName,
 * which also appears in the debug logs.
 */
package com.obnerex.patron.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.UFOBroadcastType;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.DataObserver;
import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.NetworkChecker;
import com.obnerex.patron.helpers.SimpleCallback;
import com.obnerex.patron.image.UFOImageHelpers;
import com.obnerex.patron.image.UFOImageType;
import com.obnerex.patron.network.request.ErrorResponse;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.ui.activities.FragmentNavigator;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.home.HomeToolbarListener;
import com.obnerex.patron.ui.home.TabSelectionListener;
import com.obnerex.patron.ui.login.UFOLoginFragment;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;

public abstract class UFOBaseFragment extends Fragment {
	/**
	 * Navigation host: the activity if it implements FragmentNavigator, otherwise the parent
	 * fragment if that one does; null while detached or when neither qualifies.
	 */
	protected FragmentNavigator host;
	protected TabSelectionListener homeListener;
	protected HomeToolbarListener homeHost;
	/**
	 * navigator and closeListener, like tabListener and drawerListener, point to the same objects
	 * as host, homeListener and homeHost. They are set with them in onAttach and cleared with them
	 * in onDetach.
	 */
	protected FragmentNavigator navigator, closeListener;
	protected TabSelectionListener tabListener;
	protected HomeToolbarListener drawerListener;
	/**
	 * Only the dialog from showMessageWithCallback is kept here, so that a new one can dismiss the
	 * previous one; every other dialog helper uses a local variable.
	 */
	private AlertDialog dialog;

	/**
	 * Positive buttons call onAction, which by default forwards to onConfirm. An implementer may
	 * override either one, and overriding onAction means onConfirm is no longer called.
	 */
	public interface ActionCallback {
		default void onAction() { onConfirm(); }
		default void onConfirm() {}
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
	/**
	 * Set when the host was taken from the parent fragment instead of the activity.
	 */
	private boolean isChildOfHost = false;
	private ProgressDialog progressDialog = null;
	/**
	 * True while paused, hidden, or after the instance state was saved; read by runWhenVisible and
	 * the update receiver.
	 */
	protected boolean hidden = false;
	/**
	 * Records a runWhenVisible call made while hidden, so resumeFragment can replay it once.
	 */
	protected boolean pendingRefresh = false;
	protected boolean receiverRegistered = false;
	private int requestCount = 0;
	private boolean isVisible = false;
	/**
	 * Static, so the duplicate suppression in showToast covers every fragment instance, not just
	 * this one.
	 */
	private static String lastToastMessage;
	private static long lastToastTime;
	protected Tracker tracker;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The activity takes precedence; the parent fragment is checked only when the activity is
		// not a FragmentNavigator.
		if (context instanceof FragmentNavigator)
			host = (FragmentNavigator) context;
		else {
			Fragment parent = getParentFragment();
			if (parent instanceof FragmentNavigator) {
				isChildOfHost = true;
				host = (FragmentNavigator) parent;
			}
		}
		if (context instanceof TabSelectionListener)
			homeListener = (TabSelectionListener) context;
		if (context instanceof HomeToolbarListener)
			homeHost = (HomeToolbarListener) context;
		navigator = closeListener = host;
		tabListener = homeListener;
		drawerListener = homeHost;
		// The tracker is fetched once and kept across detach and reattach, because onDetach does
		// not clear it.
		if (tracker == null)
			tracker = App.getInstance().getTracker();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
		homeListener = null;
		homeHost = null;
		navigator = closeListener = null;
		tabListener = null;
		drawerListener = null;
	}

	public String getClassName() {
		return getClass().getName();
	}

	public void updateUI() {
	}

	protected abstract String getScreenName();

	protected boolean isFragmentEnabled() {
		return true;
	}

	protected boolean isHostFragment() {
		return false;
	}

	protected boolean showsBackButton() {
		return false;
	}

	protected void showProgress(int message) { showProgressResource(message); }

	protected void showProgressMessage(String message) { showProgressDialog(message); }

	protected void hideProgress() { dismissProgressDialog(); }

	protected void showMessage(String message) { showSimpleMessage(message); }

	protected void showRequestError(UFOHttpCode code, Object response, UFORequestType... requestType) { handleHttpError(code, response, requestType); }

	protected void handleRequestError(UFOHttpCode code, Object response, UFORequestType... requestType) { handleHttpError(code, response, requestType); }

	// The request went through: leave this screen (pop back, or finish the activity at its root).
	protected void handleRequestSuccess() {
		if (host != null)
			host.canGoBack();
	}

	/**
	 * Runs from onResume and when the fragment is shown again. hidden is cleared before the
	 * deferred call is replayed so that runWhenVisible does not defer it a second time.
	 */
	public void resumeFragment() {
		hidden = false;
		// This only warns; the resume continues even when offline.
		if (!NetworkChecker.getInstance().isConnected(getContext()))
			showErrorMessage(R.string.toast_connection_cannot_connect_to_server_please_check_network_and_try_again);
		runPendingCallback();
	}

	/**
	 * Runs from onPause and when the fragment is hidden; subclasses extend it to stop their
	 * updates.
	 */
	public void pauseFragment() {
		hidden = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseFragment();
	}

	/**
	 * Guarded by receiverRegistered, so repeated calls register the receiver only once;
	 * unregisterUpdateReceiver clears the flag again.
	 */
	protected void registerUpdateReceiver() {
		if (!receiverRegistered) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(
					updateReceiver,
					new IntentFilter(UFOBroadcastType.EUpdateUI.toString()));
			receiverRegistered = true;
		}
	}

	protected void unregisterUpdateReceiver() {
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					updateReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Only an EBadRequest carrying an ErrorResponse is inspected by error code. Any other status
	 * shows its code name as a toast. A bad request with another body goes to showErrorMessage,
	 * which shows only a String or a non-zero string resource id.
	 */
	protected void handleHttpError(UFOHttpCode code, Object response,
			UFORequestType... requestType) {
		if (code == UFOHttpCode.EBadRequest) {
			if (response instanceof ErrorResponse) {
				ErrorResponse errorResponse = (ErrorResponse) response;
				switch (errorResponse.getErrorCode()) {
				case ENFEmail:
				case ENFEmployee:
				case EWrongPassword:
					// The title depends only on the first request type. ESignIn or EChangePassword
					// gets a titled dialog; any other type, or none, falls through to a toast of
					// the error code.
					String title = "";
					if (requestType != null && requestType.length > 0) {
						if (requestType[0] == UFORequestType.ESignIn)
							title = getString(R.string.alert_title_failed_to_login);
						else if (requestType[0] == UFORequestType.EChangePassword)
							title = getString(R.string.alert_title_failed_to_change_password);
					}
					if (!title.isEmpty()) {
						showTitledTextDialog(title, errorResponse
								.getErrorCode().toString());
						break;
					}
					showErrorMessage(errorResponse.getErrorCode().toString());
					break;
				// These codes produce no message here.
				case ENFUser:
				case ENFTracnsaction:
				case EDuplicatedEmail:
					break;
				case EAuthenticationError:
					// Passing null makes handleAuthError skip the logout flow for an account
					// without a Facebook id. With varargs, requestType is null only if a caller
					// passes null explicitly.
					handleAuthError(requestType == null ? null : errorResponse);
					break;
				case EForceUpgrade:
					showForceUpgradeDialog();
					break;
				case ECardError:
					this.showTitledDialog(
							R.string.title_error_code_card_error,
							R.string.error_message_the_payment_gateway_denied_the_credit_card);
					break;
				case ENFMerchantPaymentType:
					this.showTitledDialog(
							R.string.title_error_code_card_error,
							R.string.error_code_not_merchant_payment_type);
					break;
				case EDealClaimFail:
					showMessageDialog(R.string.title_error_code_claim_fail);
					break;
				default:
					showErrorMessage(errorResponse.getErrorCode().toString());
					break;
				}
			} else
				showErrorMessage(response);
		} else
			showErrorMessage(code.toString());
	}

	/**
	 * A label is set only when exactly one is given; with none or several, the event goes out
	 * without a label. Nothing is sent while the tracker is null.
	 */
	protected void trackEvent(String category, String action, String... labels) {
		if (tracker != null) {
			HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
			if (labels.length == 1)
				event.setLabel(labels[0]);
			tracker.send(event.build());
		}
	}

	protected void unregisterDataCallbacks(UFOData dataItem,
			DataObserver observer) {
		if (dataItem != null && observer != null)
			dataItem.unregisterCallbacks(observer);
	}

	protected void registerDataCallbacks(UFOData dataItem, DataObserver observer) {
		if (dataItem != null && observer != null)
			dataItem.registerCallbacks(observer);
	}

	/**
	 * The OK handler is empty, so OK only closes the dialog, and touching outside does not close
	 * it; the other plain dialog helpers below behave the same way.
	 */
	protected void showTitledDialog(int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showTitledTextDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showMessageDialog(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Unlike the other dialog helpers, this one stores its dialog in the field and first dismisses
	 * a previous one that is still showing. As a result, at most one dialog from this helper is on
	 * screen at a time.
	 */
	protected void showMessageWithCallback(int message,
			final ActionCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null)
							callback.onAction();
					}
				});
		if (null != dialog) {
			if (dialog.isShowing())
				dialog.dismiss();
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Cancel closes the dialog without calling the callback, and a null callback makes OK just
	 * close it.
	 */
	protected void showConfirmDialog(int title, int message,
			final ActionCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (null != callback)
							callback.onAction();
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showConfirmTextDialog(String title, String message,
			final ActionCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (null != callback)
							callback.onAction();
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showSimpleMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Accepts a String or a string resource id; null, an id of 0, or any other type shows nothing.
	 */
	protected void showErrorMessage(Object objMessage) {
		if (objMessage != null) {
			if (objMessage instanceof String)
				showToast((String) objMessage);
			else if (objMessage instanceof Integer) {
				int message = (int) objMessage;
				if (message != 0)
					showToast(AppUtils.getStringById(message));
			}
		}
	}

	// Shows a toast, skipping the same text again within two seconds
	private void showToast(String message) {
		if (getActivity() == null)
			return;
		// Example: "Saved" at 0 ms is shown, "Saved" again at 1500 ms is skipped, and "Saved" at
		// 2500 ms is shown again; a different text shows at once.
		if (!message.equals(lastToastMessage)
				|| System.currentTimeMillis() - lastToastTime > 2000) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			lastToastTime = System.currentTimeMillis();
		}
		// The text is recorded even when the toast is skipped, but lastToastTime moves only when a
		// toast is shown, so the two-second window runs from the last displayed toast.
		lastToastMessage = message;
	}

	/**
	 * With a Facebook-linked account, this screen is replaced by the login fragment. Otherwise, if
	 * a response was given, the app logs out and then shows a message whose OK button launches the
	 * display activity on the welcome screen.
	 */
	private void handleAuthError(ErrorResponse response) {
		Account currentAccount = AppPreferences.getInstance().getAccount();
		if (currentAccount != null
				&& !TextUtils.isEmpty(currentAccount.getFacebookId())) {
			if (host != null)
				host.replaceFragment(this,
						UFOLoginFragment.newInstance(false));
		} else {
			if (response == null)
				return;
			if (AppPreferences.getInstance().getAccount() != null && !TextUtils.isEmpty(AppPreferences.getInstance().getAccount().getFacebookId()))
				com.facebook.login.LoginManager.getInstance().logOut();
			// The message is shown from the logout completion callback, so it appears only after
			// logout finishes.
			DataHelpers.getInstance().logout(new SimpleCallback() {

				@Override
				public void onComplete() {
					showMessageWithCallback(
							R.string.alert_title_seems_your_account_is_logged_in_from_somewhere_else_please_check_it,
							new ActionCallback() {

								@Override
								public void onAction() {
									UFODisplayActivity.launch(
											getActivity(),
											UFODisplayType.EWelcome);
								}
							});
				}
			});
		}
	}

	/**
	 * A resource id of 0 or a detached fragment shows nothing.
	 */
	protected void showProgressResource(int message) {
		if (getActivity() != null && message != 0)
			showProgressDialog(AppUtils.getStringById(message));
	}

	/**
	 * One ProgressDialog is reused until dismissProgressDialog clears it, and an empty message
	 * leaves the previous text in place.
	 */
	protected void showProgressDialog(String message) {
		if (getActivity() == null)
			return;
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getActivity());
		if (!TextUtils.isEmpty(message))
			progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * A null or empty url shows the default menu image instead of loading; if the imageView is
	 * also null, nothing happens.
	 */
	protected void loadImage(ImageView imageView, String url,
			UFOImageType type) {
		if (!TextUtils.isEmpty(url))
			UFOImageHelpers.getInstance().displayImage(imageView, url, type);
		else if (imageView != null)
			imageView.setImageResource(R.mipmap.menu_default_image);
	}

	protected void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
		// Dropping the reference makes the next showProgressDialog build a fresh dialog for the
		// current activity.
		progressDialog = null;
	}

	/**
	 * The indicator is switched off only while it is running; a null layout is ignored.
	 */
	protected void stopRefreshing(SwipeRefreshLayout mSwipe) {
		if (mSwipe != null && mSwipe.isRefreshing())
			mSwipe.setRefreshing(false);
	}

	/**
	 * hidden is set before pause or resume runs, and both set it again. Showing the fragment goes
	 * through resumeFragment, so the network check and any deferred call also run here.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		Log.d("BaseFragment", getScreenName() + " onHiddenChanged: " + hidden);
		if (hidden)
			pauseFragment();
		else
			resumeFragment();
	}

	/**
	 * Returns null for an empty id or an unknown merchant; a found item is cast to Merchant.
	 */
	protected Merchant getCachedData(String id) {
		if (!TextUtils.isEmpty(id)) {
			UFOData dataItem = DataHelpers.getInstance().getMerchantById(id);
			if (dataItem != null)
				return (Merchant) dataItem;
		}
		return null;
	}

	/**
	 * The flag is cleared before runWhenVisible so that the replay cannot repeat itself; if the
	 * fragment is hidden by then, the call is simply deferred again.
	 */
	private void runPendingCallback() {
		if (pendingRefresh) {
			pendingRefresh = false;
			runWhenVisible();
		}
	}

	// While hidden, the host call is deferred until the fragment resumes
	protected void runWhenVisible() {
		if (hidden) {
			pendingRefresh = true;
			return;
		} else if (host != null)
			host.canGoBack();
	}

	protected void openLocationSettings() {
		if (getActivity() != null) {
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * The dialog has only the upgrade button and does not close on an outside touch; the button
	 * opens the uri from AppUtils.getHistoryUri.
	 */
	private void showForceUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.alert_message_please_download_and_install_new_version);
		builder.setTitle(R.string.alert_title_an_upgrade_is_required);
		builder.setPositiveButton(R.string.btn_upgrade_now,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.openUri(getActivity(),
								AppUtils.getHistoryUri(getActivity()));
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Marking the fragment hidden here defers runWhenVisible calls and blocks updateUI broadcasts
	 * once state is saved, until the next resume.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		hidden = true;
	}

	/**
	 * The progress dialog is dismissed so it does not outlive the view; the global layout listener
	 * is removed only when one is set.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dismissProgressDialog();
		if (layoutListener != null)
			getActivity().getWindow().getDecorView().getViewTreeObserver()
					.removeOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("BaseFragment", "onDestroy: " + getScreenName());
	}

	/**
	 * Reacts only to the EUpdateUI action, and only while the fragment is visible and attached;
	 * updateUI does nothing unless a subclass overrides it.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UFOBroadcastType.EUpdateUI.toString()) && !hidden && getActivity() != null)
				updateUI();
		}
	};
}
