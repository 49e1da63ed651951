/*
 * read and gbk map bytes to chars one to one through ISO-8859-1, so expected strings and offsets
 * line up byte for byte with the file. decodeQR turns a run of packed rows back into an image for
 * ZXing.
 */
package com.galvirix.printerrs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** What a printer file received, one char a byte, and the QR code that a bitmap in it shows. */
final class PrinterOutput {
    static String read(File printer) throws IOException {
        return new String(Files.readAllBytes(printer.toPath()), StandardCharsets.ISO_8859_1);
    }

    static String gbk(String text) {
        return new String(text.getBytes(Charset.forName("GBK")), StandardCharsets.ISO_8859_1);
    }

    /** the QR code of a bitmap at offset: rows of rowBytes, high bit first, 1 black */
    static String decodeQR(String out, int offset, int rowBytes, int height) throws Exception {
        // The width is rowBytes * 8 with padding bits included; 32 bytes give 256 columns for a
        // 250-dot code, and the extra columns are white.
        int[] pixels = new int[rowBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i is bit i % 8 of byte i / 8, which holds across rows only because each row is
            // whole bytes.
            pixels[i] = (out.charAt(offset + i / 8) & (0x80 >> (i % 8))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(rowBytes * 8, height, pixels)));
        // PURE_BARCODE tells ZXing that the image holds only the upright code; if no code is
        // found, decode throws.
        return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
