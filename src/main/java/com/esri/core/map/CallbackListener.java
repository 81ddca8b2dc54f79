package com.esri.core.map;

/**
 * Receives the result of an asynchronous operation, or the error that ended it.
 */
public interface CallbackListener<T> {

  /**
   * Called with the result when the operation completes.
   */
  void onCallback(T result);

  /**
   * Called when the operation fails.
   */
  void onError(Throwable e);

}
