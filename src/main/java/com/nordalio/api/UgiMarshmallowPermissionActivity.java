/*
 * Activity that only asks for RECORD_AUDIO. It requests the permission on creation, and when the
 * matching result arrives it finishes itself. 100 ms later, on the main thread, it tells
 * UgiDefaultConfigurationUi whether the permission was granted.
 */
package com.nordalio.api;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.M)
public class UgiMarshmallowPermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0x1234 is the request code checked in onRequestPermissionsResult, so both places must
        // use the same value.
        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 0x1234);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(requestCode == 0x1234) {
            Ugi.log("onRequestPermissionsResult: grantResults.length = " + grantResults.length);
            this.finish();
            // The callback is posted with a 100 ms delay, so it runs after finish() has been
            // called.
            Util.runOnMainThreadDelayed(100, new Runnable() {
                @Override
                public void run() {
                    // Only the first result is checked; an empty array, as when the request is
                    // interrupted, counts as denied.
                    if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        UgiDefaultConfigurationUi.marshmallowPermissionsCallback(true);
                    }
                    else {
                        UgiDefaultConfigurationUi.marshmallowPermissionsCallback(false);
                    }
                }
            });
        }
    }
}
