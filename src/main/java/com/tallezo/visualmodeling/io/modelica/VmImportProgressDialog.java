/*
 * Shows a modal progress window for a Modelica import, made of a scrolling console-style text view
 * and a single cancel/close button. Text arrives through append, which adds a paragraph to the
 * view's document model under its write lock, refreshes the model and then scrolls to the bottom
 * on the event thread. Closing through the window manager and pressing the button both run the
 * same handler. That handler interrupts the engine kernel when a connection was stored through
 * setConenction, resets the parser once setImportComplete has been called, and otherwise only
 * marks the dialog as interrupted. Callers read the result through interrupted().
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelProxy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.ResourceLoader;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.worksheet.controller.format.WmiStyleSetParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class VmImportProgressDialog extends VmDialog implements WindowListener {

    private static final long serialVersionUID = 1L;

    private static final WmiResourcePackage RESOURCE_PACKAGE =
                                     WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.file.resources.File");

    private static final String RESOURCES = "com/tallezo/visualmodeling/controller/file/resources/File";

    /**
     * Becomes true only in setImportComplete and never goes back to false; it selects the
     * parser-reset branch of handleWindowClosing, but only when no connection is stored.
     */
    private boolean _resetOnClose = false;

    /**
     * Used only to look up the kernel ID to interrupt; while it is null, closing the dialog cannot
     * interrupt the engine.
     */
    private VmMathEngine.VmEngineConnection _connection = null;

    /**
     * Set by performInterrupt or by closing before the import completes with no connection stored;
     * exposed through interrupted().
     */
    private boolean _interrupted = false;

    private ImportTextField _compilerInfoField;
    private JScrollPane _scroller;
    private JButton _cancel;

    public VmImportProgressDialog() {
        super(VisualModelerFrameWindow.getInstance());
        this.setTitle(mapResourceKey("Import_Progress_Dlg_Title"));
        this.addWindowListener(this);
        this.layoutDialog();
        // Marked modal after layout, so showing the dialog blocks the calling thread until it is
        // hidden.
        this.setModal(true);
    }
    
    protected void addComponents() {
        Container cp = this.getContentPane();
        cp.setLayout(new GridBagLayout());
        
        _compilerInfoField = new ImportTextField();
        
        // Make field scrollable
        _scroller = new JScrollPane(_compilerInfoField);
        JScrollBar horScroller = _scroller.getHorizontalScrollBar();
        horScroller.setUI(new VmScrollBarUI());
        JScrollBar verScroller = _scroller.getVerticalScrollBar();
        verScroller.setUI(new VmScrollBarUI());
        
        _scroller.getViewport().setBackground(Color.WHITE);
        
        // Minimum, preferred and maximum are all the same 600x300, so the text area keeps a fixed
        // size and long output scrolls instead of growing the window.
        Dimension windowSize = new Dimension(600, 300);
        _scroller.setMinimumSize(windowSize);
        _scroller.setPreferredSize(windowSize);
        _scroller.setMaximumSize(windowSize);
        
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.gridy = 0;
        gc.gridx = 0;
        // Weights of 1 give all spare space to the scroller in row 0; they are reset to 0 before
        // the button is added, so the button in row 1 keeps its preferred size.
        gc.weighty = 1;
        gc.weightx = 1;
        cp.add(_scroller, gc);

        // Add cancel button
        _cancel = createCancelButton();
        gc.weighty = 0;
        gc.weightx = 0;
        gc.gridy = 1; 
        gc.anchor = GridBagConstraints.CENTER;
        gc.insets = new Insets(5, 5, 5, 5);
        cp.add(_cancel, gc);
    }
    
    protected String getResourcePath() {
        return VmImportProgressDialog.RESOURCES;
    }

    // Add text to our progress window
    public synchronized void append(String s) {
        WmiMathDocumentModel model = (WmiMathDocumentModel)this._compilerInfoField.getModel();    
        // The model is changed only while this write lock is held, and the finally block always
        // releases it, even when an access exception is logged.
        WmiModelLock.writeLock(model, true);    
        try {
            this._compilerInfoField.appendText(s);
            model.update(null);  // assume worst case, everything changed, TODO: optimize this
            // Scrolling is deferred to the event thread so it runs after the view has been laid
            // out with the new paragraph.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (_scroller != null) {
                        JViewport view = _scroller.getViewport();
                        Component viewComponent = view.getView();
                        Rectangle r = new Rectangle();
                    
                        r.x = 0;
                        // The target rectangle starts at the view's current height and is just as
                        // tall. For a view 480 pixels high it covers y = 480 to 960, which lies
                        // below the content, so scrollRectToVisible scrolls as far down as it can
                        // and shows the last line.
                        r.y = viewComponent.getHeight();
                        r.height = viewComponent.getHeight();
                        r.width = viewComponent.getWidth();
                        view.scrollRectToVisible(r);
                    }
                }});
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(model);
        }

        
    }
 
    // Handle closing of dialog
    public void windowClosing(WindowEvent evt) {
        this.handleWindowClosing();
    }

    /**
     * Store reference to engine connection. Use this connection to perform 
     * interrupt. 
     * @param conn
     */
    public void setConenction(VmMathEngine.VmEngineConnection conn) {
        this._connection = conn;
    }

    /**
     * Check if dialog has been interrupted
     * 
     * @return true if the user interupted use of this dialog
     */
    public boolean interrupted() {
        return this._interrupted;
    }

    /**
     * The interrupted flag is set first and unconditionally; the kernel is interrupted only when a
     * connection is stored, its ID is not negative and the proxy returns a connection for that ID.
     */
    public void performInterrupt() {
        this._interrupted = true;
        // Perform interrupt
        if (this._connection != null) {
            int id = this._connection.getKernelID();
            if (id >= 0) {
                KernelConnection kernConn = KernelProxy.getInstance().getKernelConnection(
                        id);
                if (kernConn != null) {
                    kernConn.interrupt();
                }
            }
        }
    }

    // Common code between close via window manager and close via cancel button
    private void handleWindowClosing() {
        // The connection is checked first, so while one is stored, closing the dialog interrupts
        // the kernel even after the import has completed, and the parser is not reset.
        if (this._connection != null) {
            this.performInterrupt();
        } else if (this._resetOnClose) {
            // Reset the parse state and the error pane display
            VmModelicaParser.reset();
        } else {
            // Mark dialog as interrupted so that model gets removed
            this._interrupted = true;
        }
    }

    // Handle cancel button
    @Override
    protected void cancelAction() {
        // The shared closing logic runs before the inherited cancel handling, so the interrupt or
        // reset happens before the dialog's own cancel action.
        this.handleWindowClosing();
        super.cancelAction();
    }

    /**
     * The close message is appended at most once, on the first call, and only when the extracted
     * class is compliant; the button is relabelled on every call once it exists.
     */
    public void setImportComplete() {
        if (! this._resetOnClose) {
            this._resetOnClose = true;
            // Print message to indicate that it's ok to close this dialog
            if (VmExtractModelicaClass.isCompliant()) {
                this.append(mapResourceKey("Import_Modelica_Close_Message"));
            }
        }
        if (this._cancel != null) {
            String caption = mapResourceKey("Import_Modelica_Close_Label");
            this._cancel.setText(caption);
        }
        
    }
    /**
     * Empty bodies satisfy WindowListener; windowClosing is the only window event this dialog acts
     * on.
     */
    public void windowOpened(WindowEvent evt) {
        
    }
    public void windowClosed(WindowEvent evt) {
        
    }
    public void windowIconified(WindowEvent evt) {
        
    }

    public void windowDeiconified(WindowEvent evt) {
        
    }

    public void windowActivated(WindowEvent evt) {
        
    }

    public void windowDeactivated(WindowEvent evt) {
        
    }
    
    /**
     * Console document view that loads the style template into its own model and starts with the
     * "importing" text, all under a single write lock.
     */
    private class ImportTextField extends VmConsolePanel.VmConsoleDocumentView {
        private static final long serialVersionUID = -8081174890461686007L;
        private static final String STYLES_TEMPLATE = "com/tallezo/visualmodeling/application/resources/StylesTemplate.mw";
        
        private ImportTextField() {
            WmiMathDocumentModel model = (WmiMathDocumentModel)this.getModel();
            WmiModelLock.writeLock(model, true);
            try {
                WmiStyleSetParser parser = new WmiStyleSetParser();
                InputStream styleSet = ResourceLoader.getResourceAsStream(STYLES_TEMPLATE);
                // If the template resource cannot be found, parsing is skipped and the initial
                // text is still appended with whatever styles the model already has.
                if (styleSet != null) {
                    parser.parse(new InputStreamReader(styleSet), model, 0);
                }
                this.appendText(RESOURCE_PACKAGE.getStringForKey("Import_Importing"));
                model.update(null);  // assume worst case, everything changed, TODO: optimize this
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } catch (WmiParseException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(model);
            }
        }
        
        @Override
        public int getZoomFactor() {
            return 133;
        }
        
        /**
         * Each call appends a new paragraph holding one text run in the "Line Printed Output"
         * style. The caller must already hold the model's write lock, as append and the
         * constructor both do.
         */
        private void appendText(String s) throws WmiNoWriteAccessException, WmiNoReadAccessException {
            WmiMathDocumentModel model = (WmiMathDocumentModel)this.getModel();
            WmiParagraphModel paragraph = new WmiParagraphModel(model);
            WmiTextModel textModel = new WmiTextModel(model, s);
            textModel.updateFontStyle("Line Printed Output");
            textModel.updateFontStyle("Line Printed Output");
            paragraph.appendChild(textModel);
            model.appendChild(paragraph);
        }

    }
}
