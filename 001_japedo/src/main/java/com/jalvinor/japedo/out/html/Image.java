/*
 * Holds the display attributes of one icon image and renders them as a JavaScript object literal
 * for the generated pages.
 */
package com.jalvinor.japedo.out.html;

public class Image {

    /**
     * Derived once in the constructor from the resource name; there is no setter for it, and
     * setImageResourceName does not recompute it.
     */
    private String id;

    private String imageResourceName;

    private String altName;

    private String title;

    private String style;

    private int width;

    private int height;

    /**
     * Leaves every field null or zero, including id.
     */
    public Image() {
    }

    public Image(String imageResourceName, String altName, String title, String style, int width, int height) {
        this.imageResourceName = imageResourceName;
        // The id is "i" plus the file name up to its first dot; e.g. 1nbi.png gives "i1nbi". A
        // name without a dot makes substring throw.
        int index = imageResourceName.indexOf(".");
        id = "i" + imageResourceName.substring(0, index);
        this.altName = altName;
        this.title = title;
        this.style = style;
        this.width = width;
        this.height = height;
    }

    /**
     * Values are placed inside single quotes as they are, and the id is not part of the literal.
     */
    public String toJavascriptObject() {
        return "{re:'" + imageResourceName + "', na:'" + altName + "', ti:'" + title + "', st:'" + style
                + "', wi: " + width + ", he: " + height + "}";
    }

    public String getImageResourceName() {
        return imageResourceName;
    }

    public void setImageResourceName(String imageResourceName) {
        this.imageResourceName = imageResourceName;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getId() {
        return id;
    }

}
