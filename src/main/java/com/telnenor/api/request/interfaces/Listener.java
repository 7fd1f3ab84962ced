/*
 * Callback that is handed a single result of type T through onData.
 */
package com.telnenor.api.request.interfaces;

public interface Listener<T> {
    void onData(T data);
}
