/*
 * Keeps a list of weakly held callbacks for subclasses to notify. Register and unregister requests
 * are posted to MainThreadPoster as tasks, so the list changes when those tasks run rather than
 * during the call. The first register task to run creates the list.
 */
package com.obnerex.patron.observable;

import android.util.Log;

import com.obnerex.patron.helpers.MainThreadPoster;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class CallbackObservable<T> {

	private static final String TAG = "UFOObservable";
	
	/**
	 * Weak references let registered callbacks be garbage collected without being unregistered;
	 * the tasks here do not remove cleared entries.
	 */
	protected ArrayList<WeakReference<T>> mCallbackList = null;

    
    /**
    * Register a callback instance.
    * 
    * @param callback
    * 
    */
	@SuppressWarnings("unchecked")
	public void registerCallbacks(T callback) {
		Log.d(TAG, "registerDataCallbacks");
		if (callback != null) {
			MainThreadPoster.getInstance().post(new RegisterTask(callback));
		}
	}
	
	private class RegisterTask implements Runnable {
	    private T callback;
	
	    RegisterTask(T callback) {
	        this.callback = callback;
        }
	
        @Override
        public void run() {
        	if (mCallbackList == null) {
        		mCallbackList = new ArrayList<WeakReference<T>>();
        	}
        	// The duplicate check compares referents by identity, so registering the same instance
        	// twice keeps one entry.
        	if (!mCallbackList.isEmpty()) {
        		for (WeakReference<T> o : mCallbackList) {
        			if (o.get() == callback) {
        				return;
        			}
        		}	
        	}
        	WeakReference<T> wo = new WeakReference<T>(callback);
        	if (!mCallbackList.contains(wo)) {
            	mCallbackList.add(wo);	
        	}
        }
	}

    /**
    * Unregister a callback instance.
    * 
    * @param callback
    * 
    */
	public void unregisterCallbacks(T callback) {
		Log.d(TAG, "unregisterDataCallbacks");
		// The list is null until a register task has run; this task is posted after any earlier
		// register task, so it runs after it.
		if (callback != null) {
			MainThreadPoster.getInstance().post(new UnregisterTask(callback));
		}
	}
	
	private class UnregisterTask implements Runnable {
	    private T callback;
	
	    UnregisterTask(T callback) {
	        this.callback = callback;
        }
	
        @Override
        public void run() {
        	WeakReference<T> wo = null;
    		if (mCallbackList != null && !mCallbackList.isEmpty()) {
    			for (WeakReference<T> o : mCallbackList) {
        			// Removes only the first entry whose referent is the same instance; a callback
        			// that was never registered leaves the list unchanged.
        			if (o.get() == callback) {
        				wo = o;
        				break;
        			}
        		}	
    		}
        	if (wo != null)
        		mCallbackList.remove(wo);
        }
	}

}
