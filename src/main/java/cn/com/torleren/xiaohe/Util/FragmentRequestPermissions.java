/*
 * Asks a fragment for a set of runtime permissions and calls granted at once when every one is
 * already held. At the first missing permission, it requests the whole array and stops, showing a
 * rationale dialog first if the system says one should be shown. The outcome then arrives through
 * the fragment's onRequestPermissionsResult, and denied is never called from here.
 */
package cn.com.torleren.xiaohe.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class FragmentRequestPermissions {
    private Fragment fragment;
    private onRequestPermissionBack requestPermissionBack;
    private Context cnt;

    public FragmentRequestPermissions(Fragment fragment,Context context,String[] permissions,int requestCode,String message,onRequestPermissionBack callback){
        this.cnt=context;
        this.fragment=fragment;
        this.requestPermissionBack=callback;
        requestPermissions(permissions,requestCode,message);
    }

    /**
     * An empty array has nothing missing, so it goes straight to granted.
     */
    private void requestPermissions(String[] permissions,int requestCode,String message){
        for(String permission : permissions){
            boolean hasGranted=ContextCompat.checkSelfPermission(this.cnt, permission) == PackageManager.PERMISSION_GRANTED;
            if (!hasGranted){
                if (this.fragment.shouldShowRequestPermissionRationale(permission)){
                    new AlertDialog.Builder(this.cnt)
                        .setTitle("授权提醒")
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the rationale dialog is shown, the request is made only
                                    // after its confirm button is pressed.
                                    fragment.requestPermissions(permissions, requestCode);
                                }
                            })
                        .show();

                }else{
                    this.fragment.requestPermissions(permissions,requestCode);
                }
                // Stops at the first missing permission, since the request already covers all of
                // them.
                return;
            }
        }
        this.requestPermissionBack.granted();
    }

    public interface onRequestPermissionBack{
        void granted();
        void denied();
    }
}
