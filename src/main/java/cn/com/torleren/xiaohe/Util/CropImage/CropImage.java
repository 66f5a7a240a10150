package cn.com.torleren.xiaohe.Util.CropImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.com.torleren.xiaohe.BaseActivity;
import cn.com.torleren.xiaohe.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪：可左右旋转，保存时按 aspectX:aspectY 取居中的最大区域，覆盖写回 image-path，
 * 返回 RESULT_OK 与 image-path；放弃返回 RESULT_CANCELED
 */
public class CropImage extends BaseActivity implements View.OnClickListener {
    private String path;
    private Bitmap bitmap;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        path = getIntent().getStringExtra("image-path");
        // Camera pictures are decoded at a reduced size, about 2048 px a side at most.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(path, options);
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        image = findViewById(R.id.image);
        image.setImageBitmap(bitmap);
        findViewById(R.id.discard).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.rotateLeft).setOnClickListener(this);
        findViewById(R.id.rotateRight).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.discard:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.rotateLeft:
                rotate(-90);
                break;
            case R.id.rotateRight:
                rotate(90);
                break;
            case R.id.save:
                save();
                break;
        }
    }

    private void rotate(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        image.setImageBitmap(bitmap);
    }

    private void save() {
        int aspectX = getIntent().getIntExtra("aspectX", 0);
        int aspectY = getIntent().getIntExtra("aspectY", 0);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Without an aspect the whole picture is kept.
        if (aspectX > 0 && aspectY > 0) {
            if (w * aspectY > h * aspectX) w = h * aspectX / aspectY;
            else h = w * aspectY / aspectX;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        try {
            FileOutputStream out = new FileOutputStream(path);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
