package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.help.VmHelpLauncher;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.event.ActionEvent;

// Diagnostic test for connections that are not attached at both ends.  Besides
// removing or disabling the connection, the message provides access to a help topic
// describing the warning.

public class VmDanglingConnectionTest
    extends VmDiagnosticsTest {

    // the ID of the command to stub in for the benefit of the help file
    protected final static String STUB_COMMAND_NAME = "Dangling.Connection.Warning.Help";

    private static VmDanglingConnectionTest _instance = null;

    /**
     * Registers the dangling connection test as a subsystem test, if it
     * has not been registered yet.
     */
    public static void activateTest() {
        // Registers the test once; the constructor stores itself in _instance and registers
        // itself, so later calls do nothing.
        if (_instance == null) {
            new VmDanglingConnectionTest();
        }
    }

    
    private VmDanglingConnectionTest() {
        _instance = this;
        addSubsystemTest(this);
    }
    
    /**
     * Checks each active connection in the subsystem and adds a warning message
     * for every connection that lacks a pin at one end or whose start and end
     * pins are the same.
     * 
     * @throws WmiNoReadAccessException 
     */
    @Override
    protected void runSubsystemTest(VmSubmodel subsystem)
        throws WmiNoReadAccessException {
        // Get the connections that are defined in the model
        VmDiagramModel canvas = subsystem.getDiagramCanvas();
        // Only direct children of the diagram canvas are checked; connections inside nested
        // subsystems are found when those subsystems are tested.
        int countModelItems = canvas.getChildCount();
        
        // go through all of the model items and check the ones that are connections
        for ( int i = 0; i < countModelItems; i++ ) {
            WmiModel child = canvas.getChild(i);
            if ( child instanceof VmConnectionModel ) {
            	VmConnectionModel connection = (VmConnectionModel)child;
                String startPinName = connection.getStartPinName();
                String endPinName = connection.getEndPinName();
                WmiAttributeSet attribs = child.getAttributesForRead();
                // Connections without a ConnectionAttributeSet are treated as active. Missing
                // pins, or a start pin equal to the end pin, count as dangling.
                if ( (!(attribs instanceof VmConnectionModel.ConnectionAttributeSet)
                     || ((VmConnectionModel.ConnectionAttributeSet)attribs).isActive()) 
                     && (startPinName == null || endPinName == null
                         ||  startPinName.equals(endPinName)) ) {
                    // this is a dangling connection
                    String portName = startPinName == null ? endPinName : startPinName;
                    // make sure that at least one pin is assigned
                    if ( portName != null ) {
                        // No message is added when both pins are null or when the canvas parent is
                        // not a subsystem.
                        WmiCompositeModel parent = canvas.getParent();
                        if ( parent instanceof VmSubmodel ) {
                            String subsystemName = ((VmSubmodel)parent).getModelName();
                            String resourceName = getResource("Dangling_Connection_Warning", new String[] {subsystemName,
                                                                                                          portName});
                            String[] pinNames = VmDiagnosticTools.findReferences(subsystem);
                            // Changes the array in place so that sources and location point at the
                            // pin, for example "Main.Sub" becomes "Main.Sub.p".
                            addPinName(pinNames, portName);
                            String location = VmDiagnosticTools.getLocation((VmDocumentModel)subsystem.getDocument(),
                                                                            pinNames);
                            VmDiagnosticsMessage danglingMsg =
                                VmDiagnosticsMessage.addMessage((VmDocumentModel)subsystem.getDocument(),
                                                                resourceName, location);
                            danglingMsg.setSources(pinNames);
                            danglingMsg.addFix(new VmRemoveConnectionFix(connection));
                            danglingMsg.addFix(new VmDisableConnectionFix(connection));
                            danglingMsg.addFix(new VmConnectionHelpFix());
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the pin to every reference path; a null array is left as it is.
     */
    private void addPinName(String[] restOfMessage,
                                 String pin) {
        if ( restOfMessage != null ) {
            int numMsgs = restOfMessage.length;
            for ( int j = 0; j < numMsgs; j++ ) {
                restOfMessage[j] = restOfMessage[j] + '.' + pin;    
            }
        }
    }

    /**
     * Creates a diagnostic fix that removes the associated connection
     * from its parent.
     */
    private static class VmRemoveConnectionFix
        extends VmDiagnosticFix {

		private static final long serialVersionUID = 8775117951932888627L;
		
		private VmConnectionModel _connection;

        private VmRemoveConnectionFix(VmConnectionModel connection) {
            super("Remove_connection_message");

            _connection = connection;
        }

        public void actionPerformed(ActionEvent e) {
            VmDocumentModel document = (VmDocumentModel)_connection.getDocument();
            WmiModelLock.writeLock(document, true);
            try {
                // Get the handle to the parent so that we know which one to remove
                WmiCompositeModel parentComp = _connection.getParent();
                int index = -1;
                if ( parentComp != null ) {
                    // A connection that was already detached gives index -1 and nothing is
                    // removed, but the document is still updated and diagnostics run again.
                    index = parentComp.indexOf(_connection);
                }
                // If there is a parent, remove this connection
                if ( index >= 0 ) {
                    parentComp.removeChild(index);
                }

                document.update(getResource("Remove_connection_undo"));
                
                VmDiagnosticsTest.runDiagnostics(document);
            } catch (WmiNoReadAccessException wre) {
                WmiErrorLog.log(wre);
            } catch (WmiNoWriteAccessException e1) {
                WmiErrorLog.log(e1);
            } catch (WmiNoUpdateAccessException e2) {
                WmiErrorLog.log(e2);
            } catch (WmiModelIndexOutOfBoundsException e3) {
                WmiErrorLog.log(e3);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        }
    }

    /**
     * Creates a diagnostic fix that disable's the associated connection
     * and runs the diagnostics again
     */
    private static class VmDisableConnectionFix
        extends VmDiagnosticFix {

		private static final long serialVersionUID = 8775117951932888627L;
		
		private VmConnectionModel _connection;

        private VmDisableConnectionFix(VmConnectionModel connection) {
            super("Disable_connection_message");

            _connection = connection;
        }

        public void actionPerformed(ActionEvent e) {
            VmDocumentModel document = (VmDocumentModel)_connection.getDocument();
            WmiModelLock.writeLock(document, true);
            try {
                // Set the active attribute for this connection to be 'false'
                _connection.addAttribute(VmConnectionModel.ACTIVE_KEY, false);

                document.update(getResource("Disable_connection_undo"));
                
                VmDiagnosticsTest.runDiagnostics(document);
            } catch (WmiNoReadAccessException wre) {
                WmiErrorLog.log(wre);
            } catch (WmiNoWriteAccessException e1) {
                WmiErrorLog.log(e1);
            } catch (WmiNoUpdateAccessException e2) {
                WmiErrorLog.log(e2);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        }
    }

    /**
     * Creates a diagnostic fix that opens the help topic
     * for dangling connections
     */
    private class VmConnectionHelpFix
        extends VmDiagnosticFix {

		private static final long serialVersionUID = -137817433716293409L;
		
        private VmConnectionHelpFix() {
            super("Connection_help_message");

            // create the associated command
            new VmConnectionHelpCommand();
        }

        public void actionPerformed(ActionEvent e) {
            VmHelpLauncher helpCommand =
                (VmHelpLauncher)WmiCommand.getCommandProxy("Help.Launch").getInstance();
            WmiMathDocumentModel document =
                (WmiMathDocumentModel)VisualModelerFrameWindow.getActiveDocument().getModel();
            helpCommand.displayHelpWindow(document, "errorMessage/danglingConnection",
                                          STUB_COMMAND_NAME);
        }
            
        protected class VmConnectionHelpCommand
            extends WmiCommand {

            /**The serial version UID of the class.**/
             private static final long serialVersionUID = -1986639348335640019L;

            protected VmConnectionHelpCommand() {
                super(STUB_COMMAND_NAME);
            }

            @Override
            public void doCommand(ActionEvent actionEvent) 
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
            	VmConnectionHelpFix.this.actionPerformed(actionEvent);
                
            }

            protected String getResourcePath() {
                return null;
            }

            public boolean isEnabled(WmiView context) {
                return true;
            }
        }
    }
}
