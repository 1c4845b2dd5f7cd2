/*
 * Delivers booking changes to subclasses on the UI thread. onBookingChanged may arrive on any
 * thread and posts a BookingRunnable through App.runOnUiThread, which then calls
 * handleBookingUpdate. The fragment becomes the BookingManager listener in startUpdates and clears
 * it in stopUpdates, which follow resume and pause.
 */
package com.obnerex.patron.ui.fragments;

import com.obnerex.patron.App;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.UFOBookingListener;
import com.obnerex.patron.helpers.UFOBookingType;

public abstract class UFOBookingUpdateFragment extends
		UFORequestUpdateFragment implements UFOBookingListener {
	@Override
	public void onBookingChanged(UFOBookingType type, boolean success) {
		App.runOnUiThread(new BookingRunnable(type, success));
	}

	/**
	 * Carries the callback arguments until the UI thread runs it.
	 */
	private class BookingRunnable implements Runnable {
		private UFOBookingType bookingType;
		private boolean success;

		BookingRunnable(UFOBookingType bookingType, boolean success) {
			this.bookingType = bookingType;
			this.success = success;
		}

		@Override
		public void run() {
			handleBookingUpdate(bookingType, success);
		}
	}

	protected abstract void handleBookingUpdate(UFOBookingType bookingType,
			boolean success);

	@Override
	protected void startUpdates() {
		BookingManager.getInstance().setListener(this);
	}

	@Override
	protected void stopUpdates() {
		BookingManager.getInstance().setListener(null);
	}
}
