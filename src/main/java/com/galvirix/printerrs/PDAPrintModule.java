/*
 * Exposes receipt and label printing to uni-app JavaScript through the PrintUtils helper.
 * PrintInit is the only shown path that calls PrintUtils.initPrintUtils; half a second later it
 * sends two empty writes and calls setType(true). PrintReceipt and PrintLabel both fill absent
 * keys with empty strings and swap in built-in sample content when bitmap, title and company are
 * all empty. They then either print the bitmap alone or print the text fields, a joined name/time
 * line and a QR code in a fixed order. Each call answers with a JSON string of progress keys.
 */
package com.galvirix.printerrs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Timer;
import java.util.TimerTask;

public class PDAPrintModule extends UniModule {
    Intent mIntent = new Intent("ismart.intent.scandown");
    String TAG = "PDAPrintModule";

    /**
     * uni-app may call this off the UI thread. The method returns right after scheduling the
     * delayed paper feed, so "PrintReceipt success" does not mean the feed has printed yet.
     */
    @UniJSMethod(uiThread = false)
    public String PrintReceipt(JSONObject json) {
        JSONObject jo = new JSONObject();
        // Mutates and returns the caller's object. After this, each of the ten keys that was
        // absent reads back as a string, so the length() checks below do not meet a missing key.
        json = withEmptyDefaults(json);
        setType(true);
        PrintUtils.send(new byte[]{});
        jo.put("send", "PrintUtils.send");
        // 没有传入内容时使用示例数据
        if (json.getString("bitmap").length() == 0 && json.getString("title").length() == 0 && json.getString("company").length() == 0) {
            // Replaces the whole object, so any name, time, logo, lines or qrcode sent alongside
            // an empty bitmap, title and company is discarded.
            JSONObject newjson = new JSONObject();
            newjson.put("bitmap", "");
            newjson.put("logo", "");
            newjson.put("title", "");
            newjson.put("bytitle", "");
            newjson.put("lines", "['文字信息第111111行'," +
                    "'文字信息第22222行','文字信息第333行','文字信息第444行','文字信息第555行','文字信息第6666行']");
            newjson.put("company", "XXX医疗后勤服务公司");
            newjson.put("name", "");
            newjson.put("time", "");
            newjson.put("qrcodedesc", "");
            newjson.put("qrcode", "");
            json = newjson;
        }
        // A bitmap path wins over everything else. The method returns before any text, QR code or
        // delayed feed is printed. BitmapFactory.decodeFile returns null when the file cannot be
        // decoded, and that null is passed on as is.
        if (json.getString("bitmap").length() > 0) {
            Log.e(TAG, "xxx: bitmap exists");
            PrintUtils.printBitmap(1, BitmapFactory.decodeFile(json.getString("bitmap")), false);
            jo.put("bitmap", "length more then 0");
            jo.put("success", "PrintReceipt bitmap only success");
            Log.e(TAG, "xxx: bitmap printed");
            return jo.toJSONString();
        } else {
            Log.e(TAG, "xxx: bitmap NOT exists");
            // This leading blank line is printed only on the text path.
            PrintUtils.printText(1, 0, "\n", false);
            jo.put("printText", "blank line");
        }
        if (json.getString("logo").length() > 0) {
            PrintUtils.printBitmap(1, BitmapFactory.decodeFile(json.getString("logo")), false);
        }
        if (json.getString("title").length() > 0) {
            PrintUtils.printText(2, 1, json.getString("title"), false);
        }
        if (json.getString("bytitle").length() > 0) {
            PrintUtils.printText(1, 1, json.getString("bytitle"), false);
        }
        PrintUtils.printText(1, 0, "\n", false);
        if (json.getString("lines").length() > 0) {
            // lines must be a JSON array in string form. The sample uses single quotes, which
            // fastjson parses by default. Each element is printed with its own call via toString,
            // so elements must be non-null.
            JSONArray ja = JSONArray.parseArray(json.getString("lines"));
            for (int i = 0; i < ja.size(); i++) {
                PrintUtils.printText(1, 0, ja.get(i).toString(), false);
            }
        }
        if (json.getString("company").length() > 0) {
            PrintUtils.printText(1, 2, json.getString("company"), false);
        }
        // Joins name and time with one space. For example, name "A" and time "10:00" give "A
        // 10:00", name only gives "A " with a trailing space, and time only gives "10:00". If both
        // are empty, the line is skipped.
        String tempstr = "";
        if (json.getString("name").length() > 0) {
            tempstr = json.getString("name") + " ";
        }
        if (json.getString("time").length() > 0) {
            tempstr += json.getString("time");
        }
        if (tempstr.length() > 0) {
            PrintUtils.printText(1, 2, tempstr, false);
        }
        PrintUtils.printText(1, 0, "\n", false);
        if (json.getString("qrcodedesc").length() > 0) {
            PrintUtils.printText(1, 1, json.getString("qrcodedesc"), false);
        }
        if (json.getString("qrcode").length() > 0) {
            PrintUtils.printQRCode(1, 250, 250, json.getString("qrcode"), false, 20, false);
        }
        // 延时走纸三行
        Timer timer = new Timer();
        // Runs once on the Timer's own thread 500 ms later. cancel() inside run then ends that
        // thread. Because the method has already returned, a print call made straight after this
        // one can reach the printer before these three feeds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PrintUtils.printText(1, 0, "\n", false);
                PrintUtils.printText(1, 0, "\n", false);
                PrintUtils.printText(1, 0, "\n", false);
                timer.cancel();
            }
        }, 500);
        jo.put("status", "PrintReceipt success");
        return jo.toJSONString();
    }

    /**
     * Label variant of PrintReceipt. It calls setType(false) and prints no logo, no qrcodedesc and
     * no blank separator lines. It passes true as the last argument of the bitmap and QR calls and
     * schedules no delayed feed.
     */
    @UniJSMethod(uiThread = false)
    public String PrintLabel(JSONObject json) {
        JSONObject jo = new JSONObject();
        json = withEmptyDefaults(json);
        setType(false);
        PrintUtils.send(new byte[]{});
        // Logs the parameters after the defaults are filled in, so absent keys show as empty
        // strings.
        Log.e(TAG, "xxx:params:" + json.toJSONString());
        // 没有传入内容时使用示例数据
        if (json.getString("bitmap").length() == 0 && json.getString("title").length() == 0 && json.getString("company").length() == 0) {
            JSONObject newjson = new JSONObject();
            jo.put("params", "new params");
            newjson.put("bitmap", "");
            newjson.put("logo", "");
            newjson.put("title", "");
            newjson.put("bytitle", "");
            newjson.put("lines", "['文字信息第111111行','文字信息第444行']");
            newjson.put("company", "XXX医疗后勤服务公司");
            newjson.put("name", "");
            newjson.put("time", "");
            newjson.put("qrcodedesc", "");
            newjson.put("qrcode", "");
            json = newjson;
        }
        // As in PrintReceipt, the bitmap is printed alone and the method returns early.
        if (json.getString("bitmap").length() > 0) {
            jo.put("bitmap", "print bitmap only");
            PrintUtils.printBitmap(1, BitmapFactory.decodeFile(json.getString("bitmap")), true);
            jo.put("status", "PrintLabel bitmap only success");
            return jo.toJSONString();
        }
        if (json.getString("title").length() > 0) {
            PrintUtils.printText(1, 1, json.getString("title"), false);
        }
        if (json.getString("bytitle").length() > 0) {
            PrintUtils.printText(1, 1, json.getString("bytitle"), false);
        }
        if (json.getString("lines").length() > 0) {
            JSONArray ja = JSONArray.parseArray(json.getString("lines"));
            for (int i = 0; i < ja.size(); i++) {
                PrintUtils.printText(1, 0, ja.get(i).toString(), false);
            }
        }
        if (json.getString("company").length() > 0) {
            PrintUtils.printText(1, 2, json.getString("company"), false);
        }
        // Same name/time joining as PrintReceipt, including the trailing space when only name is
        // set.
        String tempstr = "";
        if (json.getString("name").length() > 0) {
            tempstr = json.getString("name") + " ";
        }
        if (json.getString("time").length() > 0) {
            tempstr += json.getString("time");
        }
        if (tempstr.length() > 0) {
            PrintUtils.printText(1, 2, tempstr, false);
        }
        if (json.getString("qrcode").length() > 0) {
            PrintUtils.printQRCode(1, 250, 250, json.getString("qrcode"), false, 20, true);
        }
        jo.put("status", "PrintLabel success");
        return jo.toJSONString();
    }

    @UniJSMethod(uiThread = false)
    public String PrintInit() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("prepare", "starting");
            // Needs the uni-app instance context to be an Activity. Otherwise it returns a plain
            // string, not JSON.
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                PrintUtils.initPrintUtils(mUniSDKInstance.getContext());
                jo.put("initPrintUtils", " PrintUtils.initPrintUtils()");
                // Same key as the line above, so this value replaces the first one.
                jo.put("initPrintUtils", "PrintUtils.initPrintUtils");
                // new Handler() binds to the calling thread's Looper. If that thread has none, the
                // constructor throws, and the catch below turns that into the returned string.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        PrintUtils.send(new byte[]{});
                        PrintUtils.send(new byte[]{});
                        setType(true);
                    }
                }, 500);
                Log.e(TAG, "xxx:prepared");
                jo.put("status", "prepare success");
                return jo.toJSONString();
            } else {
                return "mUniSDKInstance IS NULL";
            }
        } catch (Exception e) {
            // Any exception is reported as a plain string with this prefix and the message, not as
            // JSON.
            return "PrintInit320:" + e.getMessage();
        }
    }

    /**
     * Same steps as PrintInit but without the try/catch, so a failure here propagates to the
     * caller.
     */
    private String prepare() {
        JSONObject jo = new JSONObject();
        jo.put("prepare", "starting");
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PrintUtils.initPrintUtils(mUniSDKInstance.getContext());
            jo.put("initPrintUtils", "PrintUtils.initPrintUtils");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PrintUtils.send(new byte[]{});
                    PrintUtils.send(new byte[]{});
                    setType(true);
                }
            }, 500);
            Log.e(TAG, "xxx:prepared");
            jo.put("status", "prepare success");
            return jo.toJSONString();
        } else {
            return "mUniSDKInstance IS NULL";
        }
    }

    // 未传入的键按空内容处理
    private static JSONObject withEmptyDefaults(JSONObject json) {
        for (String key : new String[]{"bitmap", "logo", "title", "bytitle", "lines", "company", "name", "time",
                "qrcodedesc", "qrcode"}) {
            json.putIfAbsent(key, "");
        }
        return json;
    }

    /**
     * Called with true before receipts and from the delayed init step, and with false before
     * labels.
     */
    private void setType(boolean isN) {
        if (isN) {
            PrintUtils.send(new byte[]{});
        } else {
            PrintUtils.send(new byte[]{});
        }
    }

    @UniJSMethod(uiThread = false)
    public String PrintClose() {
        return "closed";
    }

}
