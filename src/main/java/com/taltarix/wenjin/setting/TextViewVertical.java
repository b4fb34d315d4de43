/*
 * A TextView that lays text out in vertical columns read from right to left, with an optional
 * drawable above them. setTextVertical stores the string and requests a layout. onMeasure takes
 * the drawable's height out of the available height and calls computeFontArray to split the text
 * into columns that fit. It then sizes the view from the tallest column and the column count.
 * onDraw walks drawArray from the right edge leftward and draws each column one character per line
 * through drawTextVertical. drawArray, maxTextLength and fontHeight are filled while measuring and
 * read while drawing, so drawing relies on an earlier measure pass.
 */
package com.taltarix.wenjin.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义竖直排序的TextView。
 */
public class TextViewVertical extends TextView {

    private Drawable topDrawable;
    /**
     * Line height in pixels from ascent to descent, set by computeFontArray. It stays 0 until text
     * is first measured.
     */
    private int fontHeight;

    /**
     * 竖排文字内容
     */
    private String verText;

    /**
     * 保存绘制的文字内容，一个元素对应一列
     */
    private ArrayList<String> drawArray;

    /**
     * 所有文字中最长的一列所含的文字个数。
     */
    private int maxTextLength;

    /**
     * 最少列数
     */
    private int minLines;

    public TextViewVertical(Context context) {
        super(context);
    }

    public TextViewVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.minLines });
        // Only this constructor reads minLines, with -1 when the attribute is absent. The other
        // constructors leave it at 0, and either value has no effect inside Math.max with the
        // column count.
        minLines = arr.getInt(0, -1);
        arr.recycle();
    }

    /**
     * 设置要在文本视图中显示的字符串。类似java中TextView的setText(CharSequense)。
     * 如果字符串是""或者null，则不会显示任何内容。
     *
     * @param text
     */
    public void setTextVertical(String text) {
        verText = text;
        requestLayout();
        invalidate();
    }

    /**
     * 在这里提供在竖排文字上方放置图片的功能。类似TextView的setCompoundDrawable方法。
     * 传递的图片会被绘制在竖排文字的上方，并水平居右。如果图片需要顶部有一些间距，
     * 可以给图片添加空白填充。 如果topDrawable为null，
     * 则表示不显示任何图片。
     *
     * @param top
     */
    public void setDrawableTop(Drawable top) {
        topDrawable = top;
        if (topDrawable != null) {
            // Bounds start at the origin at intrinsic size, and onDraw moves them into place.
            Rect r = new Rect(0, 0, topDrawable.getIntrinsicWidth(),
                    topDrawable.getIntrinsicHeight());
            topDrawable.setBounds(r);
        }
        // Passing null hides the drawable. Its height is part of the measured height, so a change
        // needs a new layout as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        int width;

        int topHeight = 0;
        if (topDrawable != null) {
            // The drawable's height is removed from the space the text may use, clamped at 0, and
            // added back in setMeasuredDimension.
            heightSize -= topDrawable.getIntrinsicHeight();
            heightSize = Math.max(0, heightSize);
            topHeight = topDrawable.getIntrinsicHeight();
        }
        // With EXACTLY the height is fixed and the text wraps into it. With AT_MOST the text wraps
        // within the limit, but the height shrinks to fit the tallest column.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
            computeFontArray(height - getPaddingTop() - getPaddingBottom());
        } else if (heightMode == MeasureSpec.AT_MOST) {
            computeFontArray(heightSize - getPaddingTop() - getPaddingBottom());
            // For example, a tallest column of 6 characters with fontHeight 40 and padding of 10
            // top and 10 bottom gives 260.
            height = maxTextLength * fontHeight + getPaddingTop()
                    + getPaddingBottom();
        } else {

            // With no limit, every line stays a single column.
            computeFontArray(Integer.MAX_VALUE);
            height = maxTextLength * fontHeight + getPaddingTop()
                    + getPaddingBottom();
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Each column takes textSize+5 px. With textSize 30, three columns and minLines 0 that
            // is 105 plus horizontal padding, capped at widthSize.
            width = (int) ((getTextSize() + 5)
                    * Math.max(drawArray.size(), minLines)) + getPaddingLeft()
                    + getPaddingRight();
            width = Math.min(width, widthSize);
        } else {
            width = (int) ((getTextSize() + 5)
                    * Math.max(drawArray.size(), minLines)) + getPaddingLeft()
                    + getPaddingRight();
        }
        setMeasuredDimension(width, height + topHeight);

    }

    /**
     * 分析文字内容得到的信息。
     *
     * @param maxHeight
     */
    private void computeFontArray(int maxHeight) {
        String verticalText;
        // Columns are reset on every measure. With a height of 0 or less or with empty text, the
        // method returns with no columns and fontHeight keeps its earlier value.
        maxTextLength = 0;
        drawArray = new ArrayList<String>();
        verticalText = verText;
        if (maxHeight <= 0 || TextUtils.isEmpty(verticalText))
            return;

        Paint.FontMetrics met = getPaint().getFontMetrics();
        fontHeight = (int) (met.descent - met.ascent);

        // Characters per column, e.g. a maxHeight of 400 with fontHeight 40 gives 10, and at least
        // one when the height is less than a line.
        int maxLength = Math.max(1, maxHeight / fontHeight);
        // The check uses the full length including newlines. Short text is only split at newlines,
        // dropping blank lines. Longer text has every line cut into chunks of maxLength.
        if (verticalText.length() <= maxLength) {
            if (verticalText.contains("\n")) {
                String[] txt = verticalText.split("\n");
                for (int i = 0; i < txt.length; i++) {
                    if (!TextUtils.isEmpty(txt[i])){
                        drawArray.add(txt[i]);
                        maxTextLength = Math.max(maxTextLength, txt[i].length());
                    }
                }
            } else {
                maxTextLength = verticalText.length();
                drawArray.add(verticalText);
            }
        } else {
            String[] txt = verticalText.split("\n");
            for (int i = 0; i < txt.length; i++) {
                if (!TextUtils.isEmpty(txt[i])) {
                    breakText(drawArray, txt[i], maxLength);
                    // A broken line's longest column is capped at maxLength.
                    maxTextLength = Math.max(maxTextLength, Math.min(
                            txt[i].length(), maxLength));
                }
            }
        }

    }

    /**
     * 将字符串按最大长度分割，分割后的结果依次存入data中。
     *
     * @param data
     */
    private void breakText(List<String> data, String txt, int maxLength) {
        // Cuts consecutive chunks. Length 25 with maxLength 10 adds [0,10), [10,20) and [20,25),
        // and an empty string adds nothing.
        int length = txt.length();
        int start = 0;
        int end = 0;
        while (end < length) {
            start = end;
            end = Math.min(end + maxLength, length);
            data.add(txt.substring(start, end));
        }
    }

    /**
     * 从右到左一列列绘制文字。
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first column sits at the right edge inside the padding, and each later column moves
        // left by textSize+5.
        float x = getWidth() - getTextSize() - getPaddingRight();
        // The ascent is negative, so subtracting it moves from the top padding down to the first
        // baseline.
        float y = 0 - getPaint().getFontMetrics().ascent + getPaddingTop();
        if(topDrawable != null){
            // copyBounds keeps the intrinsic size set in setDrawableTop. offsetTo pins the
            // drawable to the top right inside the padding, and the text then starts below it.
            Rect r = topDrawable.copyBounds();
            r.offsetTo(getWidth() - getPaddingRight() - r.width(), getPaddingTop());
            topDrawable.setBounds(r);
            topDrawable.draw(canvas);
            y += r.height();
        }
        for (int i = 0; i < drawArray.size(); i++) {
            drawTextVertical(canvas, x, y, drawArray.get(i));
            x -= getTextSize() + 5;
        }

    }

    /**
     * 将一个 String 绘制在一列上
     *
     * @param canvas
     * @param x
     * @param y
     * @param text
     */
    private void drawTextVertical(Canvas canvas, float x, float y, String text) {
        Paint paint = getPaint();
        Paint.FontMetrics metric = paint.getFontMetrics();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            String temp = String.valueOf(text.charAt(i));
            // An ASCII comma is replaced by a full-width comma, one character at a time.
            temp = temp.replaceAll(",", "，");
            // A full-width period or comma at the end of a column shifts right by half the text
            // size minus 10 px, e.g. 5 px at textSize 30.
            if (i == len - 1 && temp.matches("。|，")) {
                x += paint.getTextSize() / 2 - 10;
            }
            if (temp.equals("·")) {
                // Places the middle dot so that its right edge falls at x plus half the text size.
                float tempX = x + paint.getTextSize() / 2
                        - paint.measureText(temp);
                canvas.drawText(temp, tempX, y, paint);
            } else {
                canvas.drawText(temp, x, y, paint);
            }
            // Advances by the full font height, the same ascent-to-descent span that fontHeight
            // uses in measuring.
            y += metric.descent - metric.ascent;
        }
    }
}
