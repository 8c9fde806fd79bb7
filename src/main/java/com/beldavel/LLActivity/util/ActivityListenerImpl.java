package com.beldavel.LLActivity.util;

import android.content.Intent;

/**
 * A listener that does nothing, so a manager overrides only the events it needs.
 */
public class ActivityListenerImpl implements LLInterfaces.ILLActivityListener {
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
