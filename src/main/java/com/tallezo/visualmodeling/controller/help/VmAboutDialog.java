/*
 * Supplies product-specific values to the shared about dialog: name, icon path, version numbers, a
 * kernel ID read from the engine connection, and a build ID read by reflection. addToolboxVersion
 * runs a blocking engine query through ToolboxInfoRequest, walks the returned tree and adds one
 * label for each matching toolbox. Help strings come from a resource package that getResources
 * loads on first use; the trademark and build ID labels both go through it. The license labels are
 * set blank rather than filled.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.activation.WmiAboutDialog;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.connection.VmMathEngine;

import java.awt.Font;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VmAboutDialog extends WmiAboutDialog {
    private static final String HELP_ABOUT_TRADEMARKS = "Help.About.Trademarks";

    private static final long serialVersionUID = -4859037961462572195L;

    /**
     * Build ID reported when the build constants class cannot be loaded or its field cannot be
     * read.
     */
    private static final int defaultBuildId = 9999999;

    private static final String PRODUCT_NAME = "MapleSim";

    private static final String BUILD_ID_KEY = "Help.About.BuildID";

    private static final String RESOURCE_PATH = "com.tallezo.visualmodeling.controller.help.resources.Help";

    /**
     * Shared by all dialogs, and null until getResources first runs.
     */
    private static WmiResourcePackage resources = null;

    public static final String ICON_PATH = "/com/tallezo/visualmodeling/application/resources/AppIconLarge.png";

    public static final String MAPLESIM_FULL_VERSION_NUMBER = "5";

    private static final int MAPLESIM_MAJOR_VERSION_NUMBER = 5;

    /**
     * Derived from the major version number, so with 5 the title shows "5" and cannot drift away
     * from it.
     */
    private static final String MAPLESIM_TITLE_VERSION_NUMBER = Integer.toString( MAPLESIM_MAJOR_VERSION_NUMBER );

    private static WmiResourcePackage getResources() {
        if ( resources == null ) {
            // load the help resource package lazily on first use
            resources = WmiResourcePackage.getResourcePackage( RESOURCE_PATH );
        }
        return resources;
    }


    public VmAboutDialog( Frame parent ) {
        super( parent );
    }


    @Override
    protected String getProductName() {
        return PRODUCT_NAME;
    }


    @Override
    protected String getIconPath() {
        return ICON_PATH;
    }


    @Override
    protected int getMajorVersionNumber() {
        return MAPLESIM_MAJOR_VERSION_NUMBER;
    }


    @Override
    protected String getTitleVersionNumber() {
        return MAPLESIM_TITLE_VERSION_NUMBER;
    }


    @Override
    protected int getKernelID() {
        // A connection is taken only to read the kernel ID and is released straight away, so every
        // call pairs getConnection with release.
        VmMathEngine.VmEngineConnection engineConnection = VmMathEngine.getConnection();
        int kernelID = engineConnection.getKernelID();
        engineConnection.release();
        return kernelID;
    }


    @Override
    protected String getFullVersionNumber() {
        return MAPLESIM_FULL_VERSION_NUMBER;
    }


    @Override
    protected String getDateString() {
        // update these for release builds
        return "November 29 2011";
    }


    @Override
    protected void addToolboxVersion( JPanel mainPanel ) {

        // getKernelID opens and releases its own engine connection; the request then evaluates
        // against that kernel.
        ToolboxInfoRequest request = new ToolboxInfoRequest(
                getKernelID() );
        // process runs the evaluation; the result that update stores is what getToolboxInfo
        // returns below.
        request.process();

        // we may not always get a result here
        Dag result = (Dag) request.getToolboxInfo();
        // Each level is checked before use. The top node must be type 29 and its first child type
        // 30; otherwise no toolbox section is added at all.
        if ( result != null && result.getType() == 29 ) {
            Dag entry = result.getChild( 0 );
            if ( entry != null && entry.getType() == 30 ) {
                Dag[] children = entry.getChildrenAsArray();
                if ( children != null ) {
                    // The spacer is added whenever the child array exists, even when it is empty,
                    // while the bold heading needs at least one child.
                    mainPanel.add( Box.createVerticalStrut( 5 ) );
                    if ( children.length > 0 ) {
                        WmiDialogLabel label = createLabel( "ABOUT_Toolbox_IDs_Label" );
                        label.setFont( label.getFont().deriveFont( Font.BOLD ) );
                        mainPanel.add( label );
                    }

                    // list the toolboxes whose name starts with "maplesim N" but is not exactly "maplesim N"
                    String partialVersion = "maplesim " + String.valueOf( getMajorVersionNumber() ); //$NON-NLS-1$
                    for ( Dag child : children ) {
                        // Each toolbox entry is read by position: child 0 holds the name and child
                        // 2 the build ID. Entries whose name comes back null are skipped.
                        String toolboxName = child.getChild( 0 ).getData();
                        if ( toolboxName != null ) {
                            String lowerName = toolboxName.toLowerCase();
                            if ( !lowerName.equals( partialVersion )
                                    && lowerName.startsWith( partialVersion ) ) {

                                String childBuildId = child.getChild( 2 ).getData();
                                mainPanel.add( createLabel( toolboxName + " Build ID " + childBuildId ) ); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void processMaplesys() {
        // the license labels are left blank in this dialog
        license0Label = createLabel( "" );
        license2Label = createLabel( "" );
        return;
    }


    @Override
    protected JLabel getTradmarkLabel() {
        // The text comes from the lazily loaded help resources under the trademarks key.
        return createLabel( getResources().getStringForKey( HELP_ABOUT_TRADEMARKS ) );
    }


    @Override
    protected List<WmiDialogLabel> prependAdditionalBuildLabels() {
        // The static lookup runs again each time these labels are built.
        int buildId = getBuildId();

        List<WmiDialogLabel> additionalLabels = new LinkedList<WmiDialogLabel>();
        // The build ID is substituted into the Help.About.BuildID resource string as its single
        // argument; for example, with no build constants class it is 9999999.
        String buildIdText = mapResource( getResources(), BUILD_ID_KEY, new String[] { String.valueOf( buildId ) } );
        WmiDialogLabel buildIdLabel = createLabel( buildIdText );
        additionalLabels.add( buildIdLabel );

        return additionalLabels;
    }


    /**
     * Reads the int field CHANGE_NUMBER from a build constants class found by name at run time, so
     * this code does not need that class when compiling. A missing class returns the default
     * without logging. A missing or inaccessible field is logged and also returns the default. A
     * field that exists but is not an int returns the default silently.
     */
    public static int getBuildId() {
        int result = defaultBuildId;
        try {
            Class<?> buildClass = Class.forName( "com.tallezo.visualmodeling.client.VmBuildConstants" ); //$NON-NLS-1$
            Field field = buildClass.getDeclaredField( "CHANGE_NUMBER" ); //$NON-NLS-1$
            Class<?> type = field.getType();
            if ( type == Integer.TYPE ) {
                result = field.getInt( field );
            }
        }
        catch ( ClassNotFoundException e ) {
            // the build constants class is not present; keep the default build ID
        }
        catch ( NoSuchFieldException e ) {
            WmiErrorLog.log( e );
        }
        catch ( IllegalAccessException e ) {
            WmiErrorLog.log( e );
        }
        return result;
    }

    /**
     * Queries the engine for the toolbox version information
     */
    protected static class ToolboxInfoRequest extends BlockingEvaluation {
        /**
         * Null until update stores a result, and it can stay null; addToolboxVersion checks for
         * that case.
         */
        Object info;

        protected ToolboxInfoRequest( int kernelID ) {
            // Binds the request to the given kernel; the second argument is passed as null.
            super( kernelID, null );
        }


        protected String getCommand() {
            return "kernelopts(toolboxversion);"; //$NON-NLS-1$
        }


        public Object getToolboxInfo() {
            return info;
        }

        /* (non-Javadoc)
         * @see com.tallezo.client.BlockingEvaluation#update()
         */
        protected void update() {
            // Keeps the engine's result so that getToolboxInfo can hand it out after process.
            info = getResult();
        }
    };
}
