/*
 * Passes each response message, cast to SegmentData, to the handler's readSegment together with
 * the stored sender; both fields must be set before a response arrives, because the constructor
 * leaves them null.
 */
package com.evsator.ui;

import com.evsator.cache.SegmentCache;
import com.evsator.cache.SegmentData;
import com.evsator.collections.Listener;
import com.evsator.collections.Message;
import com.evsator.collections.NodeList;

final class ForwardingListener implements Listener
{
    SegmentCache handler;
    NodeList sender;

    ForwardingListener(final AppController owner) {
    }

    public final void onResponse(final Message message) {
        this.handler.readSegment((SegmentData)message, this.sender);
    }
}
