/*
 * Callback that UFONetworkBroadcastReceiver calls with whether a network is available.
 */
package com.obnerex.patron.broadcast;

/**
 * 网络连接监听回调
 */
public interface NetworkStateListener {

    public void onNetworkChanged(boolean isConnected);
}
