/*
 * One picture of a record: a local file Uri for a photo taken on the device, or the server's URL
 * for one already uploaded.
 */
package com.alvirix.drivelog.model;

import android.net.Uri;

public class Photo {

    private Uri uri;
    private String url;

    public Photo(Uri uri, String url) {
        this.uri = uri;
        this.url = url;
    }

    public Uri getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }
}
