package com.beldavel;

import com.beldavel.LLActivity.ILLLibSetCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A game callback that keeps what it is called back with, one list of arguments a call. */
public class Answers implements ILLLibSetCallback {
    public final List<List<Object>> calls = new ArrayList<>();

    @Override
    public void OnCallback(Object... args) {
        calls.add(Arrays.asList(args));
    }

    public String toString() {
        return calls.toString();
    }
}
