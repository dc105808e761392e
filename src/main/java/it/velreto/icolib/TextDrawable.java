/*
 * Draws text as a Drawable sized to the text itself. Any change that affects measurement rebuilds
 * a StaticLayout as wide as the unwrapped text: the text, its size, typeface or horizontal scale.
 * Each rebuild resets the bounds to the layout's size, which the intrinsic width and height
 * report; color, alpha and filter changes only touch the paint. draw translates to the assigned
 * bounds and paints the layout, so a layout must exist first.
 */
package it.velreto.icolib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

@SuppressWarnings("deprecation")
public class TextDrawable extends Drawable {

    private CharSequence mText = "";
    private int mTextColor = Color.BLACK;
    private String mFontName = "";
    private StaticLayout mLayout;
    private Typeface mTypeface = null;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_NORMAL;

    private Resources res;
    private Rect bounds;
    private TextPaint paint;

    public TextDrawable(Context context) {
        res = context.getResources();
        bounds = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.density = res.getDisplayMetrics().density;
    }

    private void rebuildLayout() {

        CharSequence text = mText;
        // Width of the text laid out unwrapped, rounded up so the last glyph fits; for example,
        // 40.2 px becomes 41, so only explicit line breaks start new lines.
        int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));

        // On newer platforms the builder is used with a fixed normal alignment; older ones use the
        // deprecated constructor with mAlignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder layoutBuilder = StaticLayout.Builder.obtain(text,
                    0, text.length(), paint, textWidth);
            layoutBuilder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
            layoutBuilder.setLineSpacing(0.0f, 1.0f);
            layoutBuilder.setIncludePad(false);
            mLayout = layoutBuilder.build();

        } else {
            mLayout = new StaticLayout(text, paint,
                    textWidth, mAlignment, 1.0f, 0f, false);
        }

        // Replaces any bounds set through onBoundsChange with the layout's own size.
        bounds.set(0, 0, mLayout.getWidth(), mLayout.getHeight());

        invalidateSelf();
    }

    /**
     * Colour does not affect layout, so there is no rebuild here, only an invalidate.
     */
    public void setTextColor(int color) {
        mTextColor = color;

        paint.setColor(color);
        invalidateSelf();

    }

    public void setText(String text) {
        mText = text != null ? text : "";
        rebuildLayout();
    }

    private void setTextSizeInternal(float textSize) {
        // Equal sizes return early so no needless rebuild happens.
        if (textSize == paint.getTextSize()) return;

        paint.setTextSize(textSize);
        rebuildLayout();

    }

    public void setTextSizeDp(float textSize) {
        // Converts as scaled pixels, so the user's font scale applies; for example, 12 at a scale
        // factor of 2 gives 24 px.
        float pixelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, res.getDisplayMetrics());
        setTextSizeInternal(pixelTextSize);
    }

    public void setFontName(String fontName) {

        mFontName = fontName;

        IcoApp.iMain_SetFont(this, fontName);

    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Needs mLayout, which exists only after setText or a size, typeface or scale setter has
        // actually changed a value and rebuilt it.
        mLayout.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
    @Override
    public void setAlpha(int alpha) {
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
        }
    }
    @Override
    public void setColorFilter(ColorFilter filter) {
        if (paint.getColorFilter() != filter) {
            paint.setColorFilter(filter);
        }
    }
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size; it is reported while the bounds are empty.
        return bounds.isEmpty() ? -1 : bounds.right - bounds.left;
    }
    @Override
    public int getIntrinsicHeight() {
        return bounds.isEmpty() ? -1 : bounds.bottom - bounds.top;
    }
    @Override
    protected void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
    }

    public void setTypefaceValue(Typeface typeface) {
        if (paint.getTypeface() != typeface) {
            paint.setTypeface(typeface);
            rebuildLayout();
        }
    }

    public void setTextScale(float scale) {
        if (scale != paint.getTextScaleX()) {
            paint.setTextScaleX(scale);
            rebuildLayout();
        }
    }
}
