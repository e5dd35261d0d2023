/*
 * Renders share images and QR images as bitmaps on a white canvas. createShareImage first counts
 * the lines of every label/value row with the same wrapping it later draws with (countRows →
 * countRowLines → wrapText). It sizes the bitmap from those counts, then draws a header asset, the
 * wrapped prompt, the rows and an optional QR image. wrapText splits text into lines by measured
 * glyph widths, and for English text with spaces it switches to word breaks through
 * wrapTextByChars; concatArrays joins the recursive pieces. The two QR methods place a
 * StaticLayout and an encoded QR code on one bitmap, and saveImageToGallery stores a result in the
 * media store.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.brilalix.com.R;
import com.brilalix.com.bean.picedit.LabelText;
import com.brilalix.com.bean.picedit.ShareData;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.zxing.encode.QRCodeEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class PictureEditUtil {



    /**
     * 计算行数
     */
    private static int countRows(int widthDp, Paint paint, List<LabelText> labelTextList, String language) {
        // Each entry counts as the larger of its wrapped key and value line counts, so the total
        // equals the number of 55-px text lines createShareImage draws for the list.
        int rows = 0;
        for (LabelText labelText:labelTextList) {
            rows += countRowLines(widthDp,labelText.getKey(),labelText.getValue(),paint,language);
        }
        return rows;
    }

    /**
     * This must match the branch createShareImage draws with: full-line entries wrap only the
     * value at 808 px, while others wrap the key at 35% and the value at 65% of widthDp (268 and
     * 499 px for 768). Otherwise the precomputed height would not fit the drawn rows.
     */
    private static int countRowLines(int widthDp, String key, String value, Paint paint, String language) {
        if ("KEY_FULLLINE".equals(key)) {
            // The empty string wraps to one element, so a full-line entry counts at least one line
            // even when its value is empty.
            return Math.max(wrapText("", (int)(widthDp*0.00),paint,language).length,wrapText(value, 808,paint,language).length);
        }
        return Math.max(wrapText(key, (int)(widthDp*0.35f),paint,language).length,wrapText(value, (int)(widthDp*0.65f),paint,language).length);
    }

    public static Bitmap createShareImage(Context mContext, ShareData shareData, String language, Bitmap qrBitmap) {
        String title = shareData.getPrompt();
        // widthDp only sets the key and value column widths; the bitmap itself is 888 px wide.
        int widthDp = 768;
        double leftWidth = widthDp * 0.35f;
        double rightWidth = widthDp * 0.65f;

        Paint textPaint = new Paint();
        textPaint.setColor(mContext.getResources().getColor(R.color.gray));
        textPaint.setAntiAlias(true);
        Typeface robotoTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + "Roboto-Regular.ttf");
        textPaint.setTypeface(robotoTypeface);
        textPaint.setTextSize(29);

        // The prompt is wrapped at text size 29, the size it is drawn with, because wrapText
        // measures with the paint's current size.
        String [] header = wrapText(title, 808,textPaint,language);

        // The size must be 40 before countRows so that rows are measured at the size they are
        // drawn with.
        textPaint.setTextSize(40);
        int contentRows = countRows(widthDp, textPaint,shareData.getTransinfo(),language);

        try {
            InputStream is;
            // The header asset is chosen by the cached domain code.
            if ("039".equals(AppConstants.domainCache)) {
                is = mContext.getAssets().open("cyb.png");
            }else {
                is = mContext.getAssets().open("boc.png");
            }
            Bitmap head = BitmapFactory.decodeStream(is);
            is.close();
            int imgWidthDp = 888;


            // Height is 80 top padding, the header, an 80 gap, the title block (44 per line plus
            // 80), 55 per content line, 30 per entry and 80 bottom padding. For example, a 100-px
            // header, no title, and 3 entries with 4 lines give 100+160+220+90+80 = 650.
            int imgHeightDp = head.getHeight()
                    + 80 /**bottom padding*/
                    + 80 /**top padding*/
                    + (TextUtils.isEmpty(title) ? 0 : (44 * header.length) + 80 /**bottom padding*/)
                    + (55 * contentRows)
                    + 30 * shareData.getTransinfo().size()
                    + 80;

            int bfwidth = 0;
            int bfheight = 0;
            if (qrBitmap != null) {
                bfwidth = qrBitmap.getWidth();
                bfheight = qrBitmap.getHeight();
                if (bfwidth > 668){
                    // The code is scaled down to 668 wide, and its height by the same ratio.
                    BigDecimal bd = new BigDecimal((float)bfwidth/668);
                    // The ratio is rounded to two decimals before dividing; e.g. a 1000x800 code
                    // gives 1000/668 ≈ 1.497 → 1.50, so its height becomes 533.
                    bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                    double temp = bd.doubleValue();
                    bfheight = (int) (bfheight/temp);
                    bfwidth = 668;
                }
                // The QR height plus a 50-px gap is reserved above the final 80-px padding.
                imgHeightDp += bfheight + 50;
            }

            Bitmap outBitmap = Bitmap.createBitmap(imgWidthDp, imgHeightDp, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);

            canvas.drawColor(Color.WHITE);

            // The header is centered horizontally with its top at y=80.
            canvas.drawBitmap(head, (outBitmap.getWidth() - head.getWidth()) / 2, 80, textPaint);

            // The text area starts here, matching the first terms of imgHeightDp.
            int positionStartY = head.getHeight() + 80 + 80;

            if (!TextUtils.isEmpty(title)) {
                textPaint.setTextSize(29);
                for (int i = 0; i < header.length; i++) {
                    // drawText takes a baseline, so line i sits 44*(i+1) below the start.
                    canvas.drawText(header[i], 40, 44 * (i + 1) + positionStartY, textPaint);
                }
                positionStartY += ((44 * header.length) + 80);
            }

            textPaint.setTextSize(40);
            // rowNums is the 1-based index of the current line across all entries and gives each
            // line its vertical slot.
            int rowNums = 0;

            for (int i = 0; i < shareData.getTransinfo().size(); i++) {
                LabelText labelText = shareData.getTransinfo().get(i);
                rowNums++;
                // Full-line entries keep an empty key array, so only their value lines count
                // toward linesNums.
                String[] wrapKeys = new String[0];
                String[] wrapValues;
                if ("KEY_FULLLINE".equals(labelText.getKey())) {
                    wrapValues = wrapText(labelText.getValue(), 808,textPaint,language);
                }else {
                    wrapKeys = wrapText(labelText.getKey(), (int)leftWidth,textPaint,language);
                    wrapValues = wrapText(labelText.getValue(), (int)rightWidth,textPaint,language);
                }

                int linesNums = Math.max(wrapKeys.length, wrapValues.length);
                textPaint.setColor(mContext.getResources().getColor(R.color.gray));
                for (int j = 0; j < wrapKeys.length; j++) {

                    // Baseline = global line index*55 plus 30 px per preceding entry. For example,
                    // if entry 0 used two lines, entry 1 starts at rowNums 3 with baseline
                    // 3*55+30+positionStartY.
                    canvas.drawText(wrapKeys[j], 40, (rowNums + j)*55 +i*30 +  positionStartY, textPaint);
                }
                if ("KEY_FULLLINE".equals(labelText.getKey())) {
                    textPaint.setColor(mContext.getResources().getColor(R.color.gray));
                    for (int j = 0; j < wrapValues.length; j++) {
                        canvas.drawText(wrapValues[j], 40, (rowNums + j)*55 + i*30 + positionStartY, textPaint);

                    }
                }else {
                    textPaint.setColor(mContext.getResources().getColor(R.color.right_text));
                    for (int j = 0; j < wrapValues.length; j++) {
                        // Values start at 80 px plus the left column width (348.8 px), in their
                        // own colour.
                        canvas.drawText(wrapValues[j], (float)(80 + leftWidth), (rowNums + j)*55+i*30 + positionStartY, textPaint);

                    }
                }
                // Skips past this entry's extra lines; the increment at the next entry moves to
                // that entry's first line.
                rowNums+=(linesNums-1);
            }


            if (qrBitmap != null) {
                // The translation puts the code's top at imgHeightDp-bfheight-80, leaving 80 px
                // below it.
                canvas.translate(0,imgHeightDp-bfheight-80);
                // The code is scaled to the size computed above and centered horizontally.
                canvas.drawBitmap(Bitmap.createScaledBitmap(qrBitmap, bfwidth, bfheight, true), (imgWidthDp-bfwidth)/2, 0, textPaint);
            }

            return outBitmap;
        } catch (IOException e) {
            // Only opening or reading the asset throws here; the error is logged and null is
            // returned.
            Logger.error("PictureEditUtil", Log.getStackTraceString(e));
        }
        return null;
    }

    public static Bitmap createTextQrBitmap(Context context, String text, String qrContent) {
        // The width is fixed at 1080 px, text wraps at 1000 px with 40-px side margins, and the QR
        // code is 300x300.
        int width = 1080;
        int qrSize = 300;
        int textWidth = width - 80;

        // 创建 TextPaint
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.GRAY);
        textPaint.setAntiAlias(true);
        Typeface robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Regular.ttf");
        textPaint.setTypeface(robotoTypeface);
        textPaint.setTextSize(40);

        // 创建 StaticLayout 处理文字
        StaticLayout staticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0.0f, false);

        // This is the height of all wrapped lines at 1.5x spacing; it sizes the bitmap and places
        // the QR code.
        int textHeight = staticLayout.getHeight();

        // 总宽度和高度
        int totalWidth = width;
        // Layout is 80 above the text, the text, an 80 gap, the 300-px QR code and 80 below; e.g.
        // 120-px text gives 660 px in total.
        int totalHeight = textHeight + 160 + qrSize + 80;  // 80px 上下间距

        // 创建总图像的 Bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(Color.WHITE);

        // 绘制文字
        canvas.save();
        canvas.translate(40, 80); // 左右间隔 40px、上间隔 80px
        // The text is drawn inside save/restore so the translation does not shift the QR code
        // drawn afterwards.
        staticLayout.draw(canvas);
        canvas.restore();

        // 生成二维码 Bitmap
        Bitmap qrBitmap =  QRCodeEncoder.createQrCode(qrContent, qrSize, qrSize, null);

        // 绘制二维码并居中
        canvas.drawBitmap(qrBitmap, (resultBitmap.getWidth() - qrBitmap.getWidth()) / 2, textHeight + 80 + 80, textPaint); // 上下间隔 80px

        return resultBitmap;
    }

    public static Bitmap createQrWithText(Context context, String text, String qrContent, int qrSize, Bitmap logo) {
        // 创建 TextPaint 用于绘制文本
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.GRAY);
        textPaint.setAntiAlias(true);
        Typeface robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + "Roboto-Regular.ttf");
        textPaint.setTypeface(robotoTypeface);
        textPaint.setTextSize(40);


        int textWidth;

        // The text width is the widest explicit line, since StaticLayout honours the newlines.
        if (text.contains("\n")) {
            List<String> tList = Arrays.asList(text.split("\n"));
            int max = 0;
            for (int i = 0; i < tList.size(); i++) {
                int lineWidth = (int) Math.ceil(textPaint.measureText(tList.get(i)));
                if (max <= lineWidth){
                    max = lineWidth;
                }
            }
            textWidth = max;
        }else {
            textWidth = (int) Math.ceil(textPaint.measureText(text));
        }

        int bitWidth = 1080;
        // Text up to 1080-qrSize-120 px wide shrinks the image to text plus QR plus three 40-px
        // margins; e.g. qrSize 300 and 500-px text give 920 px. Wider text is capped at 660 px so
        // StaticLayout wraps it within 1080.
        if (textWidth <= (1080 - qrSize - 120)) {
            bitWidth = textWidth + 120 + qrSize;
            if (TextUtils.isEmpty(text)) {
                // Empty text leaves only the QR code and two 40-px margins.
                bitWidth = 80 + qrSize;
            }
        }else {
            textWidth = 1080 - qrSize-120;
        }

        // 创建 StaticLayout 以支持自动换行
        StaticLayout staticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0.0f, false);

        // 计算文字部分和二维码的总体高度
        int headHeight = staticLayout.getHeight()>qrSize?160+staticLayout.getHeight():(160+qrSize);

        // 创建总图片的 Bitmap
        int totalWidth = bitWidth;
        // Height is the taller of the wrapped text and the QR code, plus 80 px above and below.
        int totalHeight = headHeight;

        Bitmap resultBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(Color.WHITE); // 白色背景

        // 绘制文本并居中
        canvas.save();
        // 计算文字绘制的垂直居中位置
        float centerY = (resultBitmap.getHeight() - staticLayout.getHeight()) / 2;
        // The text block ends 40 px from the right edge and is vertically centered; the centering
        // divides integers before converting to float.
        canvas.translate(resultBitmap.getWidth()-40-textWidth, centerY);
        staticLayout.draw(canvas);
        canvas.restore();

        // 生成二维码 Bitmap
        Bitmap qrBitmap =  QRCodeEncoder.createQrCode(qrContent, qrSize, qrSize, logo);

        // The QR code sits 40 px from the left and is vertically centered, beside the text.
        float centerYQrCode = (resultBitmap.getHeight() - qrSize) / 2;
        // 绘制二维码
        canvas.drawBitmap(qrBitmap, 40, centerYQrCode, textPaint);

        return resultBitmap;
    }



    /**
     * insertImage returns the new image's content URI as a string, or null when the insert fails.
     */
    public static String saveImageToGallery(Context context, Bitmap bitmap, String imageName) {
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, imageName, null);
    }

    /**
     * 合并两个Array
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        // copyOf keeps a's array type and pads it with nulls to the combined length; b then fills
        // that tail.
        T[] tmp = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, tmp, a.length, b.length);
        return tmp;
    }

    /**
     * 分割TEXT
     */
    private static String[] wrapText(String text, int desireWidth, Paint textPaint, String language) {
        int beginIndex = 0;
        // Null or empty text returns a one-element array holding it unchanged, so callers always
        // get at least one line.
        if (text != null && text.length() > 0) {
            int textLength = text.length(); //文本长度
            float [] widths = new float[textLength];

            // Widths are per char and use the paint's current text size.
            textPaint.getTextWidths(text, widths);

            String[] textArr = text.split("\n");
            // Each explicit line is wrapped on its own, and the results are joined in order.
            if (textArr != null && textArr.length > 1) {
                String[] resultTextArr = {};
                for (int i = 0; i < textArr.length; i++) {
                    resultTextArr = concatArrays(resultTextArr, wrapText(textArr[i], desireWidth,textPaint,language));
                }
                return resultTextArr;
            }

            int offset = 0; //行偏移
            for(int i=0; i<widths.length; i++){
                // Each char width is rounded up, so the running total can slightly exceed the true
                // width.
                offset += (int)Math.ceil(widths[i]);

                // A break is needed once the line overflows, or when it fits exactly but contains
                // a space.
                if(offset>desireWidth || (offset==desireWidth && text.substring(0,i+1).contains(" "))){

                    // English text with a space is re-wrapped at word boundaries instead of
                    // mid-word.
                    if (text.substring(0,i+1).contains(" ") && "EN".equalsIgnoreCase(language)) {
                        return wrapTextByChars(text, desireWidth, textPaint,language);
                    }

                    // If the overflow is under half this char's width, the char stays on the line.
                    // With 30-px chars and width 110, the 4th char ends at 120 (overflow 10 < 15),
                    // so 4 chars stay; at width 100 the overflow is 20 ≥ 15, so only 3 chars stay.
                    if (offset-desireWidth<widths[i]*0.5) { //取右边，前提不加空格

                        // When this is the last char, the loop ends and the whole text is returned
                        // as one line, so a line can exceed desireWidth by under half a char.
                        if (text.substring(i+1).length() == 0) {
                            continue;
                        }
                        beginIndex = i+1;
                        return concatArrays(new String [] {text.substring(0, beginIndex)},wrapText(text.substring(beginIndex).trim(), desireWidth, textPaint,language));
                    }else { //取左边
                        // The rest is trimmed of surrounding spaces before it is wrapped
                        // recursively.
                        beginIndex = i;
                        return concatArrays(new String [] {text.substring(0, beginIndex)},wrapText(text.substring(beginIndex).trim(), desireWidth, textPaint,language));
                    }
                }else if (offset==desireWidth && !text.substring(0,i+1).contains(" ")){ //宽度刚好, 无空格

                    if (text.substring(i+1).length() == 0) {
                        continue;
                    }
                    beginIndex = i+1;
                    // Unlike the overflow cases, the rest is not trimmed here.
                    return concatArrays(new String [] {text.substring(0, beginIndex)},wrapText(text.substring(beginIndex), desireWidth, textPaint,language));
                }
            }
        }

        return new String[]{text};
    }

    /**
     * 使用字符长度计算
     */
    private static String[] wrapTextByChars(String text, int desireWidth, Paint textPaint, String language) {

        float[] widths = new float[text.length()];
        textPaint.getTextWidths(text, widths);

        // Unlike wrapText, widths are summed without rounding.
        float width = 0;
        for(int i=0; i<widths.length; i++){
            width += widths[i];
            if(width>desireWidth){
                // textGood holds every char before the one that overflowed.
                String textGood = text.substring(0,i);

                if (textGood.contains(" ")) {
                    // The line breaks after the last space that fits; e.g. if "hello world f"
                    // overflows, the line is "hello world" and "foo" is wrapped next.
                    int spaceIndex = textGood.lastIndexOf(" ")+1;
                    String infoStr = text.substring(0, spaceIndex).trim();
                    String restStr = text.substring(spaceIndex).trim();
                    return concatArrays(
                            new String[]{infoStr},
                            wrapTextByChars(restStr, desireWidth, textPaint, language));
                }else {
                    // A run with no space, such as one long word, is split by wrapText; that run
                    // has no space, so wrapText cannot send it back here.
                    return concatArrays(
                            wrapText(textGood.trim(), desireWidth, textPaint, language),
                            wrapTextByChars(text.substring(i).trim(), desireWidth, textPaint, language));
                }
            }
        }
        // Text that fits is returned as one line.
        return new String[]{text};
    }
}
