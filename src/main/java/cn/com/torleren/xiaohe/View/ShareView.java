/*
 * Shows a bottom popup for sharing a web page to WeChat, either to a chat or to the timeline. The
 * constructor inflates the share_dialog layout and wires its buttons, and show() displays it while
 * dimming the host window until it is dismissed. A share click stores the target scene and the
 * WeChat API object in fields, then either downloads the "img" thumbnail on a background thread or
 * messages the handler directly. The main-thread handler builds the page message from the share
 * JSON, falls back to config strings saved in SharedPreferences, and sends it using the scene and
 * API object set by onClick.
 */
package cn.com.torleren.xiaohe.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.com.torleren.xiaohe.R;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareView extends View implements View.OnClickListener {
    private IWXAPI api;
    private Context cnt;
    private View view;
    private PopupWindow popupWindow;
    private Window window;
    private JSONObject share;

    public ShareView(Context cnt, AttributeSet attrs, int defStyleAttr) {
        super(cnt, attrs, defStyleAttr);
    }

    public ShareView(Context cnt, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(cnt, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The context must be an Activity, because it is cast to reach the window that setBackground
     * dims. A null shareData becomes an empty object, so the has() checks below need no null test.
     */
    public ShareView(Context cnt, JSONObject shareData) {
        super(cnt);
        this.cnt = cnt;
        Activity activity = (Activity) cnt;
        this.window = activity.getWindow();
        this.share = shareData==null?new JSONObject():shareData;
        this.view = inflate(cnt, R.layout.share_dialog, null);
        this.view.setFocusableInTouchMode(true);
        this.initData();
    }
    /**
     * Reads the "configs" JSON string from the private "common" preferences. It returns null when
     * there is no context, nothing is stored, parsing fails or the object has no keys, so callers
     * test for null before reading SHARE_TITLE or SHARE_DES.
     */
    private JSONObject getConfig(){
        if(this.cnt==null){
            return null;
        }
        SharedPreferences shared = this.cnt.getSharedPreferences("common",Context.MODE_PRIVATE);
        String config = shared.getString("configs","");
        if(config=="") return null;
        try {
            JSONObject conf = new JSONObject(config);
            if(conf.length()==0) conf = null;
            return conf;
        } catch (JSONException error) {
            error.printStackTrace();
            return null;
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject config = getConfig();
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = share.has("url") ? share.getString("url") : "https://app.example/";
                WXMediaMessage wxMsg = new WXMediaMessage(webpage);
                // Title order is the share "title", then config SHARE_TITLE, then an empty string.
                // A missing SHARE_TITLE key makes getString throw, and the catch below then skips
                // sending.
                wxMsg.title = share.has("title") ? share.getString("title") : config!=null?config.getString("SHARE_TITLE"):"";
                String desc = share.has("desc") ? share.getString("desc") : "";
                // Unlike the title, an empty "desc" counts as absent. For example, desc "" with a
                // config present takes SHARE_DES.
                wxMsg.description = desc.length()>0?desc:config!=null?config.getString("SHARE_DES"):"";
                Bitmap thumb;
                if (msg.what == 1) {
                    Bitmap bmp = (Bitmap)msg.obj;
                    // The source bitmap is recycled right after scaling, so msg.obj must not be
                    // used again. An image already 60 by 60 comes back as the same bitmap, which
                    // is still to be compressed.
                    thumb = Bitmap.createScaledBitmap(bmp,60,60,true);
                    if (thumb != bmp) bmp.recycle();
                } else {
                    Resources res = getResources();
                    thumb = BitmapFactory.decodeResource(res, R.mipmap.avatar);
                }
                // Compresses the thumbnail to PNG bytes and recycles it, so thumb must not be used
                // after this line.
                wxMsg.thumbData = ShareView.bmpToByteArray(thumb, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "albumInfo";
                req.message = wxMsg;
                // Holds the chat or timeline value chosen in onClick just before this message was
                // queued.
                req.scene = scene;
                api.sendReq(req);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private void initData(){
        this.view.findViewById(R.id.btnCancel).setOnClickListener(this);
        this.view.findViewById(R.id.WXSceneSession).setOnClickListener(this);
        this.view.findViewById(R.id.WXSceneTimeline).setOnClickListener(this);
    }
    public void show(){
        // Full-width, content-height popup, anchored to the bottom of the screen by
        // showAtLocation.
        this.popupWindow = new PopupWindow(this.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.showAtLocation(this.view, Gravity.BOTTOM, 0, 0);
        // Dims the activity to half opacity. The dismiss listener restores full opacity, whether
        // the popup closes from a button or any other way.
        setBackground(0.5f);
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackground(1f);
            }
        });
    }
    private void setBackground(float bgAlpha) {
        WindowManager.LayoutParams lp = this.window.getAttributes();
        lp.alpha = bgAlpha;
        this.window.setAttributes(lp);
    }
    private int scene;
    /**
     * Every button first closes the popup. The cancel button has no case, so closing is all it
     * does. The API object is created on each share click, and a toast is shown instead if the
     * WeChat app is not installed.
     */
    public void onClick(View view){
        this.popupWindow.dismiss();
        switch (view.getId()) {
            case R.id.WXSceneSession:
            case R.id.WXSceneTimeline:
                this.api = WXAPIFactory.createWXAPI(this.cnt, "YOUR_WECHAT_APP_ID", true);
                if(!this.api.isWXAppInstalled()) {
                    Toast.makeText(this.cnt, "未安装微信客户端", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    this.scene = view.getId()== R.id.WXSceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    // When "img" is present the share waits for the download; otherwise message 0
                    // sends right away with the default thumbnail.
                    if(this.share!=null && this.share.has("img")) {
                        String img = this.share.getString("img");
                        this.downImg(img);
                    }else{
                        this.handler.sendEmptyMessage(0);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * An empty URL skips the network. Otherwise a GET with a 10-second connect timeout runs on a
     * new thread, and only a 200 response that decodes to a bitmap posts what 1. A non-200 status,
     * an undecodable body or an IOException all post 0 instead.
     */
    private void downImg(final String img){
        if (img.length()==0) {
            this.handler.sendEmptyMessage(0);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(img);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setConnectTimeout(10000);
                    int code = con.getResponseCode();
                    if (code == 200) {
                        InputStream inputStream = con.getInputStream();
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        if (bmp == null) {
                            // not a decodable image: fall back to the default thumbnail
                            handler.sendEmptyMessage(0);
                        } else {
                            Message msg = Message.obtain();
                            msg.obj = bmp;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                        inputStream.close();
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    /**
     * Encodes as PNG, which ignores the quality value of 100. Recycling happens only after
     * compress has read the pixels, and the caller must not touch the bitmap afterwards when
     * needRecycle is true.
     */
    public static byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
