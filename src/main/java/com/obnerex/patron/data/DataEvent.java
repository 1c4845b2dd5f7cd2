/*
 * Holds one changed UFOData item with an untyped payload, plus a data type that starts as ENone
 * until setType replaces it.
 */
package com.obnerex.patron.data;

public class DataEvent {

    private UFOData item;
    private Object data;
    private UFODataType type = UFODataType.ENone;

    public DataEvent(UFOData item, Object data) {
        this.item = item;
        this.data = data;
    }

    public UFOData getItem() {
        return item;
    }

    public Object getData() {
        return data;
    }

    public UFODataType getType() {
        return type;
    }

    public void setType(UFODataType type) {
        this.type = type;
    }
}
