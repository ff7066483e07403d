/*
 * Logging helpers that write to Logcat, or print a stack trace, only when
 * TaiyouSetting.isTestMode() is true; in any other mode every call does nothing.
 */
package com.zenbeno.unitysdk.utils;

import android.util.Log;

import com.zenbeno.unitysdk.TaiyouSetting;

public class Trace {

    /**
     * Tag used by the one-argument overloads.
     */
    private static final String TRACE_TITLE = "UnitySDKT_Trace";

    public static void debug(String title, String content){
        if( TaiyouSetting.isTestMode() ){
            Log.i(title, content);
        }
    }

    public static void error(String title, String content){
        if( TaiyouSetting.isTestMode() ){
            Log.e(title, content);
        }
    }

    /**
     * Test mode is checked here and checked again in the two-argument overload this calls.
     */
    public static void debug(String content){
        if( TaiyouSetting.isTestMode() ){
            debug(TRACE_TITLE, content);
        }
    }

    public static void error(String content){
        if( TaiyouSetting.isTestMode() ){
            error(TRACE_TITLE, content);
        }
    }

    public static void printStackTrace(Exception ex){
        if( TaiyouSetting.isTestMode() ){
            ex.printStackTrace();
        }
    }

}
