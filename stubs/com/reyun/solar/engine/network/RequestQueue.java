/*
 * Stand-in for the analytics SDK's network layer: sends each added request on its own worker
 * thread, one at a time, and answers the request there.
 */
package com.reyun.solar.engine.network;

import com.reyun.solar.engine.network.toolbox.HurlStack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final HurlStack stack;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "SE_NETWORK"));

    public RequestQueue(HurlStack stack) {
        this.stack = stack;
    }

    public <T> Request<T> add(Request<T> request) {
        request.setStack(stack);
        executor.execute(() -> stack.perform(request));
        return request;
    }
}
