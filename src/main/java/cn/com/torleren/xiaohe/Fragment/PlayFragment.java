/*
 * Tab fragment that marks tab 2 active in MainActivity on each resume, shows a loading view for
 * one second, then reads the stored "avPlayInfo" string. A comma-separated value with at least
 * four fields is passed to redirectAv. Its mode is "play_qrcode" when there are exactly six fields
 * and the sixth is "qrcode", and "play" otherwise. With fewer fields, the tip text is shown
 * instead.
 */
package cn.com.torleren.xiaohe.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;

public class PlayFragment extends BaseFragment implements View.OnClickListener {

    private View view;
    private LinearLayout linearLayout;
    private TextView textView;
    private boolean mHasLoadedOnce = false;
    /**
     * Runs on the main looper so it can change views. Every message uses what 1, which onPause
     * removes.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String avPlayInfo = getData("avPlayInfo");
            // An empty stored value gives zero fields. "a,b,c,d" gives four, so redirectAv gets c,
            // b, a, d and "play": fields are passed in the order 2, 1, 0, 3.
            String[] avPlayInfoResult = avPlayInfo.length() > 0 ? avPlayInfo.split(",") : new String[0];
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
            if (avPlayInfoResult.length < 4) {
                textView.setVisibility(View.VISIBLE);
            } else {
                // The variable is reused to hold the mode passed to redirectAv.
                avPlayInfo = "play";
                if (avPlayInfoResult.length == 6 && avPlayInfoResult[5].equals("qrcode")) {
                    avPlayInfo = "play_qrcode";
                }
                redirectAv(avPlayInfoResult[2], avPlayInfoResult[1], avPlayInfoResult[0], avPlayInfoResult[3], avPlayInfo);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.play_fragment, container, false);

        view.findViewById(R.id.userCenter).setOnClickListener(this);
        linearLayout = view.findViewById(R.id.showLoading);
        // The tip text is the first child of the playTip layout.
        textView = (TextView) ((LinearLayout) view.findViewById(R.id.playTip)).getChildAt(0);

        return view;
    }

    private void initAction() {
        // Hides the tip so it appears again only if the next read finds fewer than four fields.
        if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }
        // The loading view stays up for 1 second before the stored info is read. Each resume posts
        // a new message; a pause takes back one still pending.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.userCenter) {
            doUserCenter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentContext falls back to the activity, and the cast requires that activity to be a
        // MainActivity.
        if (currentContext == null) {
            currentContext = getActivity();
        }
        ((MainActivity) currentContext).initTabActive(2);

        initAction();
    }
}
