/*
 * Prints on the PDA's built-in printer by appending ESC/POS bytes to a device file through one
 * static stream. initPrintUtils opens the stream and resets the printer, and each print method
 * builds its command bytes and passes them to send. Any print before initPrintUtils throws
 * IllegalStateException.
 */
package com.galvirix.printerrs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * PDA内置打印机: ESC/POS 指令写入打印机设备 (系统属性 printer.pda, 默认串口 /dev/ttyS1)
 */
public class PrintUtils {
    private static final Charset GBK = Charset.forName("GBK");
    private static OutputStream printer;

    // 打开打印机并初始化 (ESC @)
    public static void initPrintUtils(Context context) {
        try {
            // The file opens in append mode, so bytes go after whatever it already holds; a failed
            // open throws before the assignment and keeps the previous stream.
            printer = new FileOutputStream(System.getProperty("printer.pda", "/dev/ttyS1"), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        send(new byte[]{0x1B, 0x40});
    }

    // 各段依次写入打印机
    public static synchronized void send(byte[]... parts) {
        if (printer == null) {
            throw new IllegalStateException("printer is not open");
        }
        try {
            for (byte[] part : parts) {
                printer.write(part);
            }
            printer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // size: 1 正常, 2 倍宽倍高; align: 0 左, 1 中, 2 右; 文字以换行结束
    public static void printText(int size, int align, String text, boolean flag) {
        // ESC a takes the alignment byte and GS ! the size, where (size - 1) * 0x11 scales width
        // and height together: size 1 gives 0x00 and size 2 gives 0x11. The text goes as GBK and
        // gets a newline only if it lacks one.
        send(new byte[]{0x1B, 0x61, (byte) align, 0x1D, 0x21, (byte) ((size - 1) * 0x11)},
                text.getBytes(GBK), text.endsWith("\n") ? new byte[0] : new byte[]{'\n'});
    }

    // 光栅位图 (GS v 0), 深色点打印; label 为 true 时走纸到下一张标签 (GS FF)
    public static void printBitmap(int align, Bitmap bitmap, boolean label) {
        // Rows are padded to whole bytes: 250 dots give (250 + 7) / 8 = 32 bytes, and the last 6
        // bits of each row stay white.
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] dots = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                // A dot is dark when the pixel is more than half opaque and its luma, weighted
                // 299, 587 and 114 per thousand, is under 128.
                if (Color.alpha(c) > 127 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000) {
                    dots[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // After GS v 0 and mode 0 come the row bytes and the height, each as low byte then high
        // byte: 32 bytes by 250 dots gives 0x20 0x00 0xFA 0x00.
        send(new byte[]{0x1B, 0x61, (byte) align,
                        0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)},
                dots, label ? new byte[]{0x1D, 0x0C} : new byte[0]);
    }

    public static void printQRCode(int align, int width, int height, String content, boolean flag, int n, boolean label) {
        printBitmap(align, Helper.createQRCodeBitmap(content, width, height), label);
    }
}
