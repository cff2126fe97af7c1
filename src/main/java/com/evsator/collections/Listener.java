package com.evsator.collections;

/**
 * Receives the records of an asynchronous data request.
 */
public interface Listener {

    void onResponse(Message response);
}
