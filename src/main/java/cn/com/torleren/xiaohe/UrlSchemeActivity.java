/*
 * The deep link entry point. If the incoming URI has an id query parameter, it forwards the whole
 * URI string to MainActivity marked as from url_scheme. Either way it dismisses its loading dialog
 * and finishes.
 */
package cn.com.torleren.xiaohe;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UrlSchemeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        fullScreen(this);
        AlertDialog alertDialog = showLoading(this);
        Uri uri = this.getIntent().getData();
        if(uri != null){
            String albumId = uri.getQueryParameter("id");
            if(albumId != null){
                Intent intent = new Intent(this,MainActivity.class);
                intent.putExtra("from","url_scheme");
                intent.putExtra("url",uri.toString());
                startActivity(intent);
            }
        }
        alertDialog.dismiss();
        finish();
    }
}
