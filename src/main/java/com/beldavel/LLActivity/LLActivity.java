package com.beldavel.LLActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldavel.LLActivity.util.LLInterfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity: every manager reaches the current activity through selfInstance and
 * registers here for the activity's results and life cycle.
 */
public class LLActivity extends Activity {
    public static LLActivity selfInstance;

    // Static like selfInstance: the managers register once, and a new game activity serves them too.
    private static final List<LLInterfaces.ILLActivityListener> listeners = new ArrayList<>();

    public static LLActivity getSelfInstance() {
        return selfInstance;
    }

    public void AddHandler(LLInterfaces.ILLActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first listener that takes the result ends the hand-over.
        for (LLInterfaces.ILLActivityListener listener : listeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LLInterfaces.ILLActivityListener listener : listeners) listener.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LLInterfaces.ILLActivityListener listener : listeners) listener.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LLInterfaces.ILLActivityListener listener : listeners) listener.onStop();
    }

    @Override
    protected void onDestroy() {
        for (LLInterfaces.ILLActivityListener listener : listeners) listener.onDestroy();
        super.onDestroy();
    }
}
