/*
 * Holds one file entry: path, display label, name, page count and a selection flag, with getters
 * for all and setters for all but the label.
 */
package com.welvirio.pdfscanner.data;

public class FileItem {

    String path;
    String label;
    String name;
    int pages;
    boolean selected;

    /**
     * Arguments come in the order path, label, pages, name, selected, which differs from field
     * order; name and label are both Strings, so they are easy to swap.
     */
    public FileItem(String path, String label, int pages, String name, boolean selected) {
        super();
        this.path = path;
        this.label = label;
        this.pages = pages;
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getPages() {
        return pages;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {

        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
