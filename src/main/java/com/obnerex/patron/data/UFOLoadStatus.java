package com.obnerex.patron.data;

/**
 * Load state of a piece of data.
 */
public enum UFOLoadStatus {

  // Data is loading
  ELoading,

  // Data loaded
  EComplete,

  // No data
  ENone
}
