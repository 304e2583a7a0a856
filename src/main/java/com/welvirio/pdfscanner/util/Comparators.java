/*
 * Provides shared static comparators for sorting document items and files by name, date or page
 * suffix, in ascending or descending order. Name comparators lower-case both sides first, so
 * letter case does not change the order. Date comparators parse each item's label as yyyy-MM-dd on
 * every comparison. When either label fails to parse, they fall back to the private dated helper.
 * Suffix comparators order strings by the three characters just before a four-character extension.
 */
package com.welvirio.pdfscanner.util;

import com.welvirio.pdfscanner.data.FileItem;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class Comparators {

    public static Comparator<FileItem> documentNameAsc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem fDoc1, FileItem fDoc2) {
            // The whole path is compared, not just the file name, so the folder part of each path
            // decides the order before the name does.
            return fDoc1.getPath().toLowerCase().compareTo(fDoc2.getPath().toLowerCase());
        }
    };

    public static Comparator<FileItem> documentNameDesc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem fDoc1, FileItem fDoc2) {
            return fDoc2.getPath().toLowerCase().compareTo(fDoc1.getPath().toLowerCase());
        }
    };

    public static Comparator<FileItem> documentDateAsc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem fDoc1, FileItem fDoc2) {
            try {
                // sdf.parse throws ParseException when a label does not start with a date, which
                // sends control to the fallback below.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = sdf.parse(fDoc1.getLabel());
                Date date2 = sdf.parse(fDoc2.getLabel());
                return date1.compareTo(date2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A label that fails to parse sorts after every date, and two such labels are equal.
            return dated(fDoc2) - dated(fDoc1);
        }
    };

    public static Comparator<FileItem> documentDateDesc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem fDoc1, FileItem fDoc2) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = sdf.parse(fDoc1.getLabel());
                Date date2 = sdf.parse(fDoc2.getLabel());
                return date2.compareTo(date1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This uses the same fallback as the ascending comparator, so undated labels sort last
            // here too rather than first.
            return dated(fDoc2) - dated(fDoc1);
        }
    };

    // 1 when the label parses as a yyyy-MM-dd date, else 0.
    private static int dated(FileItem fDoc) {
        return new SimpleDateFormat("yyyy-MM-dd").parse(fDoc.getLabel(), new ParsePosition(0)) != null ? 1 : 0;
    }

    // Compares the three characters before a four-character extension
    public static Comparator<String> pageSuffixAsc = new Comparator<String>() {
        @Override
        public int compare(String f1, String f2) {
            // For "page_003.jpg" (length 12) this takes substring(5, 8), giving "003". Strings
            // shorter than seven characters throw StringIndexOutOfBoundsException. The comparison
            // is textual, so suffixes order numerically only when they are zero-padded to the same
            // width.
            String sub1 = f1.substring(f1.length() - 7, f1.length() - 4);
            String sub2 = f2.substring(f2.length() - 7, f2.length() - 4);
            return sub1.compareTo(sub2);
        }
    };

    public static Comparator<File> fileModifiedDesc = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            // Newest first. File.lastModified returns 0 for a file that does not exist, so such
            // files sort to the end here and to the start in fileModifiedAsc.
            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
        }
    };

    public static Comparator<File> fileModifiedAsc = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        }
    };

    public static Comparator<File> fileNameAsc = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            // Only the final name is compared, so files with the same name in different folders
            // compare equal.
            return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
    };

    public static Comparator<File> fileNameDesc = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            return f2.getName().toLowerCase().compareTo(f1.getName().toLowerCase());
        }
    };

    public static Comparator<String> pageSuffixOrder = new Comparator<String>() {
        @Override
        public int compare(String f1, String f2) {
            // This is the same logic as pageSuffixAsc: for "x_010.pdf" (length 9) it takes
            // substring(2, 5), giving "010", which sorts after "009" from "x_009.pdf".
            String sub1 = f1.substring(f1.length() - 7, f1.length() - 4);
            String sub2 = f2.substring(f2.length() - 7, f2.length() - 4);
            return sub1.compareTo(sub2);
        }
    };
}
