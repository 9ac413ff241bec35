// Stand-in for the Facebook SDK: a link to share.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;

    private ShareLinkContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public Bundle toExtras() {
        Bundle extras = new Bundle();
        extras.putString("link", String.valueOf(contentUrl));
        return extras;
    }

    /**
     * Only the URL here; the SDK builder also takes a quote.
     */
    public static class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl);
        }
    }
}
