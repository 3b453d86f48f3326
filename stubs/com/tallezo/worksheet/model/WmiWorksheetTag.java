// Stand-in for the worksheet's model tags: the tags of the worksheet's own model kinds.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiWorksheetTag extends WmiModelTag {
    public static final WmiModelTag WORKSHEET = new WmiWorksheetTag("Worksheet");
    public static final WmiModelTag SECTION = new WmiWorksheetTag("Section");
    public static final WmiModelTag IMAGE = new WmiWorksheetTag("Image");
    public static final WmiModelTag TABLE = WmiModelTag.TABLE;
    public static final WmiModelTag TEXT_FIELD = new WmiWorksheetTag("Text-field");
    public static final WmiModelTag HYPERLINK = new WmiWorksheetTag("Hyperlink");
    public static final WmiModelTag HYPERLINK_TEXT = new WmiWorksheetTag("Hyperlink-text");
    public static final WmiModelTag DRAWING_CONTAINER = new WmiWorksheetTag("Drawing-container");
    public static final WmiModelTag DRAWING_LINE = new WmiWorksheetTag("Drawing-line");
    public static final WmiModelTag DRAWING_DIAMOND = new WmiWorksheetTag("Drawing-diamond");
    public static final WmiModelTag DRAWING_OVAL = new WmiWorksheetTag("Drawing-oval");
    public static final WmiModelTag DRAWING_RECTANGLE = new WmiWorksheetTag("Drawing-rectangle");

    protected WmiWorksheetTag(String name) {
        super(name);
    }
}
