package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Holds a game callback, which may be replaced at any time. With no callback set, a call does
 * nothing.
 */
public class BeldaVelCallbackProxy implements ILLLibSetCallback {
    public enum HandlerMode {
        /** The callback runs on the thread (Looper) that set it. */
        SaveThread,
    }

    private ILLLibSetCallback callback;
    private Handler handler;

    public BeldaVelCallbackProxy() {
    }

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode mode) {
        setCallback(callback, mode);
    }

    public void setCallback(ILLLibSetCallback callback, HandlerMode mode) {
        this.callback = callback;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void OnCallback(final Object... args) {
        final ILLLibSetCallback target = callback;
        if (target == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.OnCallback(args);
            }
        });
    }
}
