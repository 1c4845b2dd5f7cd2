package com.obnerex.patron.handler;

import android.os.Message;

/**
 * Callback used to receive messages from the BackgroundMessenger.
 *
 */
public interface MessageCallback {

	/**
	 * Called when a new Message is handled.
	 * 
	 * @param msg
	 *            the callback message
	 */
	public void onMessage(Message msg);
}
