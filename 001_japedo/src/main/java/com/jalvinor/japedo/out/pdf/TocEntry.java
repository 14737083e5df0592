/*
 * Holds one contents entry: its level, text, key and page number, all set once in the constructor
 * and read only through the getters.
 */
package com.jalvinor.japedo.out.pdf;

public class TocEntry {

    private int level;

    private String text;

    private int pageNumber;
    
    private String key;

    public TocEntry(int lev, String te,String k,  int page) {
        level = lev;
        text = te;
        key = k;
        pageNumber = page;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public int getPageNumber() {
        return pageNumber;
    }
    
    public String getKey() {
        return key;
    }

}
