/*
 * Base for screens that react only to request results: it ignores data-change callbacks and leaves
 * startUpdates and stopUpdates empty, so no data source is registered.
 */
package com.obnerex.patron.ui.fragments;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFOOptType;

public abstract class UFORequestUpdateFragment extends UFOUpdateFragment {
	@Override
	protected void onDataReceived(UFOData dataItem, UFOOptType optType,
			UFODataType dataType) {

	}

	@Override
	protected void startUpdates() {
	}

	@Override
	protected void stopUpdates() {
	}

}
