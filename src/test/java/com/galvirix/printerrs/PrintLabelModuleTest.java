/*
 * Tests PrintLabelModule with a LabelPrinter whose port is the temporary file named by the
 * printer.label property. It compares what the file received, read one char a byte, with the
 * expected CPCL lines, GBK text and CG bitmaps, and decodes the QR bitmaps back to their text.
 * Each test starts with a fresh module and an empty file.
 */
package com.galvirix.printerrs;

import static com.galvirix.printerrs.PrinterOutput.decodeQR;
import static com.galvirix.printerrs.PrinterOutput.gbk;
import static com.galvirix.printerrs.PrinterOutput.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintLabelModuleTest {
    /**
     * These are the bytes PaperCut writes: a form of zero height that holds only PARTIAL-CUT.
     */
    private static final String CUT = "! 0 200 200 0 1\r\nFORM\r\nPARTIAL-CUT\r\nPRINT\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File printer;
    private PrintLabelModule module;

    @Before
    public void setUp() throws Exception {
        printer = tmp.newFile("label.bin");
        // LabelPrinter opens this property's path when the port name is empty, as Utility's
        // default port name is, so the property must be set before anything connects.
        System.setProperty("printer.label", printer.getPath());
        module = new PrintLabelModule();
    }

    @After
    public void tearDown() {
        // Disconnect leaves the port closed, as disconnectClosesThePort checks, so no file stream
        // stays open from one test into the next.
        module.Disconnect();
    }

    /**
     * Builds the expected lines of LableText at rotation 0 and bold 0; e.g. text(30, 50, 1, "a")
     * gives SETBOLD 0, SETMAG 1 1 and TEXT 24 0 30 50 a, each ending in CR LF.
     */
    private static String text(int x, int y, int size, String text) {
        return "SETBOLD 0\r\nSETMAG " + size + " " + size + "\r\nTEXT 24 0 " + x + " " + y + " " + gbk(text) + "\r\n";
    }

    /** the QR code of the CG bitmap at x, y */
    private static String qrAt(String out, int x, int y) throws Exception {
        // Matches the CG header, CG rowBytes height x y; cg.end() is the first bitmap byte.
        Matcher cg = Pattern.compile("CG (\\d+) (\\d+) " + x + " " + y + " ").matcher(out);
        assertTrue(cg.find());
        return decodeQR(out, cg.end(), Integer.parseInt(cg.group(1)), Integer.parseInt(cg.group(2)));
    }

    @Test
    public void printWastePrintsOneLabelOrAnswersFalseWithoutPrinter() throws Exception {
        JSONObject options = new JSONObject();
        String[] keys = {"title", "bytitle", "company", "name", "date", "time", "qrcode"};
        for (String key : keys) {
            // Each value names its key, so a misplaced field shows which one it is, and the
            // non-ASCII char checks the GBK encoding.
            options.put(key, key + "-值");
        }
        assertTrue(module.PrintWaste(options));
        String out = read(printer);
        assertTrue(out.startsWith("! 0 200 200 240 1\r\nPAGE-WIDTH 320\r\nSETBOLD 1\r\nSETMAG 1 1\r\nTEXT 24 0 30 20 "
                + gbk("title-值") + "\r\n" + text(30, 50, 1, "bytitle-值") + text(30, 90, 1, "company-值")
                + text(30, 120, 1, "name-值") + text(30, 160, 1, "date-值") + text(30, 190, 1, "time-值") + "CG "));
        assertEquals("qrcode-值", qrAt(out, 200, 100));
        assertTrue(out.endsWith("\r\nPRINT\r\n"));

        // A folder that does not exist makes the FileOutputStream fail, so a new module, with no
        // port open yet, finds no printer and answers false.
        System.setProperty("printer.label", tmp.getRoot() + "/missing/label.bin");
        assertFalse(new PrintLabelModule().PrintWaste(options));
    }

    @Test
    public void disconnectClosesThePort() {
        // ExecPrint2 connects by itself, as execPrint2PrintsDemo2 shows, so Disconnect has an open
        // port to close here.
        module.ExecPrint2("");
        module.Disconnect();
        assertFalse(module.helper.sf.isConnection());
    }

    @Test
    public void execPrintAndExecPrint3PrintTwoTextLabelsAndCut() throws Exception {
        assertEquals("打印Label ExecPrint", module.ExecPrint(""));
        String labels = read(printer);
        assertTrue(labels.startsWith("! 0 200 200 240 1\r\nPAGE-WIDTH 384\r\n" + text(0, 5, 1, "1正常字体大小")));
        assertTrue(labels.contains(text(0, 140, 4, "4倍字体放大4倍") + "PRINT\r\n! 0 200 200 240 1\r\n"));
        assertTrue(labels.endsWith(text(90, 30, 1, "正常字体大小") + "SETBOLD 0\r\nSETMAG 1 1\r\nTEXT90 24 0 60 30 \r\nPRINT\r\n" + CUT));
        assertEquals("打印Label ExecPrint3", module.ExecPrint3(""));
        // ExecPrint3 writes the same bytes, and the append-mode port adds them after the first
        // copy.
        assertEquals(labels + labels, read(printer));
    }

    @Test
    public void execPrint1PrintsBarcodesAndTextLinesInLineMode() throws Exception {
        module.ExecPrint1("");
        // In line mode each barcode is printed in a form of its own, whose height equals the bar
        // height. Two SETLP text lines follow, and the second holds a single space.
        assertEquals("! 0 200 200 100 1\r\nBARCODE 128 3 2 100 5 0 \r\nPRINT\r\n"
                + "! 0 200 200 200 1\r\nBARCODE 39 5 2 200 6 0 \r\nPRINT\r\n"
                + "! 0 200 200 80 1\r\nBARCODE 93 3 2 80 8 0 \r\nPRINT\r\n"
                + "! U1 SETLP 1 2 30\r\n\r\n! U1 SETLP 1 2 50\r\n \r\n", read(printer));
    }

    @Test
    public void execPrint2PrintsDemo2() throws Exception {
        module.ExecPrint2("");
        StringBuilder demo2 = new StringBuilder("! 0 200 200 230 1\r\nPAGE-WIDTH 384\r\n");
        // This gives seven empty text lines at x 200, with y = 10, 40, ..., 190.
        for (int y = 10; y <= 190; y += 30) {
            demo2.append(text(200, y, 1, ""));
        }
        assertEquals(demo2 + "PRINT\r\n" + CUT, read(printer));
    }

    @Test
    public void execPrint4PrintsDemo4WithFullCut() throws Exception {
        module.ExecPrint4("");
        String out = read(printer);
        assertTrue(out.startsWith("! 0 200 200 330 1\r\nPAGE-WIDTH 576\r\n" + text(5, 10, 1, "")));
        assertTrue(out.contains(text(5, 62, 1, "样品来源:张三家大鹏蔬菜")));
        // PaperAllCut's form uses CUT, where PaperCut's uses PARTIAL-CUT.
        assertTrue(out.endsWith(text(5, 244, 1, "") + "PRINT\r\n! 0 200 200 0 1\r\nFORM\r\nCUT\r\nPRINT\r\n"));
    }

    @Test
    public void sampleLabelsPrintTheirCommands() throws Exception {
        // Connecting first gives the samples' writes an open port; LabelPrinter throws
        // IllegalStateException on a write without one.
        module.helper.Connect();
        module.LabelBar();
        module.LabelQR();
        module.LabelImage();
        module.LabelTxtImage();
        module.Demo1();
        module.Demo3();
        String out = read(printer);
        assertTrue(out.contains("SETMAG 1 1\r\nTEXT90 24 0 130 25 \r\nVBARCODE 128 2 1 82 155 10 \r\n"));
        assertEquals("abc123", qrAt(out, 90, 10));
        // the asset 1.jpg, 160 x 100, at 280 dots: a dark disc on white
        Matcher image = Pattern.compile("CG 35 175 50 40 ").matcher(out);
        // At 280 dots a row takes 35 bytes, and there are 100 * 280 / 160 = 175 rows. Byte 0 is a
        // white corner, and byte 87 * 35 + 17, in the middle row and column, is all dark.
        assertTrue(image.find() && out.charAt(image.end()) == 0 && out.charAt(image.end() + 87 * 35 + 17) == 0xFF);
        // This is a bitmap 384 dots wide, 48 bytes a row and 95 rows high, at 0, 130.
        assertTrue(out.contains("CG 48 95 0 130 ") && out.contains("BARCODE 128 3 1 65 40 65 \r\n"));
        assertEquals("样品编号:1765|样品名称:芹菜|样品来源:张三家大鹏蔬菜|生产档案号:TS56981|检测单位:某某科技公司", qrAt(out, 330, 0));
    }

    @Test
    public void equipPrepareReportsConnectionAndPaper() {
        module.EquipPrepare(true);
        // runOneTask handles only the first message on the main looper, so tips already shows the
        // connection before later messages run; idle then handles the rest, after which ispage is
        // true.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(PrintLabelModule.tips.startsWith("打印机已连接"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrintLabelModule.ispage);

        System.setProperty("printer.label", tmp.getRoot() + "/missing/label.bin");
        // With the port's folder missing the connection fails, and once the queue drains tips is
        // empty.
        module.EquipPrepare(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PrintLabelModule.tips);
    }
}
