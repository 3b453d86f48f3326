// Stand-in for the worksheet's printer view: prints a document view through java.awt.print,
// one page at a time, and remembers the printer's transform of the page being printed.
package com.tallezo.worksheet.controller.file;

import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class WmiPrinterView implements Printable {
    private final WmiMathDocumentView view;
    private AffineTransform originalTransform = new AffineTransform();

    public WmiPrinterView(WmiMathDocumentView view) {
        this.view = view;
    }

    public WmiMathDocumentView getDocumentView() {
        return view;
    }

    /** The transform the printer set up for the page being printed. */
    public AffineTransform getOriginalTransform() {
        return originalTransform;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
        Dimension size = view.getPreferredSize();
        int pageHeight = (int) format.getImageableHeight();
        if (pageHeight <= 0 || pageIndex * pageHeight >= Math.max(1, size.height)) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            originalTransform = g2.getTransform();
            g2.translate(format.getImageableX(), format.getImageableY() - (double) pageIndex * pageHeight);
            g2.clipRect(0, pageIndex * pageHeight, (int) format.getImageableWidth(), pageHeight);
            view.printAll(g2);
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }

    /** Asks for a printer and prints the view. */
    public boolean print() throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        if (!job.printDialog()) {
            return false;
        }
        job.print();
        return true;
    }
}
