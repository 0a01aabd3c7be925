// Stand-in for the TextDrawable library (com.amulyakhare:com.amulyakhare.textdrawable, not served by
// any reachable registry): a real Drawable that fills its bounds with the given colour and draws the
// text centred in it with the given font, text colour and size (px; half the height when unset).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class TextDrawable extends Drawable {
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int fontSize;

    private TextDrawable(Builder b) {
        text = b.toUpperCase ? b.text.toUpperCase(Locale.ROOT) : b.text;
        fontSize = b.fontSize;
        rectPaint.setColor(b.color);
        rectPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(b.textColor);
        textPaint.setTypeface(b.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, rectPaint);
        textPaint.setTextSize(fontSize < 0 ? Math.min(r.width(), r.height()) / 2f : fontSize);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        rectPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Builds rectangles only; the real builder also offers round shapes, borders, bold text, width
     * and height.
     */
    public static class Builder {
        private String text = "";
        private int color;
        private int textColor = 0xffffffff;
        private int fontSize = -1;
        private boolean toUpperCase;
        private Typeface font = Typeface.DEFAULT;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
