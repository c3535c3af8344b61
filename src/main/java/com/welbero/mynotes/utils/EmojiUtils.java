/*
 * Draws an emoji string as text into a square ARGB bitmap whose side is emoji_button_size, centred
 * both ways, and wraps it in a BitmapDrawable for the caller.
 */
package com.welbero.mynotes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.welbero.mynotes.R;

/**
 * Emoji工具类，用于处理Emoji相关功能
 */
public class EmojiUtils {
    
    /**
     * 将Emoji字符串转换为Drawable
     *
     * @param context 上下文
     * @param emoji Emoji字符串
     * @return 生成的Drawable
     */
    public static Drawable emojiToDrawable(Context context, String emoji) {
        // 创建足够大的画布来放置Emoji
        TextPaint textPaint = new TextPaint();
        // The text is 1.2 times emoji_size but the bitmap side is emoji_button_size, so a glyph
        // wider than the bitmap is clipped at its edges.
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.emoji_size) * 1.2f);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        // 计算Emoji的大小
        int size = context.getResources().getDimensionPixelSize(R.dimen.emoji_button_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        // 计算文本绘制位置
        float x = size / 2f;
        // Ascent is negative and descent positive, so subtracting their average lowers the
        // baseline until the glyph's middle sits at the centre. For example, ascent -40 and
        // descent 10 on a size of 100 give y = 50 + 15 = 65.
        float y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        
        // 在画布上绘制Emoji
        canvas.drawText(emoji, x, y, textPaint);
        
        // 转换为Drawable返回
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
