// Stand-in for the Facebook SDK: photos to share; it can't be shown when
// a photo has no bitmap.
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

public class SharePhotoContent extends ShareContent {
    private final ArrayList<Bitmap> bitmaps;

    private SharePhotoContent(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    @Override
    public Bundle toExtras() {
        if (bitmaps.contains(null)) return null;
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("photos", bitmaps);
        return extras;
    }

    public static class Builder {
        private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        public Builder addPhoto(SharePhoto photo) {
            bitmaps.add(photo.bitmap);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(bitmaps);
        }
    }
}
