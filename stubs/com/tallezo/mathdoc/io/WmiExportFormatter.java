// Stand-in for the framework's export formatter: writes a model (with its descendants) to a
// writer; subclasses choose how text, math and attributes are written.
package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

public abstract class WmiExportFormatter {

    private final Deque<Writer> _writers = new ArrayDeque<Writer>();
    private WmiModel _root;

    public WmiExportFormatter() {
    }

    /**
     * Writes the model to the destination.
     *
     * @return 0 on success, a negative value on failure
     */
    public int format(Writer destination, WmiModel model) throws WmiFormatException, WmiNoReadAccessException {
        beginFormat(destination, model);
        try {
            return format();
        } finally {
            endFormat();
        }
    }

    protected void beginFormat(Writer destination, WmiModel model) throws WmiFormatException, WmiNoReadAccessException {
        if (destination == null || model == null) {
            throw new WmiFormatException("nothing to format", destination);
        }
        _writers.clear();
        pushWriter(destination);
        _root = model;
    }

    private void endFormat() {
        Writer w = _writers.peek();
        if (w != null) {
            try {
                w.flush();
            } catch (IOException e) {
                com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Writes the root model and its descendants.
     *
     * @return 0 on success, a negative value on failure
     */
    protected int format() throws WmiFormatException, WmiNoReadAccessException {
        reportFormatBegin();
        int status = 0;
        try {
            writeModel(_root);
        } catch (IOException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            status = -1;
        }
        reportFormatEnd();
        return status;
    }

    /**
     * Writes one model: text and math through their writers, other composites by their children.
     */
    protected void writeModel(WmiModel model) throws WmiNoReadAccessException, IOException {
        if (model == null || (ignoreHiddenModels() && isHidden(model))) {
            return;
        }
        if (model instanceof WmiTextModel) {
            writeTextModel((WmiTextModel) model);
        } else if (model instanceof WmiMathModel) {
            writeMathModel((WmiMathModel) model);
        } else if (model instanceof WmiCompositeModel) {
            writeChildren((WmiCompositeModel) model);
        }
    }

    protected void writeChildren(WmiCompositeModel model) throws WmiNoReadAccessException, IOException {
        int count = model.getChildCount();
        for (int i = 0; i < count; i++) {
            writeModel(model.getChild(i));
        }
    }

    private static boolean isHidden(WmiModel model) throws WmiNoReadAccessException {
        Object hidden = model.getAttributesForRead() != null ? model.getAttributesForRead().getAttribute("hidden") : null;
        return hidden != null && "true".equalsIgnoreCase(hidden.toString());
    }

    /**
     * Whether models whose "hidden" attribute is true are left out.
     */
    protected boolean ignoreHiddenModels() {
        return true;
    }

    public WmiModel getRootModel() {
        return _root;
    }

    /**
     * Makes the writer the one written to until it is popped.
     */
    public void pushWriter(Writer writer) {
        _writers.push(writer);
    }

    /**
     * Writes text to the current writer as it is.
     */
    public void writeBinary(String text) throws IOException {
        Writer w = _writers.peek();
        if (w == null) {
            throw new IOException("no writer");
        }
        if (text != null) {
            w.write(text);
        }
    }

    /**
     * Hook at the start of writing, for progress reporting.
     */
    protected void reportFormatBegin() {
    }

    /**
     * Hook at the end of writing, for progress reporting.
     */
    protected void reportFormatEnd() {
    }

    public abstract void writeTextModel(WmiTextModel model) throws WmiNoReadAccessException, IOException;

    public abstract void writeMathModel(WmiMathModel model) throws WmiNoReadAccessException, IOException;

    public abstract void writeAttribute(Object key, Object value) throws IOException;
}
