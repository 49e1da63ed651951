/*
 * Drives a label printer through the Helper object and its sf member, exposing connect-and-print,
 * disconnect and sample print calls to uni-app JavaScript. Each exposed print call first runs
 * helper.Connect(). Labels are built as LabelBegin(width, height), then element calls placed by
 * x/y coordinates, then Labelend(), usually followed by a paper cut. Printer status comes back
 * asynchronously: the constructor registers MHandler with helper.sf, and its messages update the
 * static ispage and tips fields that every instance shares. The other public methods print fixed
 * sample layouts.
 */
package com.galvirix.printerrs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class PrintLabelModule extends UniModule {

    /**
     * Static, so all instances share the last paper state MHandler received. It stays false until
     * a paper message arrives.
     */
    public static boolean ispage;// 是否有纸
    /**
     * Null until the first connection or paper message arrives. Each later message overwrites it.
     */
    public static String tips; // 连接打印机提示信息
    public Helper helper = new Helper(); // 打印机对象

    /**
     * Appended to the connected message in MHandler.
     */
    private String mcomname = "";

    public PrintLabelModule() {
        // The no-arg Handler constructor binds MHandler to the Looper of the thread that builds
        // this module, so status messages are handled on that thread.
        helper.sf.setHandler(new MHandler()); // 打印机状态回报给 MHandler
    }

    // 直接从connect开始打印
    @UniJSMethod(uiThread = false)
    public Boolean PrintWaste(JSONObject options) {
        // Any exception from connecting or drawing ends the method with false. On success it
        // returns true after Labelend, without reading paper state or any printer reply.
        try {
            helper.Connect();
            // One 320 x 240 label. The text column sits at x = 30 with rows from y = 20 to 190,
            // and the QR code is at x = 200, y = 100.
            helper.sf.LabelBegin(320, 240);

            // The title passes 1 in the fifth position where the other rows pass 0. Keys absent
            // from options reach LableText as null from getString. This method reads "date", which
            // the PDA module never uses.
            helper.sf.LableText(30, 20, 1, 0, 1, options.getString("title"));
            helper.sf.LableText(30, 50, 1, 0, 0, options.getString("bytitle"));
            helper.sf.LableText(30, 90, 1, 0, 0, options.getString("company"));
            helper.sf.LableText(30, 120, 1, 0, 0, options.getString("name"));
            helper.sf.LableText(30, 160, 1, 0, 0, options.getString("date"));
            helper.sf.LableText(30, 190, 1, 0, 0, options.getString("time"));
            helper.sf.LabelQRCode(200, 100, 3, 4, options.getString("qrcode"));
            helper.sf.Labelend();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 断开打印机
    @UniJSMethod(uiThread = false)
    public void Disconnect() {
        // Only disconnects when sf reports an open connection, so calling this twice is harmless.
        if (helper.sf.isConnection()) {
            helper.sf.Disconnect();
        }
    }

    @UniJSMethod(uiThread = false)
    public String ExecPrint(String str) {
        // ExecPrint and ExecPrint3 run the same steps: connect, then the LabelTxt sample.
        helper.Connect();
        LabelTxt();
        return "打印Label ExecPrint";
    }

    @UniJSMethod(uiThread = false)
    public String ExecPrint1(String str) {
        helper.Connect();
        // These barcodes and text go out directly, with no LabelBegin/Labelend pair around them.
        helper.sf.PrintBarcode("", 3, 100, 5, 2, 1);
        helper.sf.PrintBarcode("", 5, 200, 6, 2, 2);
        helper.sf.PrintBarcode("", 3, 80, 8, 2, 3);
        helper.sf.PrintText("", 1, 2, 30);
        helper.sf.PrintText(" ", 1, 2, 50); // 打印空行走纸
        return "";
    }

    @UniJSMethod(uiThread = false)
    public String ExecPrint2(String str) {
        helper.Connect();
        Demo2();
        return "打印Label ExecPrint2";
    }

    @UniJSMethod(uiThread = false)
    public String ExecPrint3(String str) {
        helper.Connect();
        LabelTxt();
        return "打印Label ExecPrint3";
    }

    @UniJSMethod(uiThread = false)
    public String ExecPrint4(String str) {
        helper.Connect();
        Demo4();
        return "打印Label ExecPrint4";
    }

    /*
     * 初始化打印机
     */
    String EquipPrepare(boolean Mode) {
        helper.sf.getAllDevices();
        StringBuilder jpsb = new StringBuilder();
        Boolean label_stat = helper.sf.OpenPort("", "57600");
        jpsb.append("");
        if (label_stat) {
            Utility.savecom_name("");
            Utility.savebaud_rate("");
            // 设置打印模式
            if (Mode) {
                helper.sf.setprintmode(1);
            } else {
                helper.sf.setprintmode(2);
            }
            // The check's result is not returned here. Paper state reaches this class only through
            // MHandler case 10.
            helper.sf.Check_Paper();
            return jpsb.append("").toString();
        } else {
            return jpsb.append("").toString();
        }
    }

    /**
     * Handles status messages from helper.sf. Message 9 carries CONNECT_STATE, message 10 carries
     * PAPER_STATE, and any other code is ignored. Both handled cases overwrite tips, so it
     * reflects whichever message arrived last.
     */
    class MHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 9:
                    Bundle p1data = msg.getData();
                    // When connected, the tip ends with mcomname.
                    if (p1data.getBoolean("CONNECT_STATE")) {// 连接状态
                        tips = "打印机已连接   " + mcomname; // 设置连接成功提示
                    } else {
                        tips = "";// 提示未连接打印机
                    }
                    break;
                case 10:
                    Bundle p2data = msg.getData();
                    // 纸张状态
                    if (p2data.getBoolean("PAPER_STATE")) { // 有纸 true
                        ispage = true;
                        tips = ""; // 设置纸张状态提示
                    } else { // 缺纸
                        ispage = false;
                        tips = "";// 设置纸张状态提示
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // *************************例子代码
    // 打印文本的例子
    public void LabelTxt() {
        // Two 384 x 240 labels in sequence, with a single PaperCut after the second. The rows sit
        // further apart as the third argument grows: y = 5, 30, 80, 140 for values 1 to 4.
        helper.sf.LabelBegin(384, 240);
        helper.sf.LableText(0, 5, 1, 0, "1正常字体大小");
        helper.sf.LableText(0, 30, 2, 0, "");
        helper.sf.LableText(0, 80, 3, 0, "3倍字体放大3倍");
        helper.sf.LableText(0, 140, 4, 0, "4倍字体放大4倍");
        helper.sf.Labelend();

        helper.sf.LabelBegin(384, 240);
        // Six-argument overload of LableText, beside the five-argument calls used elsewhere.
        helper.sf.LableText(0, 5, 1, 1, 0, "");
        helper.sf.LableText(90, 30, 1, 0, "正常字体大小");
        helper.sf.LableText(60, 30, 1, 1, 0, "");
        helper.sf.Labelend();
        helper.sf.PaperCut(); // 走纸切纸
    }

    // 打印条码的例子
    public void LabelBar() {
        // Two labels, each pairing one text line with one barcode, then one cut.
        helper.sf.LabelBegin(384, 240);
        helper.sf.LableText(100, 145, 0, 0, "");
        helper.sf.LableBarcode(20, 55, 82, 2, 0, "");
        helper.sf.Labelend();

        helper.sf.LabelBegin(384, 240);
        helper.sf.LableText(130, 25, 1, 1, "");
        helper.sf.LableBarcode(155, 10, 82, 2, 1, "");
        helper.sf.Labelend();
        helper.sf.PaperCut(); // 走纸切纸
    }

    // 打印Qrcode码
    public void LabelQR() {
        // Uses both LabelQRCode overloads, with four and five arguments, on two separate labels.
        helper.sf.LabelBegin(384, 240);
        helper.sf.LabelQRCode(50, 5, 5, "");
        helper.sf.Labelend();

        helper.sf.LabelBegin(384, 240);
        helper.sf.LabelQRCode(90, 10, 14, 3, "abc123");
        helper.sf.Labelend();
        helper.sf.PaperCut(); // 走纸切纸
    }

    public void LabelImage() {

        // Loads asset "1.jpg" through helper. If it comes back null, nothing is printed and no cut
        // is made.
        Bitmap b = helper.getImageFromAssetsFile("1.jpg");
        if (b != null) {
            helper.sf.LabelBegin(384, 240);
            helper.sf.LableImage(50, 40, 280, b);
            helper.sf.Labelend();
            helper.sf.PaperCut(); // 走纸切纸
        }
    }

    // 以图片方式打印文本的例子
    public void LabelTxtImage() {
        // Draws text as images in four boxes stacked at y = 0, 30, 80 and 130 with heights 30, 40,
        // 50 and 95. Each starts at or below the previous bottom (30, 70, 130), and the last ends
        // at 225, inside the 240 height.
        helper.sf.LabelBegin(384, 240);
        helper.sf.LableTextImage(0, 0, 200, 30, "");
        helper.sf.LableTextImage(0, 30, 200, 40, "");
        helper.sf.LableTextImage(0, 80, 200, 50, "");
        helper.sf.LableTextImage(0, 130, 384, 95, "");
        helper.sf.Labelend();
        helper.sf.PaperCut(); // 走纸切纸
    }

    // 文本加条码的标签
    public void Demo1() {
        // Text at four corners, (0,5), (290,5), (10,140) and (290,140), with a barcode at (40,65)
        // between the rows and two footer texts at y = 200.
        helper.sf.LabelBegin(384, 240);
        helper.sf.LableText(0, 5, 2, 0, "");
        helper.sf.LableText(290, 5, 2, 0, "");
        helper.sf.LableText(10, 140, 2, 0, "");
        helper.sf.LableText(290, 140, 2, 0, "");
        helper.sf.LableText(10, 200, 1, 0, "");
        helper.sf.LableBarcode(40, 65, 65, 3, 0, "");
        helper.sf.LableText(265, 200, 1, 0, "");
        helper.sf.Labelend();
        helper.sf.PaperCut(); // 走纸切纸
    }

    // 二维码加文本的标签
    public void Demo2() {
        // The label is 230 high. The QR code sits at the left edge, and seven text rows run at x =
        // 200 every 30 dots from y = 10 to 190.
        helper.sf.LabelBegin(384, 230);

        helper.sf.LabelQRCode(0, 25, 5, "");
        helper.sf.LableText(200, 10, 1, 0, "");
        helper.sf.LableText(200, 40, 1, 0, "");
        helper.sf.LableText(200, 70, 1, 0, "");
        helper.sf.LableText(200, 100, 1, 0, "");
        helper.sf.LableText(200, 130, 1, 0, "");
        helper.sf.LableText(200, 160, 1, 0, "");
        helper.sf.LableText(200, 190, 1, 0, "");
        helper.sf.Labelend();
        helper.sf.PaperCut(); // 走纸切纸
    }

    // 文本加二维码图片的标签
    public void Demo3() {
        // This string is not printed as text. It is encoded into a 255 x 255 QR bitmap by
        // Helper.createQRCodeBitmap and drawn as an image at x = 330 on a 576 x 330 label. The
        // text rows step by 26 from y = 0 to 234, and two blank lines are sent before Labelend.
        String str = "样品编号:1765|样品名称:芹菜|样品来源:张三家大鹏蔬菜|生产档案号:TS56981|检测单位:某某科技公司";
        helper.sf.LabelBegin(576, 330);
        helper.sf.LableText(5, 0, 1, 0, "");
        helper.sf.LableText(5, 26, 1, 0, "");
        helper.sf.LableText(5, 52, 1, 0, "样品来源:张三家大鹏蔬菜");
        helper.sf.LableText(5, 78, 1, 0, "");
        helper.sf.LableText(5, 104, 1, 0, "");
        helper.sf.LableText(5, 130, 1, 0, "品质量检测服务有限公司");
        helper.sf.LableText(5, 156, 1, 0, "");
        helper.sf.LableText(5, 182, 1, 0, "");
        helper.sf.LableText(5, 208, 1, 0, "");
        helper.sf.LableText(5, 234, 1, 0, "");
        Bitmap qrCodeBitmap = Helper.createQRCodeBitmap(str, 255, 255);
        helper.sf.LableImage(330, 0, 255, qrCodeBitmap);
        helper.sf.PrintBlankLine();
        helper.sf.PrintBlankLine();
        helper.sf.Labelend();
        helper.sf.PaperAllCut();// 走纸切纸
    }

    // 文本加二维码的标签
    public void Demo4() {
        // Same 576 x 330 layout as Demo3, with the rows shifted to y = 10 through 244. The QR code
        // is drawn at (360,45) by the printer-side LabelQRCode instead of as a bitmap.
        helper.sf.LabelBegin(576, 330);
        helper.sf.LableText(5, 10, 1, 0, "");
        helper.sf.LableText(5, 36, 1, 0, "");
        helper.sf.LableText(5, 62, 1, 0, "样品来源:张三家大鹏蔬菜");
        helper.sf.LableText(5, 88, 1, 0, "");
        helper.sf.LableText(5, 114, 1, 0, "");
        helper.sf.LableText(5, 140, 1, 0, "品质量检测服务有限公司");
        helper.sf.LableText(5, 166, 1, 0, "");
        helper.sf.LableText(5, 192, 1, 0, "");
        helper.sf.LableText(5, 218, 1, 0, "");
        helper.sf.LableText(5, 244, 1, 0, "");
        helper.sf.LabelQRCode(360, 45, 6, "");
        helper.sf.Labelend();
        helper.sf.PaperAllCut();// 走纸切纸
    }
}
