/*
 * Accepts file names that contain the query, ignoring case; an empty query accepts every name, and
 * a null query throws in the constructor.
 */
package com.welvirio.pdfscanner.util;

import java.io.File;
import java.io.FilenameFilter;

public class NameFilter implements FilenameFilter {
    private String query;
    public NameFilter(String q) {
        query = q.toLowerCase();
    }

    @Override
    public boolean accept(File dir, String filename) {

        return filename.toLowerCase().contains(query);
    }
}
