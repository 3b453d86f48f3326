/*
 * Builds a horizontal toolbar for the main view. Three mutually exclusive toggles choose the 2D,
 * 3D or combined display mode. Three more toggles choose the model tray's pane (help, console or
 * diagnostics), and each pane's own controls are visible only while that pane is shown. Clicks on
 * these toggles route through actionPerformed into showHelp, showConsole or showDiagnostics, and
 * each of those updates the toggles, the tray, the visible controls and the stored "infopane"
 * property. initialize must be called after construction to restore the last saved pane; a
 * progress bar at the right end is driven by beginTask, setProgress, endTask and stopProgressBar.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class VmMainViewDisplayControl extends JPanel implements ActionListener
{
    private static final long serialVersionUID = -5896784902970220235L;
    /**
     * Caps how wide BoxLayout may stretch the progress bar; its height stays unbounded and is
     * limited instead by the toolbar's fixed height.
     */
    public static final int MAXIMUM_PROGRESS_BAR_WIDTH = 7200;
    /**
     * Base name of the resource bundle that supplies tooltips, the verbosity level names and the
     * error and warning count messages; it is loaded once into _resources.
     */
    public static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/Components";
    /**
     * Classpath folder searched by installButtonImage; the leading slash makes Class.getResource
     * resolve it from the classpath root rather than relative to this class's package.
     */
    public static final String ICON_PATH = "/com/tallezo/visualmodeling/components/resources/";
    private static final WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    
    /**
     * Property key, under the "mainwindow" section, that records which pane was last shown; the
     * four keys below are the values written to it and read back by initialize.
     */
    public static final String INFO_PANE_KEY = "infopane";
    public static final String CONSOLE_KEY = "console";
    public static final String HELP_WINDOW_KEY = "help";
    public static final String DIAGNOSTICS_KEY = "diagnostics";
    public static final String CLOSED_KEY = "closed";

    
    /**
     * Resource key prefixes for the mode buttons; addToggleButton appends ".tooltip", e.g.
     * "SHOW_2D_VIEW.tooltip".
     */
    private static final String SHOW_2D_BUTTON_KEY = "SHOW_2D_VIEW";
    private static final String SHOW_3D_BUTTON_KEY = "SHOW_3D_VIEW";
    private static final String SHOW_BOTH_BUTTON_KEY = "SHOW_BOTH";
    
    /**
     * Static, so only the first initialize call in the JVM restores the stored pane state,
     * whichever panel instance makes it.
     */
    private static boolean _isInitialized = false;

    /**
     * Appended by installButtonImage to icon names that contain no dot, so "help-selected" loads
     * "help-selected-mac.png" on macOS and "help-selected.png" elsewhere.
     */
    private static String ICON_FILE_SUFFIX = null;
    
    /**
     * Width in pixels of each strut that addSpacer inserts: 1 on macOS, 5 on Windows, 3 on other
     * platforms.
     */
    private static int COMPONENT_SPACER = 0;
    
    /**
     * Runs once at class load, before any constructor, so installButtonImage and addSpacer already
     * see the platform-specific values.
     */
    static 
    {
        if ( RuntimePlatform.isMac() )
        {
            ICON_FILE_SUFFIX = "-mac.png";
        }
        else
        {
            ICON_FILE_SUFFIX = ".png";
            
        }
        
        if ( RuntimePlatform.isMac())
        {
            COMPONENT_SPACER = 1;
        }
        else if ( RuntimePlatform.isWindows() )
        {
            COMPONENT_SPACER = 5;
        }
        else
        {
            COMPONENT_SPACER = 3;
        }
    }
    
    
    private JProgressBar _progressBar = null;
    private VmModelTray _modelTray = null;
    
    private JToggleButton _consoleSelectButton = null;
    private JToggleButton _helpSelectButton = null;
    private JToggleButton _diagnosticsSelectButton = null;
    private JButton _consoleClearButton = null;
    
    /**
     * The selected index of this combo box is the console information level; it is persisted under
     * "system"/"infolevel" and returned by getInfoLevel.
     */
    private JComboBox _consoleVerbosityLevel = null;

    /**
     * Created eagerly and filled in by updateErrorCount and updateWarningCount; shown only while
     * the diagnostics pane is active.
     */
    private JLabel _warningCountLabel = new JLabel( "" );
    private JLabel _errorCountLabel = new JLabel( "" );
    
    /**
     * True when the last reported count was above zero; read by hasDiagnosticWarnings and
     * hasDiagnosticErrors.
     */
    private boolean _hasWarnings = false;
    private boolean _hasErrors = false;
    
    private JButton _checkModel = null;
    private JButton _resetWarnings = null;
    
    /**
     * Assigned by addToggleButton according to the mode it is given, so these stay null until the
     * constructor has added the three mode buttons.
     */
    private JToggleButton _mode2d;
    private JToggleButton _mode3d;
    private JToggleButton _modeBoth;
    /**
     * Puts the three mode toggles in one group, so selecting one of them deselects the other two.
     */
    private ButtonGroup _modeButtonGroup = new ButtonGroup();


    /**
     * Creates every control in left-to-right order, because BoxLayout along X places children in
     * the order they are added. height tracks the tallest preferred height of the help, console
     * and diagnostics toggles and of the progress bar, and it fixes the toolbar's height at the
     * end. All pane-specific controls start hidden; the toggle states set here are provisional
     * until initialize restores the saved pane.
     */
    public VmMainViewDisplayControl( VmModelTray modelTray )
    {
        super();
        
        _modelTray = modelTray;
        int height = 0;     // record the maximum preferred height so that we can size the whole toolbar accordingly
        
        this.setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );

        // Only the mode button that matches the startup mode is preselected; the other two start
        // unselected.
        VisualModelerFrameWindow.DisplayMode startupMode = VisualModelerFrameWindow.getStartupMode();
        
        // add buttons to select 2D/3D/Both views
        this.addToggleButton( SHOW_2D_BUTTON_KEY, VisualModelerFrameWindow.DisplayMode.Display2D,
            startupMode == VisualModelerFrameWindow.DisplayMode.Display2D );
        // The arguments are the tooltip resource prefix, the mode that picks the icons and target
        // field, and whether the button starts selected.
        this.addToggleButton( SHOW_3D_BUTTON_KEY, VisualModelerFrameWindow.DisplayMode.Display3D,
            startupMode == VisualModelerFrameWindow.DisplayMode.Display3D );
        this.addToggleButton( SHOW_BOTH_BUTTON_KEY, VisualModelerFrameWindow.DisplayMode.DisplayBoth,
            startupMode == VisualModelerFrameWindow.DisplayMode.DisplayBoth );
        
        // A strut on each side of a vertical separator visually splits the mode buttons from the
        // pane toggles.
        this.addSpacer();
        
        // separator lines
        this.add( this.createVerticalSeparator() );
        this.addSpacer();
        
        // Help button
        _helpSelectButton = this.createToggleButton( null );
        // Each untitled toggle gets an unselected icon and a selected icon; for toggles,
        // installButtonImage stores the latter as the selected icon, so the artwork follows the
        // toggle state.
        _helpSelectButton.setSelected( false );
        _helpSelectButton.addActionListener( this );
        this.installButtonImage( _helpSelectButton, "help-unselected", false );
        this.installButtonImage(  _helpSelectButton, "help-selected", true );
        this.installTooltip( _helpSelectButton, "help_button_tooltip" );
        height = Math.max( height, _helpSelectButton.getPreferredSize().height );
        this.add( _helpSelectButton );
        
        // Console Button
        _consoleSelectButton = this.createToggleButton( null );
        // The console toggle starts selected because the console is the default pane when no
        // stored state exists.
        _consoleSelectButton.setSelected( true );
        _consoleSelectButton.addActionListener( this );
        this.installButtonImage( _consoleSelectButton, "console-unselected", false );
        this.installButtonImage( _consoleSelectButton, "console-selected", true );
        this.installTooltip( _consoleSelectButton, "console_button_tooltip" );
        height = Math.max( height, _consoleSelectButton.getPreferredSize().height );
        this.add( _consoleSelectButton );
        
        // Advanced Warnings Button
        _diagnosticsSelectButton = this.createToggleButton( null );
        _diagnosticsSelectButton.setSelected( false );
        _diagnosticsSelectButton.addActionListener( this );
        this.installButtonImage( _diagnosticsSelectButton, "diagnostics-unselected", false );
        this.installButtonImage( _diagnosticsSelectButton, "diagnostics-selected", true );
        this.installTooltip( _diagnosticsSelectButton, "diagnostics_button_tooltip" );
        height = Math.max( height, _diagnosticsSelectButton.getPreferredSize().height );
        this.add( _diagnosticsSelectButton );

        this.addSpacer();

        // separator lines
        this.add( this.createVerticalSeparator() );
        this.addSpacer();
        
        // Clear Console Button
        _consoleClearButton = this.createButton( null );
        // For a plain JButton, the "selected" image becomes the pressed icon, since a JButton does
        // not stay selected after a click.
        this.installButtonImage( _consoleClearButton, "clearconsole-unselected", false );
        this.installButtonImage( _consoleClearButton, "clearconsole-selected", true );
        this.installTooltip( _consoleClearButton, "clear_console_button_tooltip" );
        _consoleClearButton.addActionListener( this );
        this.add( _consoleClearButton );
        
        this.addSpacer();

        // Information Level Options
        this.createInfoLevelComboBox();
        // createInfoLevelComboBox assigns _consoleVerbosityLevel, so it has to run before this
        // add.
        this.add( _consoleVerbosityLevel );
        
        this.addSpacer();
        
        // Check Model Button
        _checkModel = this.createButton( null );
        // This name already contains a dot, so no platform suffix is added and the same image is
        // used on every platform; only a normal icon is installed.
        this.installButtonImage( _checkModel, "CheckModel.png", false );
        this.installTooltip( _checkModel, "check_model_tooltip" );
        // The check and reset buttons have their own listeners and do not pass through
        // actionPerformed.
        _checkModel.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                checkModel();
            }
        } );
        
        // Reset Warning Button
        _resetWarnings = this.createButton( null );
        this.installButtonImage( _resetWarnings, "ResetWarnings.png", false );
        this.installTooltip( _resetWarnings, "reset_warnings_tooltip" );
        _resetWarnings.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                resetWarnings();
            }
        } );

        // The diagnostics controls follow the console controls in the same strip; only one of the
        // two groups is visible at a time.
        this.add( _errorCountLabel );
        this.addSpacer();
        this.add( this._warningCountLabel );
        this.addSpacer();
        this.add( _checkModel );
        this.addSpacer();
        this.add( _resetWarnings );
        // The glue takes up any spare width, which pushes the progress bar to the right end of the
        // toolbar.
        this.add( Box.createHorizontalGlue() );
                
        // progress bar
        _progressBar = new JProgressBar();
        // The bar stays hidden until beginTask or setProgress makes it visible.
        _progressBar.setVisible( false );
        _progressBar.setMaximumSize( new Dimension( MAXIMUM_PROGRESS_BAR_WIDTH, Integer.MAX_VALUE ) );
        _progressBar.setAlignmentY( 0.5f );
        // This resets the bar to determinate, value 0 and hidden; _progressBar must already be
        // assigned before this call.
        this.stopProgressBar();
        height = Math.max( height, _progressBar.getPreferredSize().height );
        this.add( _progressBar );

        // lock down the size of the toolbar
        this.setMaximumSize( new Dimension( Integer.MAX_VALUE, height + 2 ) );
        // The maximum and minimum heights are both the tallest measured control plus 2 pixels, so
        // an enclosing layout can stretch the toolbar horizontally but not vertically; e.g. a
        // tallest control of 24 gives a fixed height of 26.
        this.setMinimumSize( new Dimension( 0, height + 2 ) );
        
        // hide the pane-specific controls until their pane is shown
        _consoleClearButton.setVisible( false );
        // updateControls later reveals either the console group or the diagnostics group,
        // depending on which pane is shown.
        _consoleVerbosityLevel.setVisible( false );
        _errorCountLabel.setVisible( false );
        _warningCountLabel.setVisible( false );
        _checkModel.setVisible( false );
        _resetWarnings.setVisible( false );
    }
    
    /**
     * Performs some additional initialization, in particular setting up
     * the state of the infopane from the stored properties.
     */
    public void initialize()
    {
        // The stored value selects the pane: "console", "help" or "diagnostics" call the matching
        // show method, which also writes the value back. "closed" hides the tray and clears all
        // three pane toggles without rewriting the property. Any other non-null value leaves the
        // constructed state untouched, and initialization is still marked as done.
        if ( !_isInitialized )
        {
            String infoPaneState = VmProperties.getProperty( "mainwindow", INFO_PANE_KEY );
            if (infoPaneState != null)
            {
                if ( infoPaneState.equals( CONSOLE_KEY ) )
                {
                    this.showConsole();
                }
                else if ( infoPaneState.equals( HELP_WINDOW_KEY ) )
                {
                    this.showHelp();
                }
                else if ( infoPaneState.equals( DIAGNOSTICS_KEY ) )
                {
                    this.showDiagnostics();
                }
                else if ( infoPaneState.equals( CLOSED_KEY ) )
                {
                    VisualModelerFrameWindow.hideModelTray();
                    _helpSelectButton.setSelected( false );
                    _consoleSelectButton.setSelected( false );
                    _diagnosticsSelectButton.setSelected( false );
                }
            }
            else
            {
                // default is console
                this.showConsole();
            }
            
            _isInitialized = true;
        }
    }


    private void addToggleButton( String resourcePrefix, VisualModelerFrameWindow.DisplayMode mode, boolean selected )
    {
        // Looks up the tooltip as prefix plus ".tooltip", e.g. "SHOW_3D_VIEW" becomes
        // "SHOW_3D_VIEW.tooltip".
        String tooltip = _resources.getStringForKey( resourcePrefix + ".tooltip" );

        JToggleButton button = this.createToggleButton( null );
        // The button joins the exclusive group and the panel before it is selected, so selecting
        // it deselects any earlier member.
        _modeButtonGroup.add( button );
        button.setToolTipText( tooltip );
        this.add( button );
        button.addActionListener( this );
        // Only a true flag is applied; a false flag leaves the new button in its default
        // unselected state.
        if ( selected )
        {
            button.setSelected( true );
        }
        // A mode outside these three branches gets no icons and is stored in none of the three
        // mode fields.
        if ( mode == VisualModelerFrameWindow.DisplayMode.Display2D )
        {
            this.installButtonImage( button, "2d-unselected", false );
            this.installButtonImage( button, "2d-selected", true );
            _mode2d = button;
        }
        else if ( mode == VisualModelerFrameWindow.DisplayMode.Display3D )
        {
            this.installButtonImage( button, "3d-unselected", false );
            this.installButtonImage( button, "3d-selected", true );
            _mode3d = button;
        }
        else if ( mode == VisualModelerFrameWindow.DisplayMode.DisplayBoth )
        {
            this.installButtonImage( button, "both-unselected", false );
            this.installButtonImage( button, "both-selected", true );
            _modeBoth = button;
        }
    }


    /**
     * A null title produces a text-less button, and prepareButton then gives it the borderless
     * icon-button styling.
     */
    private JButton createButton( String title )
    {
        JButton button = null;
        if ( title != null )
        {
            button = new JButton( title );
        }
        else
        {
            button = new JButton();
        }

        // Only titled buttons keep a painted border.
        this.prepareButton( button, title != null );
        return button;
    }


    private JToggleButton createToggleButton( String title )
    {
        JToggleButton button = null;
        if ( title != null )
        {
            button = new JToggleButton( title );
        }
        else
        {
            button = new JToggleButton();
        }

        this.prepareButton( button, title != null );
        return button;
    }


    /**
     * Centers the button vertically in the row. Untitled buttons get no painted border, an empty
     * border of 1 pixel left and right and 1 pixel top and bottom on macOS or 2 elsewhere, and
     * BasicButtonUI in place of the current look and feel's delegate.
     */
    private void prepareButton( AbstractButton button, boolean hasTitle )
    {
        button.setAlignmentY( Component.CENTER_ALIGNMENT );
        button.setBorderPainted( hasTitle );
        if ( !hasTitle )
        {
            int horizontalPadding = ( RuntimePlatform.isMac() ? 1 : 1 );
            int verticalPadding = ( RuntimePlatform.isMac() ? 1 : 2 );
            Border blankSpace = BorderFactory.createEmptyBorder( verticalPadding, horizontalPadding, verticalPadding, horizontalPadding );
            // The empty border is set before setUI; because it is not a UIResource, installing the
            // new UI keeps it.
            button.setBorder( blankSpace );
            button.setUI( new BasicButtonUI() );
        }
    }


    /**
     * Resolves the file name, loads it from ICON_PATH and installs it as the normal icon or as the
     * selected/pressed icon. For example, on Windows "2d-selected" becomes
     * "/…/resources/2d-selected.png". If the resource is not found, the button keeps whatever icon
     * it already had.
     */
    private void installButtonImage( AbstractButton button, String fileName, boolean selected )
    {
        ImageIcon icon = null;

        // Any dot counts as an explicit extension, so such a name is used as given.
        if ( fileName.indexOf( "." ) < 0 )
        {
            fileName += ICON_FILE_SUFFIX;
        }

        URL iconURL = this.getClass().getResource( ICON_PATH + fileName );
        if ( iconURL != null )
        {
            icon = new ImageIcon( iconURL );
        }
        if ( icon != null )
        {
            if ( selected )
            {
                // Toggle buttons show the image while selected; plain buttons show it only while
                // being pressed.
                if ( button instanceof JToggleButton )
                {
                    button.setSelectedIcon( icon );
                }
                else
                {
                    button.setPressedIcon( icon );
                }
            }
            else
            {
                button.setIcon( icon );
            }
        }
    }
    
    
    private void installTooltip( JComponent component, String resourceKey )
    {
        // A null lookup result leaves the component's existing tooltip unchanged.
        String tooltip = this.mapResourceKey( resourceKey );
        if ( tooltip != null )
        {
            component.setToolTipText( tooltip );
        }
    }


    private void createInfoLevelComboBox()
    {
        // The "INFOLEVELS" resource string is split into tokens, one combo entry per token in
        // order, so each entry's index is its information level.
        StringTokenizer tokenizer = StringTools.createStringTokenizer( this.mapResourceKey( "INFOLEVELS" ) );
        String[] levels = new String[tokenizer.countTokens()];
        for ( int i = 0; i < levels.length; i++ )
        {
            levels[i] = tokenizer.nextToken();
        }

        _consoleVerbosityLevel = this.createComboBox( levels );

        // The stored level, which defaults to 1, is clamped to the last entry. For example, with 3
        // levels and a stored value of 5 the index becomes 2. With no tokens the index becomes -1,
        // which leaves nothing selected.
        int infoLevel = Math.min( levels.length - 1, VmProperties.getIntProperty( "system", "infolevel", 1 ) );
        // The saved level is applied before the listener is attached, so restoring it does not
        // write it back.
        _consoleVerbosityLevel.setSelectedIndex( infoLevel );
        this.installTooltip( _consoleVerbosityLevel, "InfoLevel_Tooltip_Message" );

        _consoleVerbosityLevel.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Every change of selection persists the new index at once, so the level survives
                // a restart.
                VmProperties.setIntProperty( "system", "infolevel", _consoleVerbosityLevel.getSelectedIndex() );
            }
        } );
    }


    private JComboBox createComboBox( Object[] items )
    {
        // Creates a combo box over the given items, vertically centered in the row.
        JComboBox comboBox = new JComboBox( items );
        comboBox.setAlignmentY( Component.CENTER_ALIGNMENT );

        // mac look and feel
        comboBox.putClientProperty( "JComboBox.isSquare", Boolean.TRUE );
        // These client properties are hints read by the macOS look and feel.
        comboBox.putClientProperty( "JComponent.sizeVariant", "small" );

        // limit its height
        comboBox.setMaximumSize( new Dimension( comboBox.getPreferredSize().width, Integer.MAX_VALUE ) );

        // The maximum width is pinned to the preferred width, so BoxLayout does not stretch the
        // combo box horizontally.
        return comboBox;
    }


    private void addSpacer()
    {
        this.add( Box.createHorizontalStrut( COMPONENT_SPACER ) );
    }


    public String mapResourceKey( String key )
    {
        // Public, so other code can look up strings in this component resource bundle; all tooltip
        // and message lookups in this class go through here.
        return _resources.getStringForKey( key );
    }
    
    
    /**
     * Names the pane whose controls updateControls should show; Help has no controls of its own,
     * so it hides both groups.
     */
    protected enum Controls
    {
        Help,
        Console,
        Diagnostics;
    }
    
    
    private JSeparator createVerticalSeparator()
    {
        JSeparator toReturn;

         toReturn = new JSeparator( SwingConstants.VERTICAL );
        
        // Centers the separator vertically in the row.
        toReturn.setAlignmentY( Component.CENTER_ALIGNMENT );
        
        // limit the height of the separator
        toReturn.setMaximumSize( new Dimension( toReturn.getPreferredSize().width + 3, Integer.MAX_VALUE ) );
        
        // Its width is capped at the preferred width plus 3 while its height is left unbounded, so
        // it fills the toolbar's fixed height without widening.
        return toReturn;
    }


    private void updateControls(Controls controls)
    {
        // At most one group is visible: Console shows the clear button and verbosity combo,
        // Diagnostics shows the counts and the check and reset buttons, and Help shows neither.
        boolean showConsoleControls = controls == Controls.Console;
        boolean showDiagnosticsControls = controls == Controls.Diagnostics;
        
        _consoleClearButton.setVisible( showConsoleControls );
        _consoleVerbosityLevel.setVisible( showConsoleControls );
        
        _errorCountLabel.setVisible( showDiagnosticsControls );
        _warningCountLabel.setVisible( showDiagnosticsControls );
        _checkModel.setVisible( showDiagnosticsControls );
        _resetWarnings.setVisible( showDiagnosticsControls );
    }
    
    
    public void beginTask()
    {
        // Reveals the bar if it is hidden and switches it to the indeterminate animation, since no
        // progress value is known yet.
        if ( !_progressBar.isVisible() )
        {
            // if the task is foreground (i.e. progress bar isn't already 
            // visible, then display the progress bar
            _progressBar.setVisible( true );
        }
        _progressBar.setIndeterminate( true );
    }
    
    
    public void endTask()
    {
        // Stops the animation and fills the bar to 100, the top of a new JProgressBar's default
        // 0–100 range, but leaves the bar visible until stopProgressBar hides it.
        _progressBar.setIndeterminate( false );
        _progressBar.setValue( 100 );
    }
    
    
    public void setProgress( int value )
    {
        // Shows the bar and switches to determinate mode; the value is read against the default
        // 0–100 range, and the bar's range model clamps out-of-range values.
        if ( !_progressBar.isVisible() )
        {
            _progressBar.setVisible( true );
        }
        
        _progressBar.setIndeterminate( false );
        _progressBar.setValue( value );
    }
    
    
    public void stopProgressBar()
    {
        // Returns the bar to its idle state, determinate at 0 and hidden, so the next beginTask or
        // setProgress starts from empty.
        _progressBar.setIndeterminate( false );
        _progressBar.setValue( 0 );
        _progressBar.setVisible( false );
    }
    
    
    public int getInfoLevel()
    {
        // Returns -1 when the combo box has no selection.
        return _consoleVerbosityLevel.getSelectedIndex();
    }

    
    public void trayClosed()
    {
        // Clears only the console and help toggles; the diagnostics toggle and the stored pane
        // property are left as they are.
        _consoleSelectButton.setSelected( false );
        _helpSelectButton.setSelected( false );
    }
    
    
    /**
     * Update the "current mode" buttons to reflect the display mode passed in.
     * 
     * @param mode The new display mode
     */
    public void updateDisplayModeSelectors(final VisualModelerFrameWindow.DisplayMode mode)
    {
        // Selecting one member of the button group deselects the other two. Any mode other than 2D
        // or 3D selects the "both" button.
        Runnable r = new Runnable() {
            public void run()
            {
                // Holds the component tree lock while the selection changes.
                synchronized (getTreeLock()) {
                    switch(mode) {
                    case Display2D:
                        _mode2d.setSelected(true);
                        break;
                    case Display3D:
                        _mode3d.setSelected(true);
                        break;
                    default:
                        _modeBoth.setSelected(true);
                        break;
                    }
                }
            }
        };
        // Runs at once on the event dispatch thread; from any other thread the update is queued
        // with invokeLater, so the call may return before the buttons change.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }


    /**
     * Handles the mode buttons and pane toggles. By the time this runs, a clicked toggle has
     * already flipped, so isSelected reports its new state. The pane-toggle section runs for every
     * event, including mode clicks. Example: the console is the only pane shown and the user
     * clicks its toggle; it becomes unselected, showConsole is skipped, no toggle remains
     * selected, so the tray is hidden and "closed" is stored.
     */
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();

        // process the mode buttons
        if ( src == this._mode2d )
        {
            // The explicit setSelected calls after each mode change keep the three buttons in the
            // same exclusive state that the group enforces.
            VisualModelerFrameWindow.setDisplayMode( VisualModelerFrameWindow.DisplayMode.Display2D );
            this._mode3d.setSelected( false );
            this._modeBoth.setSelected( false );
            this._mode2d.setSelected( true );
            
        }
        else if ( src == this._mode3d )
        {
            VisualModelerFrameWindow.setDisplayMode( VisualModelerFrameWindow.DisplayMode.Display3D );
            this._mode2d.setSelected( false );
            this._modeBoth.setSelected( false );
            this._mode3d.setSelected( true );
        }
        
        else if ( src == this._modeBoth )
        {
            VisualModelerFrameWindow.setDisplayMode( VisualModelerFrameWindow.DisplayMode.DisplayBoth );
            this._mode2d.setSelected( false );
            this._mode3d.setSelected( false );
            this._modeBoth.setSelected( true );
        }
        
        
        // process the tray buttons
        
        boolean consoleSelected = _consoleSelectButton.isSelected();
        // Snapshot after the click; if none of the three is selected, the tray is hidden at the
        // end of this method.
        boolean helpSelected = _helpSelectButton.isSelected();
        boolean diagnosticsSelected = _diagnosticsSelectButton.isSelected();
        boolean trayBeingShown = consoleSelected || helpSelected || diagnosticsSelected;
        
        if ( src == _consoleSelectButton )
        {
            // Only a selection opens a pane; deselecting is handled by the hide step below.
            if ( consoleSelected )
            {
                this.showConsole();
            }
        }
        else if ( src == _helpSelectButton )
        {
            if ( helpSelected )
            {
                this.showHelp();
            }
        }
        else if ( src == _diagnosticsSelectButton )
        {
            if ( diagnosticsSelected )
            {
                this.showDiagnostics();
            }
        }
        else if ( src == _consoleClearButton )
        {
            // Clearing the console leaves the tray and toggle state unchanged.
            VisualModelerFrameWindow.clearConsole();
        }
        
        // This also runs when a mode button is clicked while the tray is closed, rewriting
        // "closed" without changing anything visible.
        if ( !trayBeingShown )
        {
            VisualModelerFrameWindow.hideModelTray();
            VmProperties.setProperty( "mainwindow", INFO_PANE_KEY, CLOSED_KEY );
        }
    }
    

    public void updateErrorCount( int errorCount )
    {
        // A count of exactly 1 uses the singular message and any other count, including 0, uses
        // the plural one. "%1" is replaced by the number, e.g. 3 turns "%1" into "3" in the
        // error_count_message text.
        String key = ( errorCount == 1 ) ? "one_error_message" : "error_count_message" ;
        String errorString = this.mapResourceKey( key );
        errorString = errorString.replace( "%1", Integer.toString( errorCount ) );
        _errorCountLabel.setText( errorString );
        // Only a positive count marks errors as present.
        _hasErrors = errorCount > 0;
    }
    
    
    public void updateWarningCount( int warningCount )
    {
        String key = ( warningCount == 1 ) ? "one_warning_message" : "warning_count_message" ;
        String warningString = this.mapResourceKey( key );
        warningString = warningString.replace( "%1", Integer.toString( warningCount ) );
        _warningCountLabel.setText( warningString );
        // Only a positive count marks warnings as present.
        _hasWarnings = warningCount > 0;
    }
    
    
    public boolean hasDiagnosticWarnings()
    {
        return _hasWarnings;
    }

    
    public boolean hasDiagnosticErrors()
    {
        return _hasErrors;
    }


    /**
     * Ensures the help panel has content before the tray is shown. Each show method follows the
     * same order: show the tray, select exactly one pane toggle, switch the tray's content, update
     * the pane controls, and persist the pane key.
     */
    public void showHelp()
    {
        VmHelpPanel.getInstance().ensureMinimalHelpContent();
        VisualModelerFrameWindow.showModelTray();
        _helpSelectButton.setSelected( true );
        _consoleSelectButton.setSelected( false );
        _diagnosticsSelectButton.setSelected( false );
        _modelTray.showHelp();
        this.updateControls( Controls.Help );
        VmProperties.setProperty( "mainwindow", INFO_PANE_KEY, HELP_WINDOW_KEY );
    }
    
    
    /**
     * Same sequence as showHelp, but for the console; it is also the default pane chosen by
     * initialize when nothing is stored.
     */
    public void showConsole()
    {
        VisualModelerFrameWindow.showModelTray();
        _helpSelectButton.setSelected( false );
        _consoleSelectButton.setSelected( true );
        _diagnosticsSelectButton.setSelected( false );
        _modelTray.showConsole();
        this.updateControls( Controls.Console );
        VmProperties.setProperty( "mainwindow", INFO_PANE_KEY, CONSOLE_KEY );
    }

    
    /**
     * Same sequence as showHelp, but for the diagnostics pane, which reveals the error and warning
     * counts and the check and reset buttons.
     */
    public void showDiagnostics()
    {
        VisualModelerFrameWindow.showModelTray();
        _helpSelectButton.setSelected( false );
        _consoleSelectButton.setSelected( false );
        _diagnosticsSelectButton.setSelected( true );
        _modelTray.showDiagnostics();
        this.updateControls( Controls.Diagnostics );
        VmProperties.setProperty( "mainwindow", INFO_PANE_KEY, DIAGNOSTICS_KEY );
    }
    
    
    private void checkModel()
    {
        // The active document is cast to WmiMathDocumentView; models that are not a
        // VmDocumentModel are left alone.
        WmiMathDocumentView view = (WmiMathDocumentView) VisualModelerFrameWindow.getActiveDocument();
        WmiModel model = view.getModel();
        if ( model instanceof VmDocumentModel )
        {
            // The read lock is taken before the try, so the finally block releases only a lock
            // that was actually acquired.
            WmiModelLock.readLock( model, true );
            try
            {
                VmDiagnosticsTest.runDiagnostics( (VmDocumentModel)model );
            }
            catch ( WmiNoReadAccessException e )
            {
                // A read-access failure during diagnostics is logged, and the lock is still
                // released.
                WmiErrorLog.log( e );
            }
            finally
            {
                WmiModelLock.readUnlock( model );
            }
        }
    }
    
    
    private void resetWarnings()
    {
        // Takes a write lock because submodel attributes may change. The loop visits only direct
        // children of the document model. It clears the skip-diagnostics flag on each VmSubmodel
        // that has it set, calls update once if anything changed, and then reruns diagnostics
        // either way. For example, 2 flagged submodels among 5 children give 2 attribute writes
        // and one update.
        WmiMathDocumentView view = (WmiMathDocumentView) VisualModelerFrameWindow.getActiveDocument();
        WmiModel model = view.getModel();
        if ( model instanceof VmDocumentModel )
        {
            VmDocumentModel vmModel = (VmDocumentModel)model;
            WmiModelLock.writeLock( vmModel, true );
            try
            {
                boolean changed = false;
                int count = vmModel.getChildCount();
                for( int current = 0; current < count; current++ )
                {
                    WmiModel child = vmModel.getChild( current );
                    if ( child instanceof VmSubmodel )
                    {
                        VmSubmodel submodel = (VmSubmodel)child;
                        VmSubmodel.VmSubmodelAttributeSet attr = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
                        // The cheaper read-side attributes decide whether a write is needed;
                        // writes go through getAttributes and setAttributes.
                        if ( attr.getSkipDiagnostics() )
                        {
                            attr = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributes();
                            attr.setSkipDiagnostics( false );
                            submodel.setAttributes( attr );
                            changed = true;
                        }
                    }
                }
                if ( changed )
                {
                    vmModel.update( null );
                }
                // Diagnostics rerun even when nothing changed, so the counts are refreshed on
                // every reset.
                VmDiagnosticsTest.runDiagnostics( (VmDocumentModel)model );
            }
            catch ( WmiNoReadAccessException e )
            {
                WmiErrorLog.log( e );
            }
            catch ( WmiNoWriteAccessException e )
            {
                WmiErrorLog.log( e );
            }
            catch ( WmiNoUpdateAccessException e )
            {
                WmiErrorLog.log( e );
            }
            finally
            {
                // The write lock is released on every path, including when access exceptions are
                // caught and logged.
                WmiModelLock.writeUnlock( vmModel );
            }
        }
    }
}
