// Stand-in for the worksheet's drawing alignment commands: names their resource bundle.
package com.tallezo.worksheet.controller.drawing;

public class WmiDrawingAlignCommand {
    public static final String RESOURCES = "com.tallezo.worksheet.controller.drawing.resources.DrawingAlign";
}
