package com.velmenex.mobile;

import android.content.Intent;

/**
 * MainActivity hands every result to each registered listener, whatever one returns.
 */
public interface ActivityResultListener {
    /** Returns true when the result was meant for this listener. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
