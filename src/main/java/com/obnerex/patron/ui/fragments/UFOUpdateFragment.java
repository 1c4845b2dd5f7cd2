/*
 * Bridges data-model notifications to the screen. onDataChanged may arrive on any thread and is
 * posted through App.runOnUiThread as an UpdateRunnable, which calls the subclass's
 * onDataReceived. Registration follows the lifecycle: resumeFragment calls startUpdates to
 * register with the data source, and pauseFragment calls stopUpdates to unregister. Request
 * completions go straight to onRequestResult, and container screens can forward pause and resume
 * to their child fragments.
 */
package com.obnerex.patron.ui.fragments;

import android.support.v4.app.Fragment;

import com.obnerex.patron.App;
import com.obnerex.patron.data.DataObserver;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFOOptType;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;

import java.util.List;

public abstract class UFOUpdateFragment extends UFOBaseFragment implements
		DataObserver {
	private UFOData dataSource;

	@Override
	public void onDataChanged(UFOData dataItem, UFOOptType optType,
			UFODataType dataType) {
		App.runOnUiThread(new UpdateRunnable(dataItem, optType, dataType));
	}

	/**
	 * Holds the callback arguments until the UI thread runs it.
	 */
	private class UpdateRunnable implements Runnable {
		private UFOData dataItem;
		private UFOOptType optType;
		private UFODataType dataType;

		UpdateRunnable(UFOData dataItem, UFOOptType optType,
				UFODataType dataType) {
			this.dataItem = dataItem;
			this.optType = optType;
			this.dataType = dataType;
		}

		@Override
		public void run() {
			onDataReceived(dataItem, optType, dataType);
		}
	}

	protected abstract void onDataReceived(UFOData dataItem,
			UFOOptType optType, UFODataType dataType);

	protected abstract void onRequestResult(UFORequestType requestType,
			UFOHttpCode httpCode, Object value);

	public void onDataCleared() {
	}

	/**
	 * Called on every UFOUpdateFragment child when the order history is ready.
	 */
	public void onHistoryUpdate() {
	}

	@Override
	public void resumeFragment() {
		super.resumeFragment();
		isFragmentEnabled();
		startUpdates();
	}

	@Override
	public void pauseFragment() {
		super.pauseFragment();
		stopUpdates();
	}

	/**
	 * Only children that extend UFOBaseFragment are paused, and the child list is checked for null
	 * and empty first; resumeChildFragments below works the same way.
	 */
	protected void pauseChildFragments() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof UFOBaseFragment)
					((UFOBaseFragment) fragment).pauseFragment();
			}
		}
	}

	protected void resumeChildFragments() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof UFOBaseFragment)
					((UFOBaseFragment) fragment).resumeFragment();
			}
		}
	}

	protected void startUpdates() {
		registerDataSource();
	}

	protected void stopUpdates() {
		unregisterDataSource();
	}

	/**
	 * Nothing is registered while dataSource is null, and unregisterDataSource has the same guard.
	 */
	protected void registerDataSource() {
		if (dataSource != null)
			registerDataCallbacks(dataSource, this);
	}

	protected void unregisterDataSource() {
		if (dataSource != null)
			unregisterDataCallbacks(dataSource, this);
	}

	/**
	 * Runs on the caller's thread, unlike onDataChanged, which switches to the UI thread.
	 */
	public void onRequestCompleted(UFORequestType requestType,
			UFOHttpCode httpCode, Object value) {
		onRequestResult(requestType, httpCode, value);
	}
}
