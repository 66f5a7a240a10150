/*
 * A dialog button listener that ends the whole process with exit status zero on any click; the
 * activity it holds is never read.
 */
package cn.com.torleren.xiaohe;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    ExitClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
