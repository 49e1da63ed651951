package com.galvirix.printerrs;

import static com.galvirix.printerrs.PrinterOutput.decodeQR;
import static com.galvirix.printerrs.PrinterOutput.gbk;
import static com.galvirix.printerrs.PrinterOutput.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDAPrintModuleTest {
    private static final String LEFT = "\u001Ba\u0000\u001D!\u0000";
    private static final String CENTRE = "\u001Ba\u0001\u001D!\u0000";
    private static final String RIGHT = "\u001Ba\u0002\u001D!\u0000";
    private static final String FEED = LEFT + "\n";
    // ESC a 1, GS v 0: 250 x 250 dots, 32 bytes a row
    private static final String QR_250 = "\u001Ba\u0001\u001Dv0\u0000\u0020\u0000\u00FA\u0000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File printer;
    private PDAPrintModule module;

    @Before
    public void setUp() throws Exception {
        printer = tmp.newFile("pda.bin");
        System.setProperty("printer.pda", printer.getPath());
        module = new PDAPrintModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static JSONObject fields(String... pairs) {
        JSONObject json = new JSONObject(); // keys left out print as empty
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    @Test
    public void printInitOpensThePrinter() throws Exception {
        assertTrue(module.PrintInit().contains("\"status\":\"prepare success\""));
        assertEquals("\u001B@", read(printer));

        System.setProperty("printer.pda", tmp.getRoot() + "/missing/pda.bin");
        assertTrue(module.PrintInit().startsWith("PrintInit320:"));
        module.mUniSDKInstance = null;
        assertEquals("mUniSDKInstance IS NULL", module.PrintInit());
    }

    @Test
    public void printReceiptPrintsEachFieldInOrderThenFeedsLater() throws Exception {
        module.PrintInit();
        module.PrintReceipt(fields("title", "废物交接单", "lines", "['第一行','第二行']", "company", "某公司",
                "name", "张三", "time", "10:30", "qrcode", "QR-123"));
        String out = read(printer);
        String receipt = "\u001B@" + FEED + "\u001Ba\u0001\u001D!\u0011" + gbk("废物交接单\n") + FEED
                + LEFT + gbk("第一行\n") + LEFT + gbk("第二行\n") + RIGHT + gbk("某公司\n") + RIGHT + gbk("张三 10:30\n")
                + FEED + QR_250;
        assertTrue(out.startsWith(receipt));
        assertEquals(receipt.length() + 32 * 250, out.length());
        assertEquals("QR-123", decodeQR(out, receipt.length(), 32, 250));

        Thread.sleep(800);
        assertEquals(out + FEED + FEED + FEED, read(printer));
    }

    @Test
    public void printReceiptWithoutBitmapTitleOrCompanyPrintsTheSample() throws Exception {
        module.PrintInit();
        module.PrintReceipt(fields("name", "张三"));
        String out = read(printer);
        assertTrue(out.contains(LEFT + gbk("文字信息第111111行\n")));
        assertTrue(out.contains(RIGHT + gbk("XXX医疗后勤服务公司\n")));
        assertFalse(out.contains(gbk("张三")));
        Thread.sleep(800); // its feeds go to this printer file
    }

    @Test
    public void printReceiptWithBitmapPrintsOnlyThePicture() throws Exception {
        module.PrintInit();
        module.PrintReceipt(fields("bitmap", "src/main/assets/1.jpg", "title", "废物交接单"));
        Thread.sleep(800);
        String out = read(printer); // 160 x 100: 20 bytes a row
        assertEquals("\u001B@\u001Ba\u0001\u001Dv0\u0000\u0014\u0000\u0064\u0000", out.substring(0, 13));
        assertEquals(13 + 20 * 100, out.length());
    }

    @Test
    public void printLabelEndsImagesWithTheLabelFeedAndHasNoTimedFeeds() throws Exception {
        module.PrintInit();
        module.PrintLabel(fields("title", "医疗废物", "qrcode", "QR-123"));
        String out = read(printer);
        assertTrue(out.startsWith("\u001B@" + CENTRE + gbk("医疗废物\n") + QR_250));
        assertTrue(out.endsWith("\u001D\u000C"));
        Thread.sleep(800);
        assertEquals(out, read(printer));
    }

    @Test
    public void printCloseAnswersClosed() {
        assertEquals("closed", module.PrintClose());
    }
}
