// Stand-in for CMBApiFactory of the CMB (China Merchants Bank) pay SDK (package cmbapi), which no
// registry serves. No CMB app or payment service runs here, so sendReq only tells the user that
// CMB pay is not available; nothing is ever paid.
package cmbapi;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class CMBApiFactory {
    public static CMBApi createCMBAPI(Activity activity, String appId) {
        return new CMBApi(activity);
    }

    public static class CMBApi {
        private final Activity activity;

        CMBApi(Activity activity) {
            this.activity = activity;
        }

        public void sendReq(CMBRequest request) {
            Log.w("CMBApi", "CMB pay not available, request not sent: " + request.method);
            Toast.makeText(activity, "招商银行支付不可用", Toast.LENGTH_SHORT).show();
        }
    }
}
