/*
 * Callback receiving a changed data item, its operation and its data type.
 */
package com.obnerex.patron.data;

public interface DataObserver {

    void onDataChanged(UFOData data, UFOOptType optType, UFODataType dataType);
}
