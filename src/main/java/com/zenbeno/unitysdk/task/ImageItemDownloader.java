/*
 * Downloads each image in an ImageItemList on a background thread, saves it as a PNG in the
 * activity's private files directory and stores the saved file's Uri on the item, then runs the
 * supplied callback on the UI thread. doInBackground copies the list into a queue, and
 * startDownload takes items from that queue one at a time. Every file name generated in the run is
 * recorded, so removeUnusedFile can then delete older files with the same prefix that this run did
 * not name.
 */
package com.zenbeno.unitysdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.ImageItemList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ImageItemDownloader extends AsyncTask<String, Integer, Boolean> {

    private Runnable runnable;
    private Activity parentAct;
    private ImageItemList imageList;
    private String namePrefix;

    /**
     * Work queue filled in doInBackground; curItem holds the item currently being processed.
     */
    private Queue<ImageItem> waitQueue;
    private ImageItem curItem;

    /**
     * Holds every name produced in this run, whether or not its download succeeded;
     * removeUnusedFile deletes only prefixed files absent from this list.
     */
    private List<String> reservedFileName = new ArrayList<>();

    public ImageItemDownloader( Activity parentAct, ImageItemList imageList,String namePrefix,Runnable runnable ) {
        this.parentAct = parentAct;
        this.imageList = imageList;
        this.namePrefix = namePrefix;
        this.runnable = runnable;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // The queue holds the same item objects as imageList, so setLocalFilePath updates show
        // through the caller's list while the queue itself is emptied.
        waitQueue = new LinkedList<>(imageList);

        return startDownload();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Runs on the UI thread after the background work and runs whatever the result is.
        runnable.run();

    }

    private Boolean startDownload() {

        try {

            // An exception thrown out of this loop, for example a null url reaching transFileName,
            // stops the remaining items and skips removeUnusedFile.
            while (!waitQueue.isEmpty()) {
                //  从List中拿出物件，放到curItem里
                curItem = waitQueue.remove();

                //  取得ImageUrl
                String url = curItem.getImageUrl();

                //  转换档名格式
                String fileName = transFileName(curItem.getImageId(), url);
                //  将档名加入 reservedFileName 清单中
                reservedFileName.add( fileName );

                //  下载档案
                Uri filePath = downloadOne( url, fileName );

                //  如果下载档案成功，就填入物件中
                if ( filePath != null ) {
                    curItem.setLocalFilePath( filePath );
                }
            }

            removeUnusedFile();

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Reports true even when downloads fail or an exception ended the loop; per-item success
        // shows only in whether the local path was set.
        return true;
    }

    private String transFileName(Long imageId, String url) {

        String imageName = url.substring( url.lastIndexOf( '/' ) + 1 );

        return String.format("%s_%d_%s", namePrefix, imageId, imageName );
    }

    private Uri downloadOne(String url, String fileName) {

        File file = new File( parentAct.getFilesDir(), fileName );

        // An existing file counts as already cached and is not downloaded again, so a changed
        // image with the same id and url keeps the old copy.
        if ( file.exists() ) {
            return Uri.fromFile( file );
        }

        try {
            Bitmap bitmap = downloadBitmap( url );

            if ( bitmap != null ) {

                // openFileOutput writes into getFilesDir(), the same directory as file, so the Uri
                // returned below points at what was written.
                try ( FileOutputStream fos = parentAct.openFileOutput( fileName, Context.MODE_PRIVATE) ) {

                    // Re-encodes the decoded bitmap as PNG whatever the source format; PNG ignores
                    // the quality argument.
                    bitmap.compress( Bitmap.CompressFormat.PNG, 100, fos );

                    fos.flush();
                }

                return Uri.fromFile( file );
            }

        } catch (Exception e) {
            Log.e( "ZenbeNoSDKPlugin", "downloadOne: " + e.getLocalizedMessage() );
            e.printStackTrace();
            // A partly written file would be taken as a cached image by later runs.
            file.delete();
        }

        // Null when decoding produced no bitmap or an error occurred; the item's path is then left
        // unchanged.
        return null;
    }

    /**
     * Returns null on any connection, read or decode failure; BitmapFactory.decodeStream also
     * yields null for data it cannot decode.
     */
    private Bitmap downloadBitmap(String url){
        HttpURLConnection con = null;
        try {
            URL downloadUrl = new URL( url );

            con = (HttpURLConnection)downloadUrl.openConnection();
            con.setDoInput( true );
            con.connect();

            try ( InputStream is = con.getInputStream() ) {
                return BitmapFactory.decodeStream( is );
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Disconnect runs after try-with-resources has closed the stream, on success and
            // failure alike.
            if ( con != null ) con.disconnect();
        }
        return null;
    }

    /**
     * Deletes any file named by transFileName with namePrefix but not reserved in this run, so
     * images dropped from the list lose their cached files.
     */
    private void removeUnusedFile() {
        File rootFolder = parentAct.getFilesDir();

        // Only plain files whose names start with the prefix plus an underscore are candidates, so
        // files with other prefixes are left alone.
        for ( File file : rootFolder.listFiles() ) {
            if ( file.isFile() ) {

                String fileName = file.getName();

                if ( fileName.startsWith( namePrefix + "_" )
                        && !reservedFileName.contains( fileName ) ) {
                    file.delete();
                }
            }
        }
    }
}
