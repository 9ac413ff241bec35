package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A spinner dialog whose window is see-through, so only the spinner shows over the screen.
 */
public class AlphaProgressDialog extends ProgressDialog {
    public AlphaProgressDialog(Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
