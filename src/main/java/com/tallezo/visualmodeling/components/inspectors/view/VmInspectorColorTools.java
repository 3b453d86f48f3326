package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.view.WmiView;

import java.awt.Color;

public class VmInspectorColorTools {
    // Background color of the view's document view.
    public static Color getBackground(WmiView view) {
        // The view must have a document view, or this call fails.
        return view.getDocumentView().getBackground();
    }
    
    // Darker version of the document view's background.
    public static Color darker(WmiView view) {
        return darker(view.getDocumentView().getBackground());
    }
    
    // Darkens each colour component; the result is fully opaque.
    public static Color darker(Color c) {
        return new Color(darker(c.getRed()),
                         darker(c.getGreen()),
                         darker(c.getBlue()));
    }
    
    // Scales a single colour component to 80%.
    public static int darker(int x) {
        // Example: 200 becomes 160. Integer division truncates, so 1 becomes 0.
        return x * 4 / 5;
    }
    
    // Brighter version of the document view's background.
    public static Color brighter(WmiView view) {
        return brighter(view.getDocumentView().getBackground());
    }
    
    // Brightens each colour component; the result is fully opaque.
    public static Color brighter(Color c) {
        return new Color(brighter(c.getRed()),
                         brighter(c.getGreen()),
                         brighter(c.getBlue()));
    }
    
    // Moves a single colour component 80% of the way towards 255.
    public static int brighter(int x) {
        // Example: 100 becomes 224 and 0 becomes 204, while 255 stays 255.
        return x + (int) (0.8 * (255 - x));
    }
}
