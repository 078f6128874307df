// Replacement for the NIM SDK's invocation future (the SDK's version used here is not served).
package com.netease.nimlib.sdk;

/** Runs its work in a main-thread task and answers the callback set by then in a later task. */
public class InvocationFuture<T> {
    interface Work<T> {
        T run();
    }

    /** Thrown by work to answer onFailed(code). */
    static final class Failed extends RuntimeException {
        final int code;

        Failed(int code) {
            super("code " + code, null, false, false);
            this.code = code;
        }
    }

    private RequestCallback<T> callback;
    private int code = 200;
    private T result;
    private Throwable error;

    public void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
    }

    /** Starts work; afterSuccess (may be null) runs once the callback has been answered with success. */
    static <T> InvocationFuture<T> start(Work<T> work, Runnable afterSuccess) {
        InvocationFuture<T> future = new InvocationFuture<>();
        NIMClient.post(() -> {
            try {
                future.result = work.run();
            } catch (Failed e) {
                future.code = e.code;
            } catch (RuntimeException e) {
                future.error = e;
            }
            NIMClient.post(() -> future.answer(afterSuccess));
        });
        return future;
    }

    private void answer(Runnable afterSuccess) {
        boolean ok = error == null && code == 200;
        if (callback != null) {
            if (error != null) {
                callback.onException(error);
            } else if (ok) {
                callback.onSuccess(result);
            } else {
                callback.onFailed(code);
            }
        }
        if (ok && afterSuccess != null) {
            afterSuccess.run();
        }
    }
}
