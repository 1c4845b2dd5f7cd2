/*
 * Adds a lazily created list of registered UFOData items to a callback observable, along with a
 * way to broadcast a data change. notifyALL does not call observers directly. It wraps the item,
 * the operation type and the data type in a task and posts it through MainThreadPoster. The task's
 * run goes over the inherited weak-reference callback list and calls onDataChanged on each
 * observer still reachable.
 */
package com.obnerex.patron.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.obnerex.patron.helpers.MainThreadPoster;
import com.obnerex.patron.observable.CallbackObservable;
import com.obnerex.patron.util.Logger;

abstract class DataObservable extends CallbackObservable<DataObserver> {

	//================================================================================
	// Properties
	//================================================================================

	private static final String TAG = "UFODataObservable";
	
	/**
	 * Null until the first register, so readers must check for null.
	 */
	protected ArrayList<UFOData> mObserverList = null;

	//================================================================================
	// Register/Unregister
	//================================================================================

	protected void register(UFOData data) {
        if (mObserverList == null) {
            mObserverList = new ArrayList<>();
        }
        // contains uses equals, so registering an equal item twice keeps one entry.
        if (!mObserverList.contains(data)) {
            mObserverList.add(data);
        }
    }

    protected void unregister(UFOData data) {
        // Does nothing if the list was never created or the item is absent.
        if (mObserverList != null && mObserverList.contains(data)) {
            mObserverList.remove(data);
        }
    }

    //================================================================================
    // Notify
    //================================================================================

    void notifyALL(UFOData data, UFOOptType optType, UFODataType refreshType) {
        Logger.log(TAG, "notifyALL");
        // The arguments are captured now, but the callbacks run later, when the posted task
        // executes.
        MainThreadPoster.getInstance().post(new NotifyTask(data, optType, refreshType));
    }


    //================================================================================
    // Inner Class
    //================================================================================

    private class NotifyTask implements Runnable {

        //================================================================================
        // Properties
        //================================================================================

        private UFOData item;
        private UFOOptType optType;
        private UFODataType dataType;

        //================================================================================
        // Constructor
        //================================================================================

        NotifyTask(UFOData data, UFOOptType status, UFODataType type) {
            item = data;
            optType = status;
            dataType = type;
        }

        //================================================================================
        // Run
        //================================================================================

        @Override
        public void run() {
            // The callback list is read when the task runs, not when notifyALL was called, so
            // observers added in between are notified.
            if (mCallbackList != null && !mCallbackList.isEmpty()) {
                for (WeakReference<DataObserver> reference : mCallbackList) {
                    DataObserver observer = reference.get();
                    // A cleared weak reference means its observer was garbage collected; it is
                    // skipped, not removed from the list.
                    if (observer != null) {
                        observer.onDataChanged(item, optType, dataType);
                    }
                }
            }
        }
    }
}
