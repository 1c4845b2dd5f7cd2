/*
 * Names three list operations: add, update and remove.
 */
package com.obnerex.patron.data;

public enum UFOOptType {
    EAdd,
    EUpdate,
    ERemove
}
