package com.belbeza.lucid.mobile.core;

/**
 * Implemented by clients adding asynchronous methods.
 *
 * @param <T> the returned type for {@link #onSuccess(Object)}
 */
public interface PlayerCallback<T> {
    /**
     * The callback for an asynchronous method call on success.
     *
     * @param result the result of the method call.
     */
    void onSuccess(T result);

    /**
     * The callback for an asynchronous method call on failure.
     *
     * @param error the optional error
     */
    void onFailure(Throwable error);
}
