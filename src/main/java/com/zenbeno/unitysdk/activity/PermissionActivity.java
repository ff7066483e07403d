/*
 * Asks for one runtime permission, named by the "permission" intent extra, and sends the outcome
 * to Unity as a number, then closes. onCreate starts the request with code 900.
 * onRequestPermissionsResult turns the first result into GRANTED, NEVERASK or DENY and sends it as
 * a decimal string to the AskPermissionFromNative method of SDK_PERMISSION_OBJ.
 */
package com.zenbeno.unitysdk.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.unity3d.player.UnityPlayer;

public class PermissionActivity extends PreventDisposeActivity {

    static final int REQUEST_CUSTOM_PERMISSIONS = 900;
    /**
     * The numbers sent to Unity; this class never sends PERMISSION_ALLOW.
     */
    public final static int PERMISSION_GRANTED = 0; //已許可
    public final static int PERMISSION_ALLOW = 1;  //可以詢問
    public final static int PERMISSION_DENY = 2;   //不許可
    public final static int PERMISSION_NEVERASK = 3; //不許可且不再詢問

    private final String UNITY_SEND_CALLBACK  = "AskPermissionFromNative";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!checkStatus(getLocalClassName())){
            return;
        }

        Log.d("ZenbeNoSDKPlugin", "Permission Start ");
        Intent intent = getIntent();
        String permission = intent.getStringExtra("permission");
        ActivityCompat.requestPermissions(this,
                new String[]{permission},
                REQUEST_CUSTOM_PERMISSIONS
                );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Log.d("ZenbeNoSDKPlugin", "Permission Result ");

        switch (requestCode) {
            case REQUEST_CUSTOM_PERMISSIONS:
                // An empty result, as after an interrupted request, is reported as a denial.
                if (permissions.length == 0 || grantResults.length == 0) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_DENY));
                    break;
                }

                // Asked after the result comes in: a denial with no rationale to show means the
                // user chose not to be asked again, which is reported as NEVERASK; example: denied
                // with rationale true gives 2, denied with false gives 3.
                boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_GRANTED));
                } else if (!showRequestPermission) {
                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_NEVERASK));
                } else {
                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_DENY));
                }
                break; //case REQUEST_CUSTOM_PERMISSIONS

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_DENY));
                break;
        }

        // Runs for every request code, so the activity closes after a single result.
        finish();
    }

}
