package com.beldavel.LLActivity.util;

import android.content.Intent;

public class LLInterfaces {
    /**
     * What a manager hears of the host activity. onActivityResult returns true when it took the
     * result.
     */
    public interface ILLActivityListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onPause();

        void onResume();

        void onStop();

        void onDestroy();
    }
}
