// Stand-in for the Facebook SDK: what a share screen is given.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    /** The extras of the share screen, or null when this content can't be shown. */
    public abstract Bundle toExtras();
}
