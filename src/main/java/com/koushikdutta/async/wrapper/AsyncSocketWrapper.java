/*
 * Joins the AsyncSocket and DataEmitterWrapper contracts in one type, and adds getSocket to reach
 * the underlying socket.
 */
package com.koushikdutta.async.wrapper;

import com.koushikdutta.async.AsyncSocket;

/**
 * Joins the AsyncSocket and DataEmitterWrapper contracts; implementers also supply getSocket.
 */
public interface AsyncSocketWrapper extends DataEmitterWrapper, AsyncSocket {
    AsyncSocket getSocket();
}
