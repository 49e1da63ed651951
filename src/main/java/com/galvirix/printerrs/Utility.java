/*
 * Holds the port name and baud rate as static strings; the save methods overwrite them, and
 * Helper.Connect reads them when it next opens a port.
 */
package com.galvirix.printerrs;

/**
 * 保存打印机串口名和波特率, 供 Helper.Connect 使用
 */
public class Utility {
    static String com_name = "";
    static String baud_rate = "57600";

    public static void savecom_name(String name) {
        com_name = name;
    }

    public static void savebaud_rate(String rate) {
        baud_rate = rate;
    }
}
