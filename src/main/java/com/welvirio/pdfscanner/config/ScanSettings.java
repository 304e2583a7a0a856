/*
 * Names and limits for the stored PDF quality setting: the preferences file name, the value and
 * flag keys, and a quality range of 10 to 100 in steps of 10 (ten choices) with 90 as the default.
 */
package com.welvirio.pdfscanner.config;

public class ScanSettings {

    public static String prefName = "imageatopdf_pref";
    public static String qualityPrefKey = "setting_quality_pdf_file";
    public static int maxQuality = 100 ;
    public static int minQuality = 10 ;
    public static int qualityStep = 10 ;
    public static int defaultQuality = 90 ;
    public static String qualityFlagKey = "setting_quality_pdf_file_flag";
}
