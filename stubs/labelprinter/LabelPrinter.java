// Stand-in for the label printer's vendor library, which can't be had: the members that the project calls, as
// CPCL commands (dots, GBK text, CG bitmaps) written to the port, a file; an empty port name means printer.label.
package labelprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

/**
 * Turns each printing call into CPCL command lines encoded in GBK and appends them to a file
 * opened as the port. QR codes, images and text images are drawn as CG bitmaps with one bit per
 * dot. Connection and paper state go to the handler, if one is set. Any write made before OpenPort
 * succeeds throws IllegalStateException.
 */
public class LabelPrinter {
    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] TEXT = {"TEXT", "TEXT90", "TEXT180", "TEXT270"}; // by rotation 0..3
    private static final String[] BARCODE = {"BARCODE", "VBARCODE"}; // by rotation 0..1
    private static final String[] BARCODE_TYPE = {"128", "39", "93", "EAN13", "UPCA"}; // PrintBarcode type 1..5

    private OutputStream port;
    private Handler handler;

    private interface Dots {
        boolean dark(int x, int y);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String[] getAllDevices() {
        return new File("/dev").list((dir, name) -> name.startsWith("ttyS") || name.startsWith("ttyUSB"));
    }

    public Boolean OpenPort(String portName, String baudRate) {
        Disconnect();
        try {
            port = new FileOutputStream(portName.isEmpty() ? System.getProperty("printer.label", "") : portName, true);
        } catch (IOException e) {
            port = null;
        }
        report(9, "CONNECT_STATE", isConnection());
        return isConnection();
    }

    public boolean isConnection() {
        return port != null;
    }

    public void Disconnect() {
        if (port != null) {
            try {
                port.close();
            } catch (IOException ignored) {
            }
            port = null;
        }
    }

    // 1: label paper, 2: continuous paper
    public void setprintmode(int mode) {
        command("! U1 setvar \"media.type\" \"" + (mode == 1 ? "label" : "journal") + "\"");
    }

    public void Check_Paper() {
        report(10, "PAPER_STATE", isConnection());
    }

    public void LabelBegin(int width, int height) {
        command("! 0 200 200 " + height + " 1");
        command("PAGE-WIDTH " + width);
    }

    public void LableText(int x, int y, int size, int rotation, String text) {
        LableText(x, y, size, rotation, 0, text);
    }

    public void LableText(int x, int y, int size, int rotation, int bold, String text) {
        command("SETBOLD " + bold);
        command("SETMAG " + size + " " + size);
        command(TEXT[rotation] + " 24 0 " + x + " " + y + " " + text);
    }

    public void LableBarcode(int x, int y, int height, int width, int rotation, String text) {
        command(BARCODE[rotation] + " 128 " + width + " 1 " + height + " " + x + " " + y + " " + text);
    }

    public void LabelQRCode(int x, int y, int unit, String text) {
        LabelQRCode(x, y, 0, unit, text);
    }

    // version 0: the smallest that holds the text; unit: dots a module
    public void LabelQRCode(int x, int y, int version, int unit, String text) {
        if (text.isEmpty()) {
            return; // nothing to encode
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        try {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            int size = qr.getWidth() * unit;
            graphic(x, y, size, size, (px, py) -> qr.get(px / unit, py / unit));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // the bitmap scaled to width, dark pixels black
    public void LableImage(int x, int y, int width, Bitmap bitmap) {
        int sourceWidth = bitmap.getWidth();
        graphic(x, y, width, bitmap.getHeight() * width / sourceWidth, (px, py) -> {
            int c = bitmap.getPixel(px * sourceWidth / width, py * sourceWidth / width);
            return Color.alpha(c) > 127 && Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128000;
        });
    }

    public void LableTextImage(int x, int y, int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(height * 0.75f);
        canvas.drawText(text, 0, height * 0.8f, paint);
        LableImage(x, y, width, bitmap);
    }

    public void Labelend() {
        command("PRINT");
    }

    public void PaperCut() {
        cut("PARTIAL-CUT");
    }

    public void PaperAllCut() {
        cut("CUT");
    }

    public void PrintBlankLine() {
        command("");
    }

    // line mode: a line of text in font and size, height dots high
    public void PrintText(String text, int font, int size, int height) {
        command("! U1 SETLP " + font + " " + size + " " + height);
        command(text);
    }

    // line mode: a barcode of its own, height dots high, x dots from the left
    public void PrintBarcode(String text, int width, int height, int x, int ratio, int type) {
        command("! 0 200 200 " + height + " 1");
        command("BARCODE " + BARCODE_TYPE[type - 1] + " " + width + " " + ratio + " " + height + " " + x + " 0 " + text);
        command("PRINT");
    }

    private void cut(String cut) {
        command("! 0 200 200 0 1");
        command("FORM");
        command(cut);
        command("PRINT");
    }

    private void graphic(int x, int y, int width, int height, Dots dots) {
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                if (dots.dark(px, py)) {
                    data[py * rowBytes + px / 8] |= (byte) (0x80 >> (px % 8));
                }
            }
        }
        write(("CG " + rowBytes + " " + height + " " + x + " " + y + " ").getBytes(GBK), data, "\r\n".getBytes(GBK));
    }

    private void command(String line) {
        write((line + "\r\n").getBytes(GBK));
    }

    private void write(byte[]... parts) {
        if (port == null) {
            throw new IllegalStateException("printer port is not open");
        }
        try {
            for (byte[] part : parts) {
                port.write(part);
            }
            port.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void report(int what, String key, boolean value) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.getData().putBoolean(key, value);
            handler.sendMessage(msg);
        }
    }
}
