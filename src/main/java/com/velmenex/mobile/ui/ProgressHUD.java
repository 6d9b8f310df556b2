package com.velmenex.mobile.ui;

import android.app.Dialog;
import android.content.Context;

/** A dialog shown while the SDK waits on a server. */
public class ProgressHUD extends Dialog {
    /**
     * Uses the default dialog theme and sets no content of its own.
     */
    public ProgressHUD(Context context) {
        super(context);
    }
}
