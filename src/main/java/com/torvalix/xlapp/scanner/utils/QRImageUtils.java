/*
 * Encodes text into a QR code with ZXing, then copies the bit matrix into an opaque
 * black-and-white ARGB bitmap, one pixel per matrix cell.
 */
package com.torvalix.xlapp.scanner.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码图片工具
 */
public class QRImageUtils {

    /**
     * 生成二维码图片：黑色模块、白色底，内容按 UTF-8 编码（队伍名称可含中文）
     *
     * @param content 二维码内容
     * @param width   图片宽度(像素)
     * @param height  图片高度(像素)
     */
    public static Bitmap makeQRImage(String content, int width, int height) throws WriterException {
        // Null and empty content are rejected before ZXing is called.
        if (content == null || content.length() == 0) {
            throw new IllegalArgumentException("二维码内容不能为空.");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Narrows the quiet-zone border to one module instead of the writer's default, leaving
        // more of the image for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

        // The matrix is already scaled to width x height by the writer.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row-major layout: with w = 200, cell (3, 2) lands at index 403.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
