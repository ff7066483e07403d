package com.zenbeno.unitysdk.protocol;

import java.util.ArrayList;

/**
 * The images that ImageItemDownloader downloads.
 */
public class ImageItemList extends ArrayList<ImageItem> {
}
