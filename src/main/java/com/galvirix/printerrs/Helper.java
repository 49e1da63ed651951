/*
 * Keeps one LabelPrinter in sf and connects it with the port name and baud rate held in Utility.
 * It also makes bitmaps for printing: a picture read from the assets folder on the classpath, or a
 * black-and-white QR code that PrintUtils.printQRCode rasterises for the built-in printer.
 */
package com.galvirix.printerrs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import labelprinter.LabelPrinter;

/**
 * 标签打印机: sf 为打印机库对象
 */
public class Helper {
    public LabelPrinter sf = new LabelPrinter();

    // 未连接时用 Utility 保存的串口和波特率连接打印机
    public void Connect() {
        // An open port is left as it is, so new values saved in Utility apply only after a
        // disconnect.
        if (!sf.isConnection()) {
            sf.OpenPort(Utility.com_name, Utility.baud_rate);
        }
    }

    // assets 中的图片, 没有时返回 null
    public Bitmap getImageFromAssetsFile(String fileName) {
        // A missing asset gives a null stream and so null; try-with-resources closes the stream,
        // and an IOException from closing also yields null.
        try (InputStream is = Helper.class.getClassLoader().getResourceAsStream("assets/" + fileName)) {
            return is == null ? null : BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        }
    }

    // 黑白二维码图片
    public static Bitmap createQRCodeBitmap(String content, int width, int height) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) goes to index y * width + x, the layout that the stride width
                    // in setPixels expects; e.g. at width 250, (3, 2) is index 503.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            // The WriterException is rethrown unchecked, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}
