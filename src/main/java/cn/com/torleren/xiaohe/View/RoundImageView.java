package cn.com.torleren.xiaohe.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import cn.com.torleren.xiaohe.R;

/**
 * A WebImageView clipped to a circle (or to rounded corners when border_radius is set), with an
 * outside and an inside border ring, each border_thickness wide.
 */
public class RoundImageView extends WebImageView {
    private int insideColor, outsideColor, radius, thickness;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
        insideColor = typedArray.getColor(R.styleable.roundedimageview_border_inside_color, Color.TRANSPARENT);
        outsideColor = typedArray.getColor(R.styleable.roundedimageview_border_outside_color, Color.TRANSPARENT);
        radius = typedArray.getDimensionPixelSize(R.styleable.roundedimageview_border_radius, 0);
        thickness = typedArray.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
        typedArray.recycle();
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // No border_radius means a circle: the corner radius is half the side.
        float r = radius > 0 ? radius : size / 2;
        RectF rect = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        Path path = new Path();
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        if (thickness > 0) {
            paint.setStrokeWidth(thickness);
            drawRing(canvas, rect, r, thickness / 2f, outsideColor);
            drawRing(canvas, rect, r, thickness * 1.5f, insideColor);
        }
    }

    private void drawRing(Canvas canvas, RectF rect, float r, float inset, int color) {
        RectF ring = new RectF(rect);
        ring.inset(inset, inset);
        paint.setColor(color);
        canvas.drawRoundRect(ring, r - inset, r - inset, paint);
    }
}
