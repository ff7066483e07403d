/*
 * Static file helpers that copy a file through NIO channels, pick an app-specific storage
 * directory for a type, build a file path under it while creating its parent folders, list a
 * directory, and delete a file. Errors are logged or printed and turned into false, an empty
 * string or null rather than thrown. getExternalPath is the exception and can throw when the
 * external directory is unavailable.
 */
package com.zenbeno.unitysdk.utils;

import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

//  文件管理工具
public class FileUtils {

    //  使用FileChannels的方式把档案从 sourceFilePath 复制到 targetFilePath
    public static boolean copyFileUsingFileChannels(String sourceFilePath, String targetFilePath) {

        File sourceFile = new File( sourceFilePath );

        // A missing source returns false without touching the target.
        if ( !sourceFile.exists() ) {
            return false;
        }

        File targetFile = new File( targetFilePath );

        // Overwrites targetFilePath if it exists.
        try ( FileChannel src = new FileInputStream( sourceFile ).getChannel();
              FileChannel dest = new FileOutputStream( targetFile ).getChannel() ) {
            // One transferFrom call copies src.size() bytes starting at position 0;
            // try-with-resources closes both channels.
            dest.transferFrom(src, 0, src.size());

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //  依照文件的种类，取得外部存储路径
    public static String getExternalPath(String type) {
        String path;

        // Internal storage is used only when external storage is both not mounted and removable.
        // In every other case the app-specific external directory for type is used, and a null
        // from getExternalFilesDir throws NullPointerException to the caller.
        if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) && Environment.isExternalStorageRemovable() ){
            path = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
            Log.i("ZenbeNoSDKPlugin", "get Internal Path");
        }else{
            path = Objects.requireNonNull( UnityPlayer.currentActivity.getExternalFilesDir(type) ).getAbsolutePath();
            Log.i("ZenbeNoSDKPlugin", "get External Path");
        }

        return path;
    }

    //  利用档案种类、档案名称，返回这个档案可用的路径
    public static String getNewFilePath( String type, String fileName ) {

        try {
            String path = getExternalPath( type );

            // The two strings are joined with no separator, so fileName must begin with '/':
            // ".../files/Pictures" plus "/shots/a.png" gives ".../files/Pictures/shots/a.png".
            String filePath = path + fileName;

            File file = new File( filePath );

            // 从取得档案路径中移除档案名，得到档案目录
            File directory = file.getParentFile();

            //  如果这个目录不存在
            if ( !directory.exists() ) {
                //  就建立这个目录
                boolean result = directory.mkdirs();

                // A failed mkdirs is only logged; the path is still returned.
                if (!result) {
                    Log.e("ZenbeNoSDKPlugin", "Directory creation failed.");
                }
            }

            return filePath;

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // The empty string marks any exception, including one thrown by getExternalPath.
        return "";

    }

    public static String[] getAllPath(String dirPath) {
        try {
            File f = new File( dirPath );
            // File.list returns null when dirPath is not a readable directory, and the names it
            // returns are relative, not full paths.
            return f.list();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteFile(String filePath) {
        try {
            File file = new File( filePath );

            if ( file.exists() ) {
                boolean result = file.delete();

                if (!result) {
                    Log.e("ZenbeNoSDKPlugin", "file delete failed. path: " + filePath);
                }
            }
            else {
                Log.w("ZenbeNoSDKPlugin", "file delete failed. file not exists. path: " + filePath);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
