package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.connection.VmDagAdjustor;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteManager;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmModelicaUrlHandler;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.worksheet.util.WmiWorksheetUrlBrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class VmModelicaImportPalette extends VmDecoratedPalette
{
    private static final long serialVersionUID = -8410872384220409630L;
    private static final Icon MODELICA_IMPORT_PALETTE_ICON = WmiComponentUtil.getImageIcon("com/tallezo/visualmodeling/components/resources/import_16.png"); //$NON-NLS-1$
    private static final BasicButtonUI customButtonUI = new ImportButtonUI();

    private Map<String,Set<String>> _mapping = null;
    private Map<String,VmModelInfo> _infoMapping = null;

    // Use the Modelica URL handler.
    static {
        // URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
        // Error, so loading this class fails if another factory has already been installed.
        URL.setURLStreamHandlerFactory(new VmModelicaUrlHandler());
    }

    public VmModelicaImportPalette(String resourceName, String resourcePath, VmModelicaLibrary lib, VmDockPanel dockPanel)
    {
        super(resourceName, resourcePath, lib, dockPanel);
    }

    public Icon getIcon()
    {
        return MODELICA_IMPORT_PALETTE_ICON;
    }

    protected void populateButtonPanel()
    {
        // Deferred to the Swing event thread, so the buttons are built after the caller returns,
        // not during construction.
        SwingUtilities.invokeLater(new ResourceLoader());
    }

    protected void loadHierarchy()
    {
        // Both maps are rebuilt from scratch on each call, so a reload drops entries that are no
        // longer in the manifest.
        _mapping = new HashMap<String,Set<String>>();
        _infoMapping = new HashMap<String,VmModelInfo>();

        for (Iterator i = _lib.getPaletteManifest(); i.hasNext();)
        {
            String key = (String)(i.next());
            // A manifest entry with a space carries qualifier words before the dotted name, such
            // as "partial model A.B.C"; the info is stored under the last word only, "A.B.C".
            if (key.indexOf(" ") > 0) //$NON-NLS-1$
            {
                // A space at position 0 fails the "> 0" test, so such a key is inserted verbatim,
                // with no info.
                VmModelInfo info = new VmModelInfo(key);
                key = key.substring(key.lastIndexOf(" ") + 1); //$NON-NLS-1$
                _infoMapping.put(key, info);
            }
            insert(key, _mapping);
        }
    }

    /**
     * Registers item under every dotted prefix, so each ancestor maps to its direct children. For
     * example, "A.B.C" adds "A.B.C" under "A.B", "A.B" under "A", and "A" under the root key "".
     */
    private void insert(String item, Map<String,Set<String>> mapping)
    {
        int pos = item.lastIndexOf("."); //$NON-NLS-1$

        // A leading dot (pos 0) stops the climb, so ".X" is stored directly under the root.
        while (pos > 0)
        {
            String key = item.substring(0, pos);
            Set<String> list = mapping.get(key);
            
            if (list == null)
            {
                // TreeSet keeps the children sorted, which fixes the order in which the palette
                // buttons are laid out.
                list = new TreeSet<String>();
                mapping.put(key, list);
            }

            // The check is redundant with Set.add but harmless; duplicate manifest entries still
            // produce one child.
            if (!list.contains(item))
            {
                list.add(item);
            }
            
            item = key;
            pos = item.lastIndexOf("."); //$NON-NLS-1$
        }
      
        // The empty-string key always ends up holding the top-level names, even when the item has
        // no dot at all.
        Set<String> list = mapping.get(""); //$NON-NLS-1$
            
        if (list == null)
        {
            list = new TreeSet<String>();
            mapping.put("", list); //$NON-NLS-1$
        }

        if (!list.contains(item))
        {
            list.add(item);
        }
    }

    private void installDragListener(VmButton button)
    {
        if (_dockPanel != null)
        {
            VmPaletteManager pm = _dockPanel.getPaletteManager();

            if (pm != null)
            {
                VmPaletteButtonDnDManager dndManager = pm.getDndManager();
                if (dndManager != null)
                {
                    dndManager.installDragGestureListener(button);
                }
            }
        }
    }

    /**
     * Returns false when the item or any enclosing package is marked "info", or when the item is
     * partial or of a type other than model, class, block, connector or record. Items with no info
     * entry are accepted. The lib argument is not read.
     */
    private boolean modelingComponent(VmModelicaLibrary lib, String item)
    {
        boolean result = true;
        boolean found = false;
        VmModelInfo info = null;

        String key = item;
        
        // Climbs from the item to its outermost prefix, for example "A.B.C", then "A.B", then "A",
        // checking each level for the "info" flag.
        while (key.length() > 0)
        {
            info = _infoMapping.get(key);
            
            if (info != null && info._info)
            {
                result = false;
                found = true;
                break;
            }
            
            int pos = key.lastIndexOf("."); //$NON-NLS-1$
            
            if (pos > 0)
            {
                key = key.substring(0, pos);
            }
            else
            {
                break;
            }
        }

        if (!found)
        {
            // Only the item's own entry is checked here; a partial or non-model ancestor does not
            // reject it.
            info = _infoMapping.get(item);
            
            if (info != null)
            {
                if (info._partial)
                {
                    result = false;
                }
                else
                {
                    // _type stays null when the description has no plain type word, so this equals
                    // call would then throw.
                    String type = info._type;
                    
                    if (type.equals("model") || type.equals("class") || type.equals("block") ||
                        type.equals("connector") || type.equals("record")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    {
                        ; // continue and accept
                    }
                    else
                    {
                        // any other type is rejected
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Model traverser that substitutes constant references with their values.  The
     * restrictions on this means that only fully qualified references work.  Two qualified
     * references are currently acceptable.  Either the reference is qualified to another
     * model, or qualified to a model component; all other qualified references result in
     * no change.
     *
     * This is looking for constant references that look like <model>.<constant> or
     * <component>.<constant> ONLY.  More specific components are too hard to calculate at this
     * top level.
     *
     * This isn't fully correct, as the model in the first case is assumed to be in the same namespace
     * as the model.
     */
    private static class ConstantResolver extends VmDagAdjustor
    {
        /**
         * Debugging switch for the resolver
         */
        private static final boolean DEGBUG_CONSTANT_RESOLVER = false;
        
        private VmIconModel _component;

        /**
         * Create the resolver
         * @param component the component in the diagram that is containing this model
         */
        ConstantResolver(VmIconModel component)
        {
            _component = component;
        }

        @Override
        protected Dag postfixUpdate(Dag node)
        {
            Dag result = node;
            // Type 8 is treated here as a name node whose data holds the identifier text; other
            // node types pass through unchanged.
            if (node.getType() == 8)
            {
                String identifier = node.getData();
                // Only dotted names with a non-empty prefix are resolved; "x" and ".x" are left as
                // they are.
                if (identifier.lastIndexOf(".") > 0) //$NON-NLS-1$
                {
                    Dag alternate = resolve(identifier);
                    if (alternate != null)
                    {
                        result = alternate;
                    }
                }
            }
            
            return result;
        }

        /**
         * Identify the (potential) constant identifier and return an Dag that represents the
         * value if one is defined, otherwise null
         * @param identifier the (supposed) qualified constant reference
         * @return the DAG representing the value, or null if no adjustment is necessary
         */
        private Dag resolve(String identifier)
        {
            Dag result = null;
            // Splits at the last dot, so "A.B.c" gives the prefix "A.B" and the postfix "c".
            int pos = identifier.lastIndexOf(".");

            String prefix = identifier.substring(0, pos);
            String postfix = identifier.substring(pos+1);
            
            VmDocumentModel doc = (VmDocumentModel)_component.getDocument();
            // Held across both lookups; the finally block releases it even when a read fails.
            WmiModelLock.readLock(doc, true);

            try
            {
                Dag constant = null;
                // A submodel name wins over a component with the same name in the diagram.
                VmSubmodel model = getSubmodel(prefix);
                if (model != null)
                {
                    // ok, so the prefix is a model in the current namespace
                    constant = resolveConstant(model, postfix);
                }
                else    // check if its a component in the current diagram that refers to a model
                {
                     VmIconModel component = getComponent(prefix);
                     if (component != null)
                     {
                        constant = resolveConstant(component, postfix);
                     }
                }
                if (constant != null)
                {
                    result = constant;
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.readUnlock(doc);
            }            
            return result;
        }

        /**
         * Get a submodel with name pathName
         * @param pathName the submodel name
         * @return the VmSubmodel or null if one could not be found...
         *         note that it could return null even if the reference is valid if
         *         no such submodel exists
         * @throws WmiNoReadAccessException if the document could not be read
         */
        private VmSubmodel getSubmodel(String pathName) throws WmiNoReadAccessException
        {
            VmDocumentModel doc = (VmDocumentModel)_component.getDocument();
            return doc.getSubmodel(pathName);
        }

        /**
         * Find a component in the current diagram that holds an instance of a submodel with the
         * name "pathName".  This is harder than the submodel case, since the reference before
         * the dot is actually just a name.
         * @param pathName the proposed instance of the model to check
         * @return the icon model or null if one does not exist
         * @throws WmiNoReadAccessException if the document for the component could not be read
         */
        private VmIconModel getComponent(String pathName)
            throws WmiNoReadAccessException
        {
            // Assumes the component sits directly in a VmDiagramModel; any other parent fails the
            // cast.
            VmDiagramModel diagram = (VmDiagramModel)_component.getParent();
            return diagram.findComponent(pathName);
        }

        /**
         * Resolve a potential constant, by looking in a submodel for the "name".
         * @param model the submodel in which we want to look
         * @param name the name of the constant (or, hopefully, value since we call this after resolving what
         *                would be the namespace segment.)
         * @return the Dag representing the constant value, or null if one could not be found
         * @throws WmiNoReadAccessException if the model could not be read correctly
         */
        private Dag resolveConstant(VmSubmodel model, String name)
            throws WmiNoReadAccessException
        {
            Dag result = null;

            VmSubmodel.VmModelParameter constant = model.getConstant(name);
            if (constant != null)
            {
                result = constant.getValue();
            }

            return result;
        }
        
        /**
         * Resolve a potential constant, by looking in a submodel for the "name".
         * @param component the icon model in the current diagram representing a submodel (maybe)
         * @param name the name of the constant (or, hopefully, value since we call this after resolving what
         *                would be the namespace segment.)
         * @return the Dag representing the constant value, or null if one could not be found
         * @throws WmiNoReadAccessException if the model could not be read correctly
         */
        private Dag resolveConstant(VmIconModel component, String name)
            throws WmiNoReadAccessException
        {
            Dag result = null;
            VmSubmodel model = getSubmodel(component.getModelName());
            if (model != null)
            {
                result = resolveConstant(model, name);
            }
            return result;
        }
    }

    protected class VmModelInfo
    {
        protected String _type;
        protected boolean _encapsulated = false;
        protected boolean _partial = false;
        protected boolean _info = false;

        /**
         * Scans whitespace-separated words, skipping any that contain a dot (the qualified name).
         * When several plain words remain, the last one that is not a known flag becomes _type.
         */
        protected VmModelInfo(String description)
        {
            StringTokenizer tokens = new StringTokenizer(description);

            while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken();
                if (token.indexOf(".") < 0) //$NON-NLS-1$
                {
                    if (token.equals("encapsulated")) //$NON-NLS-1$
                    {
                        _encapsulated = true;
                    }
                    else if (token.equals("partial")) //$NON-NLS-1$
                    {
                        _partial = true;
                    }
                    else if (token.equals("info")) //$NON-NLS-1$
                    {
                        _info = true;
                    }
                    else
                    {
                        _type = token;
                    }
                }
            }
        }
    }

    // private class to load the Modelica Namespace and display a single namespace at a time.
    private class ResourceLoader implements Runnable
    {
        // Run on the Swing thread.
        public void run()
        {
            if (_lib != null)
            {
                load();
            }
        }

        // Load namespace hierarchy from model resources.
        public void load()
        {
            Container content = getContent();
            _buttonPanel.removeAll();

            loadHierarchy();
            // The root key lists the top-level names; when it is absent, no buttons are added.
            Set<String> map = _mapping.get(""); //$NON-NLS-1$

            if (map != null)
            {
                // A single top-level package is skipped and its children are shown directly, so
                // the palette does not open on one lone button.
                if (map.size() == 1)
                {
                    String key = map.iterator().next();
                    // This can be null when the single root entry has no children, and then
                    // nothing is added.
                    map = _mapping.get(key);
                }
                // Layout content panel to accept button panel.
                content.setLayout(new GridBagLayout());
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.weightx = 1.0;
                constraints.weighty = 0.0;
                constraints.gridy = 0;
                constraints.gridx = 0;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.anchor = GridBagConstraints.WEST;

                if (map != null)
                {
                    for (String key : map)
                    {
                        int pos = key.lastIndexOf("."); //$NON-NLS-1$
                        String item = (pos > 0) ? key.substring(pos + 1) : key;
                        boolean isPackage = false;

                        // Having children marks the key as a package unless its info names some
                        // other type. A key with children whose type is, for example, "model" is
                        // then shown as a component button.
                        if (_mapping.containsKey(key))
                        {
                            isPackage = true;
                            VmModelInfo info = _infoMapping.get(key);
                            if (info != null)
                            {
                                String type = info._type;
                                isPackage = type != null && type.equals("package"); //$NON-NLS-1$
                            }
                        }

                        if (isPackage)
                        {
                            VmPackageButton button = new VmModelicaImportPackageButton(key, item, _lib, _dockPanel, null);
                            content.add(button, constraints);
                            // Each button takes the next grid row, giving one full-width column.
                            constraints.gridy++;
                        }
                        else if (modelingComponent(_lib, key))
                        {
                            // make a model
                            VmButton button = new VmModelicaImportModelButton(_lib, key, item, _dockPanel);
                            installDragListener(button);
                            content.add(button, constraints);
                            constraints.gridy++;
                        }
                    }
                }
            }

            // Update button panel on swing thread.
            synchronized (getTreeLock())
            {
                _buttonPanel.revalidate();
            }
        }
    } 

    protected static class ImportButtonUI extends BasicButtonUI
    {
        /**
         * Adjust the button properties
         * @param button the button to be adjusted
         */
        public void installUI(JComponent button)
        {
            super.installUI(button);
            AbstractButton abstractButton = (AbstractButton) button;
            abstractButton.setRolloverEnabled(true);
            abstractButton.setOpaque(false);
            abstractButton.setBorderPainted(false);
            
            if (RuntimePlatform.isMac())
            {
                abstractButton.setMargin(new Insets(2, 10, 2, 10));

            }
            else
            {
                abstractButton.setMargin(new Insets(0, 10, 0, 10));

            }
        }

        /**
         * Paint the button
         * @param g the graphics context to use for painting
         * @param c the object that is to be painted
         */
        public void paint(Graphics g, JComponent c)
        {
            AbstractButton button = (AbstractButton)c;
            ButtonModel model = button.getModel();
            
            String text = button.getText();

            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            // With the shift offset reset, getTextShiftOffset stays 0 and pressed text does not
            // move.
            clearTextShiftOffset();

            boolean fill = model.isSelected() || model.isRollover() || ( model.isArmed() && model.isPressed());
            if(fill)
            {
                // If the button is depressed, dropped, selected, or has the 
                // mouse on it, fill it.
                g2d.setColor(new Color(149,163,185));
                // The width and height are reduced by 1 so the rounded outline stays inside the
                // component bounds.
                g2d.fillRoundRect(0,0,button.getWidth()-1, button.getHeight()-1, 20, 20);
            }

            // get layout
            Rectangle paintViewR = new Rectangle();
            Insets paintViewInsets = button.getInsets();
            paintViewR.x = paintViewInsets.left;
            paintViewR.y = paintViewInsets.top;
            paintViewR.width = button.getWidth() - (paintViewInsets.right + paintViewR.x);
            paintViewR.height = button.getHeight() - (paintViewInsets.bottom + paintViewR.y);

            Rectangle iconR = new Rectangle();
            Rectangle textR = new Rectangle();
            
            // The horizontal alignment and text position are forced to LEFT and RIGHT, placing the
            // icon left of the text whatever the button settings say.
            SwingUtilities.layoutCompoundLabel(
                                               button,
                                               button.getFontMetrics(button.getFont()),
                                               button.getText(),
                                               button.getIcon(),
                                               button.getVerticalAlignment(),
                                               SwingConstants.LEFT,
                                               button.getVerticalTextPosition(),
                                               SwingConstants.RIGHT,
                                               paintViewR,
                                               iconR,
                                               textR,
                                               (button.getText() == null ? 0 : button.getIconTextGap())
                                               );
            
            // Draw the Icon
            if(button.getIcon() != null)  {
                paintIcon(g, c, iconR);
            }
            
            // Draw the text
            if(fill) {
                g2d.setColor(Color.WHITE);
            } else {
                if (button.isEnabled()) {
                    g2d.setColor(new Color(66,66,66));
                } else {
                    g2d.setColor(new Color(172,175,181));
                }
            }
            
            paintText(g, 
                    button, 
                    textR, 
                    text
                    );
        }
        
        protected void paintText(Graphics g, AbstractButton b, 
                Rectangle textR, String text)
        {
            g.setFont(b.getFont());
            
            int x;
            int y;

            x = textR.x + getTextShiftOffset();
            // The baseline is placed 3 pixels above the bottom of the text rectangle rather than
            // taken from the font ascent.
            y = textR.y + textR.height - 3;
            
            g.drawString(text, x, y);
            
        }
    }    
    
    private class VmModelicaImportPackageButton extends VmPackageButton
    {
        private static final long serialVersionUID = 6690216429456468220L;
             
        public VmModelicaImportPackageButton(String name, String text, VmModelicaLibrary lib, VmDockPanel dockPanel, WmiResourcePackage resourceManager)
        {
            super(name, text, lib, dockPanel, resourceManager);
        }

        @Override
        protected void populateButtonPanel()
        {
            Container content = getContent();

            // Layout content panel to accept button panel.
            content.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weightx = 1.0;
            constraints.weighty = 0.0;
            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.WEST;
    
            // The children are looked up by the resource name, which is the full dotted key passed
            // as the name when the button was made.
            Set<String> list = _mapping.get(getResourceName());

            if (list != null)
            {
                for (String key : list)
                {
                    int pos = key.lastIndexOf("."); //$NON-NLS-1$
                    String item = (pos > 0) ? key.substring(pos + 1) : key;
    
                    boolean isPackage = false;
    
                    if (_mapping.containsKey(key))
                    {
                        isPackage = true;
                        VmModelInfo info = _infoMapping.get(key);
                        if (info != null)
                        {
                            String type = info._type;
                            isPackage = type != null && type.equals("package"); //$NON-NLS-1$
                        }
                    }
    
                    if (isPackage)
                    {
                        VmPackageButton button = new VmModelicaImportPackageButton(key, item, _lib, _dockPanel, null);
                        content.add(button, constraints);
                        constraints.gridy++;
                    }
                    else if (modelingComponent(_lib, key))
                    {
                        // make a model
                        VmButton button = new VmModelicaImportModelButton(_lib, key, item, _dockPanel);
                        installDragListener(button);
                        content.add(button, constraints);
                        constraints.gridy++;
                    }
                }
            }
        }
    }

    private class VmModelicaImportModelButton extends VmButton
    {
        private static final long serialVersionUID = -2191826738661230255L;

        private boolean _hasHelp = false;

        /**
         * Create a button
         * @param lib - the library object that contains this button
         * @param modelName - the name of the model that this button represents
         * @param label - the text shown on the button
         * @param dockPanel - the dockpanel where this button lives
         */
        public VmModelicaImportModelButton(VmModelicaLibrary lib, String modelName, String label,
                                     VmDockPanel dockPanel)
        {
            super(lib, modelName, null, dockPanel);
            setText(label);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            try
            {
                // Help is offered only when an HTML page named after the model exists; an
                // IOException leaves it off.
                InputStream helpStream = VmModelicaLibrary.getInputStream(_name + ".html"); //$NON-NLS-1$
                _hasHelp = helpStream != null;
                if (helpStream != null)
                {
                    helpStream.close();
                }
            }
            catch (IOException ignore)
            {
                // ignore
            }
        }

        @Override
        protected void configureButton(BufferedImage image)
        {
            // This replaces the image-based setup, so the button shows text only and keeps a mouse
            // listener for its popup menu.
            MouseListener menuHandler = new MouseListener();
            addMouseListener(menuHandler);
        }

        /**
         * Show the help page for this button's model
         */
        private void showHelp()
        {
            String uri = VmHelpPanel.createURIFromModelName(getModelName());
            if (uri != null)
            {
                WmiWorksheetUrlBrowser browser = new WmiWorksheetUrlBrowser();
                browser.launchBrowser(uri);
            }
            else
            {
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmModelicaImportPalette.class, 
                        "Unabled to find help page for " + getModelName() + ". Possible that help pages were not extracted from the msimlib.");
            }
        }

        /**
         * Add this button to the palette's favorite panel
         */
        private void addToFavorites()
        {
            // Nothing is added to the favorites when the library has no icon image for the model.
            BufferedImage image = _lib != null ? _lib.getIconImage(_name): null;
            if (image != null)
            {
                VmButton button = new VmButton(_lib, _name, image, _dockPanel);
                _dockPanel.addButtonToFavorites(button);
            }
        }

        /**
         * Open the model as a new model
         */
        private void openAsModel()
        {
            VmDocumentModel model = VmFileNewModel.createNewModel();

            // The whole restructuring of the new document happens under one write lock, released
            // in finally.
            WmiModelLock.writeLock(model, true);

            try
            {
                VmSubmodel submodel = null;

                // The library model is inserted first; any existing "Main" is then removed so the
                // renamed submodel can take that name without a clash.
                if (_lib.insertLibraryModel(model, _name, false) != null)
                {
                    submodel = model.getSubmodel("Main"); //$NON-NLS-1$

                    if (submodel != null)
                    {
                        model.removeChild(submodel);
                    }
                }
                int pos = _name.lastIndexOf("."); //$NON-NLS-1$
                // The document is named after the last segment, so "A.B.C" gives "C".
                model.setModelName((pos > 0) ? _name.substring(pos + 1) : _name);
                submodel = model.getSubmodel(_name);

                if (submodel != null)
                {
                    submodel.setModelName("Main"); //$NON-NLS-1$
                    submodel.addAttribute("library", false); //$NON-NLS-1$
                    int index = model.indexOf(submodel);

                    // The new Main is swapped into child slot 0, and the former first child is
                    // moved to the slot Main left. Later code may expect the main submodel to come
                    // first.
                    if (index != 0)
                    {
                        WmiModel child = model.getChild(0);
                        model.replaceChild(submodel, 0);
                        model.replaceChild(child, index);
                    }
                    model.updateGlobalParameters(null);
                }
                // These resolve steps run even when no submodel was found.
                VmModelReader.resolveSubsystemParameters(model);
                VmModelReader.resolveIcons(model);
                VmModelReader.resolveSimulationSettings(model);
                // move the constants into the parameter list
                if (submodel != null)
                {
                    VmSubmodel.VmSubmodelAttributeSet attrSet = (VmSubmodel.VmSubmodelAttributeSet)(submodel.getAttributes());
                    List constants = attrSet.getConstants();
                    if (constants != null)
                    {
                        List parameters = attrSet.getParameters();
                        if (parameters == null)
                        {
                            parameters = new ArrayList();
                        }

                        // The constants are appended after the existing parameters, so they appear
                        // in the parameter list.
                        parameters.addAll(constants);
                        attrSet.setParameters(parameters);
                        submodel.setAttributes(attrSet);
                    }
                }
                // resolve constant references in the model
                if (submodel != null)
                {
                    // Run after the constants are merged, so references in component overrides are
                    // replaced by the constant values.
                    resolveConstants(submodel);
                }
                VmMapleSimVersionInfo version = VmMapleSimVersionInfo.getDefaultVersion();
                version.markUpdated();
                model.setVersionInfo(version);
                model.update(null);
                // Marks the new document as unmodified, so closing it at once does not prompt to
                // save.
                model.documentSaved();

                VisualModelerFrameWindow.updateActiveDocumentTitle();
                WmiMathDocumentView activeDocumentView = WmiMathDocumentView.getActiveDocumentView();
                if (activeDocumentView != null)
                {
                    activeDocumentView.grabFocus();
                }

                VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();

                if (window != null)
                {
                    window.addResults(model.getResults());
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoWriteAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (IOException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiNoUpdateAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (WmiModelIndexOutOfBoundsException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.writeUnlock(model);
            }
        }

        /**
         * Go through the diagram in a submodel and resolve any constant references in the
         * any of the components placed in it
         * @param model the submodel containing the diagram
         * @throws WmiNoReadAccessException if the diagram could not be read
         * @throws WmiNoWriteAccessException if the diagram could not be written
         */
        private void resolveConstants(VmSubmodel model)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            VmDiagramModel diagram = model.getDiagramCanvas();
            int count = diagram.getChildCount();
            for (int child = 0; child < count; child++)
            {
                WmiModel component = diagram.getChild(child);
                if (component instanceof VmIconModel)
                {
                    resolveConstants((VmIconModel)component);
                }
            }
        }

        /**
         * Adjust the overrides in a component to have constant expressions evaluated to
         * actual values.
         * @param component the component in the diagram to be checked
         * @throws WmiNoReadAccessException if the icon could not be read
         * @throws WmiNoWriteAccessException if the icon could not be written
         */
        private void resolveConstants(VmIconModel component)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            VmIconModel.VmIconAttributeSet attrSet = (VmIconModel.VmIconAttributeSet)component.getAttributes();

            updateList(component, attrSet.getOverrides());
            component.setAttributes(attrSet);
        }

        /**
         * Update the expressions in the list of model properties
         * @param component the component whose properties are updated
         * @param list the list to be checked/updated
         * @throws WmiNoReadAccessException if the list could not be read from
         */
        private void updateList(VmIconModel component, List<? extends VmSubmodel.VmModelProperty> list)
            throws WmiNoReadAccessException
        {
            ConstantResolver resolver = new ConstantResolver(component);
            if (list != null)
            {
                for (VmSubmodel.VmModelProperty property : list)
                {
                    Dag expr = property.getValue();
                    if (expr != null)
                    {
                        Dag updated = resolver.update(expr);
                        // The resolver returns the same instance when nothing changed; the value
                        // is written back only when it was replaced.
                        if (updated != expr)
                        {
                            property.setValue(updated);
                        }
                    }
                }
            }
        }
        
        public void updateUI()
        {
            VmExampleButton.ExampleButtonUI ui = null;
            Object uiObject = getUI();
            
            // An example button UI is kept as set; any other UI is replaced by the shared import
            // style.
            if(uiObject instanceof VmExampleButton.ExampleButtonUI)
              {
                // An example button UI is kept as it is.
                ui = (VmExampleButton.ExampleButtonUI)uiObject;
              }
            
            if(ui == null)
              {
                // Any other UI is replaced by the import button UI.
                super.setUI((ButtonUI)customButtonUI);
              }
        }
        
        public void setUI(ButtonUI ui)
        {
            if(ui instanceof VmExampleButton.ExampleButtonUI)
              {
                super.setUI(ui);
              }
            else
              {
                super.setUI((ButtonUI)customButtonUI);
              }
        }
        
        @Override
        protected JPopupMenu createPopupMenu()
        {
            WmiResourcePackage manager = WmiResourcePackage.getResourcePackage("com/tallezo/visualmodeling/components/resources/VmPalettes"); //$NON-NLS-1$
            JPopupMenu popupMenu = new JPopupMenu();

            if (_hasHelp)
            {
                JMenuItem helpItem = addMenuItem(popupMenu, "ModelicaHelp", manager);
                if (helpItem != null)
                {
                    helpItem.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent ae)
                        {
                            showHelp();
                        }
                    });
                }
            }

            JMenuItem addItem = addMenuItem(popupMenu, "AddFavorites", manager);
            if (addItem != null)
            {
                addItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        addToFavorites();
                    }
                });
            }

            JMenuItem openItem = addMenuItem(popupMenu, "OpenModelicaModel", manager);
            if (openItem != null)
            {
                openItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        openAsModel();
                    }
                });
            }

            return popupMenu;
        }

        private JMenuItem addMenuItem(JPopupMenu popupMenu, String menuKey, WmiResourcePackage manager)
        {
            JMenuItem result = null;
            String label = manager.getStringForKey(menuKey + ".menuitem");
            char mnem = 0;

            if (label != null)
            {
                // A "~" marks the mnemonic as the next character. For example, "~Open" gives the
                // mnemonic 'O' and the label "Open". A trailing "~" would make charAt throw.
                int mnemPos = label.indexOf("~"); //$NON-NLS-1$
                if (mnemPos >= 0)
                {
                    mnem =  label.charAt(mnemPos + 1);
                    label = label.replaceAll("~", "");
                }

                result = new JMenuItem(label);
                popupMenu.add(result);
                // Mnemonics are not set on Mac, though the "~" is still removed from the label.
                if (!RuntimePlatform.isMac() && mnemPos >= 0)
                {
                    result.setMnemonic(mnem);
                }
            }

            return result;
        }
    }
} // class VmModelicaImportPalette
