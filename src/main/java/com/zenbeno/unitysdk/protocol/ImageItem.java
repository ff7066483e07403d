package com.zenbeno.unitysdk.protocol;

import android.net.Uri;

import org.json.JSONObject;

/**
 * An image to download: its id and URL, and the local file ImageItemDownloader stored it in.
 */
public class ImageItem {
    private final Long imageId;
    private final String imageUrl;
    private Uri localFilePath;

    public ImageItem(Long imageId, String imageUrl) {
        this.imageId = imageId;
        this.imageUrl = imageUrl;
    }

    /**
     * Reads {"imageId": number, "imageUrl": text}.
     */
    public ImageItem(JSONObject json) {
        // A missing imageId reads as 0, and a missing URL as an empty text.
        this(json.optLong("imageId"), json.optString("imageUrl"));
    }

    public Long getImageId() {
        return imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setLocalFilePath(Uri localFilePath) {
        this.localFilePath = localFilePath;
    }

    /**
     * The stored file's path, or null while the image is not downloaded.
     */
    public String getLocalFilePath() {
        // Only the Uri's path part is returned, so a file Uri gives a plain file path.
        return localFilePath == null ? null : localFilePath.getPath();
    }
}
