package com.calravio.pickit.print.ppvp;

/**
 * The words that the printers' Bluetooth names hold. BTHandler connects to a bonded device whose
 * name contains one of the brand names, and bonds by itself with the specific printer.
 */
public class P2PService {
    public static String brandName = "Pickit";
    public static String brandName1 = "Victure";
    public static String brandName2 = "PhotoPrinter";
    public static String specificPrinter = "Pickit P1";
}
