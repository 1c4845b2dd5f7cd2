package com.obnerex.patron.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs messages and runnables on a private looper thread, then delivers handled messages to a
 * weakly held callback on that thread.
 */
public class BackgroundMessenger {

	/**
	 * Held weakly, so messages that arrive after the callback is collected are silently dropped.
	 */
	private WeakReference<MessageCallback> callbackRef;
	private LooperThread						looperThread;

	public BackgroundMessenger(MessageCallback callback) {
		setCallback(callback);
		// The handler is built here on the started thread's looper (getLooper waits until it is
		// ready), so posts and sends made right after construction are kept.
		looperThread = new LooperThread(this);
		looperThread.start();
		looperThread.handler = new ThreadHandler(this, looperThread.getLooper());
	}

	public void setCallback(MessageCallback callback) {
		// A null callback is ignored, so the current callback cannot be cleared through this
		// method.
		if (callback == null)
			return;
		callbackRef = new WeakReference<MessageCallback>(callback);
	}

	private void dispatchMessage(Message msg) {
		if (callbackRef != null) {
			MessageCallback callback = callbackRef.get();
			if (callback != null)
				callback.onMessage(msg);
		}
	}

	/**
	 * Returns a new {@link Message} object.
	 * 
	 * @return a Message object.
	 */
	public Message obtainMessage() {
		// Returns a recycled Message from the handler once it exists, or a new Message otherwise.
		// It is never null after construction.
		return looperThread != null ? looperThread.obtainMessage() : null;
	}

	/**
	 * Causes the Runnable r to be added to the message queue.
	 * 
	 * @param runnable
	 *            the Runnable to execute.
	 */
	public void post(Runnable runnable) {
		if ((runnable == null) || (looperThread == null)) {
			return;
		}
		looperThread.post(runnable);
	}

	/**
	 * Sends the Message to the message queue.
	 * 
	 * @param message
	 *            the Message to send.
	 */
	public void sendMessage(Message message) {
		if ((message == null) || (looperThread == null)) {
			return;
		}
		looperThread.sendMessage(message);
	}

	/**
	 * Sends the Message to the message queue after the given delay.
	 * 
	 * @param message
	 *            the Message to send.
	 * @param delayMillis
	 *            the delay in milliseconds.
	 */
	public void sendMessageDelayed(Message message, long delayMillis) {
		if ((message == null) || (looperThread == null)) {
			return;
		}
		looperThread.sendMessageDelayed(message, delayMillis);
	}

	/**
	 * Removes any pending posts of messages with code 'what' that are in the
	 * message queue.
	 */
	public void removeMessages(int what) {
		if ((looperThread == null)) {
			return;
		}
		looperThread.removeMessages(what);
	}

	/**
	 * Check if there are any pending posts of messages with code 'what' in the
	 * message queue.
	 * 
	 * @param what
	 * @return true if the looper has the message
	 */
	public boolean hasMessages(int what) {
		return looperThread != null ? looperThread.hasMessages(what) : false;
	}

	private class LooperThread extends HandlerThread {
		private ThreadHandler	handler;
		private BackgroundMessenger	owner;

		LooperThread(BackgroundMessenger owner) {
			super("BackgroundMessenger");
			this.owner = owner;
		}

		private Message obtainMessage() {
			Message message = null;
			if (handler != null)
				message = handler.obtainMessage();
			if (message == null)
				message = new Message();
			return message;
		}

		private void post(Runnable runnable) {
			if (handler != null) {
				handler.post(runnable);
			}
		}

		private void sendMessage(Message message) {
			if (handler != null) {
				handler.sendMessage(message);
			}
		}

		private void sendMessageDelayed(Message message, long delayMillis) {
			if (handler != null) {
				handler.sendMessageDelayed(message, delayMillis);
			}
		}

		public void removeMessages(int what) {
			if (handler != null) {
				handler.removeMessages(what);
			}
		}

		public boolean hasMessages(int what) {
			return handler != null ? handler.hasMessages(what) : false;
		}
	}

	private static class ThreadHandler extends Handler {

		private BackgroundMessenger	owner;

		ThreadHandler(BackgroundMessenger owner, Looper looper) {
			super(looper);
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are passed to the callback through the owner, so onMessage runs on the
			// looper thread, not the caller's.
			super.handleMessage(msg);
			if (owner != null)
				owner.dispatchMessage(msg);
		}
	}

}
