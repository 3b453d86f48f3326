/*
 * Compares English and Japanese property files between an older and a newer source tree, and
 * reports Japanese entries that are missing, identical to the English, or possibly left behind
 * after the English changed. main first shows a modal dialog that stores the two tree roots in
 * static fields. loadResources then walks both trees while a log window lists each file, and every
 * matching file is parsed into a ResourceFile that registers itself in a static map keyed by
 * absolute path. analyzeFiles reads that map, groups the up to four files that share a
 * package-relative base name, and prints a count per group and, for short lists, each warning.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.mathdoc.dialog.WmiSpringUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class LocalizationAssistant
{
    public static void main(String[] args)
    {
        // A failure here only prints a stack trace, and the dialogs still open with whatever look
        // and feel was already in effect.
        String lookAndFeel = UIManager.getSystemLookAndFeelClassName();
        try
        {
            UIManager.setLookAndFeel(lookAndFeel);
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(InstantiationException e)
        {
            e.printStackTrace();
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch(UnsupportedLookAndFeelException e)
        {
            e.printStackTrace();
        }
        // The dialog is modal and makes itself visible in its constructor, so this call blocks
        // until OK or Cancel disposes it. Only OK assigns the two static locations.
        new SandboxSelectionDialog();
        // Cancel or closing the window leaves both locations null, so the program ends here.
        if(_sandboxFromLocation == null || _sandboxToLocation == null)
        {
            System.exit(0);
        }
        // Loading must come first because analyzeFiles reads only the files that ResourceFile
        // constructors registered during loading.
        LocalizationAssistant.loadResources();
        LocalizationAssistant.analyzeFiles();
    }

    /**
     * Loads the older tree before the newer one into the same ResourceFile registry, with one
     * shared tracker window. notifyComplete turns its Cancel button, which exits the program while
     * loading, into an OK button that only closes the window.
     */
    private static void loadResources()
    {
        // create a dumb feedback boundary and get it to watch the resource loading
        ResourceTracker tracker = new ResourceTracker();
        
        ArrayList fromEn = new ArrayList();
        LocalizationAssistant.loadFiles(tracker, new File(_sandboxFromLocation), fromEn);
        
        ArrayList toEn = new ArrayList();
        LocalizationAssistant.loadFiles(tracker, new File(_sandboxToLocation), toEn);

        
        tracker.notifyComplete();
    }

    /**
     * Walks the tree depth-first and parses each English or Japanese localized file as it is
     * found. listFiles returns null for a path that is not a readable directory, and such a path
     * is then skipped.
     */
    private static void loadFiles(final ResourceTracker tracker, File searchFile, List<File> filesToLoad)
    {
        File[] children = searchFile.listFiles();
        if(children == null)
        {
            return;
        }
        for(File f : children)
        {
            if(f.isDirectory())
            {
                LocalizationAssistant.loadFiles(tracker, f, filesToLoad);
            }
            else
            {
                String fName = f.getName();
                // Only these two suffixes are kept, and any other file is ignored.
                if(fName.endsWith("_Localized_en.properties") || fName.endsWith("_Localized_ja.properties"))
                {
                    filesToLoad.add(f);
                    tracker.log(f.getAbsolutePath());
                    // The new object is not kept here. Its constructor stores it in the static
                    // registry, where analyzeFiles finds it again by this same absolute path.
                    new ResourceFile(f.getAbsolutePath());
                }
            }
        }

    }

    /**
     * Builds a map from each group's base name to its warnings, prints the summary to standard
     * output and returns the map. Groups without warnings get no entry.
     */
    private static Map<String, List<ResourceWarning>> analyzeFiles()
    {

        Map<String, List<ResourceWarning>> resources = new HashMap<String, List<ResourceWarning>>();

        Map<String, FileGroup> mapping = new HashMap<String, FileGroup>();
        for(String fName : ResourceFile.getFiles())
        {
            // Each path is classified by two flags: a path under the older root is the old
            // version, otherwise the new one, and the _ja suffix marks Japanese, otherwise
            // English.
            boolean newVersion = true;
            boolean english = true;

            if(fName.startsWith(_sandboxFromLocation))
            {
                newVersion = false;
            }

            if(fName.endsWith("_Localized_ja.properties"))
            {
                english = false;
            }

            // Strips the sandbox prefix and the locale suffix so that the same bundle in both
            // trees gets the same key. For example, c:\a\src\com\...\Foo_Localized_en.properties
            // becomes com\...\Foo. The marker is searched with a backslash, so a path without it
            // keeps its full name and forms a group of its own.
            String reducedName = fName;
            int cut = fName.indexOf("com\\tallezo");
            if(cut >= 0)
            {
                reducedName = reducedName.substring(cut);
                cut = reducedName.indexOf("_Localized");
                if(cut >= 0)
                {
                    reducedName = reducedName.substring(0, cut);
                }
            }

            // A group is created the first time its base name is seen. A later file of the same
            // language and version overwrites the path already stored in the group.
            FileGroup group = mapping.get(reducedName);
            if(group == null)
            {
                group = new FileGroup();
                mapping.put(reducedName, group);
            }

            if(newVersion)
            {
                if(english)
                {
                    group._toEnPath = fName;
                }
                else
                {
                    group._toJaPath = fName;
                }
            }
            else
            {
                if(english)
                {
                    group._fromEnPath = fName;
                }
                else
                {
                    group._fromJaPath = fName;
                }
            }
        }

        for(String name : mapping.keySet())
        {
            FileGroup group = mapping.get(name);
            ResourceFile toEn = null;
            ResourceFile fromEn = null;
            ResourceFile toJa = null;
            ResourceFile fromJa = null;
            if(group._toEnPath != null)
            {
                toEn = ResourceFile.getResourceFile(group._toEnPath);
            }
            if(group._fromEnPath != null)
            {
                fromEn = ResourceFile.getResourceFile(group._fromEnPath);
            }

            if(group._toJaPath != null)
            {
                toJa = ResourceFile.getResourceFile(group._toJaPath);
            }

            if(group._fromJaPath != null)
            {
                fromJa = ResourceFile.getResourceFile(group._fromJaPath);
            }

            // ResourceFile does not override equals, so this compares references. Because the old
            // and new paths of a group always differ, the test holds whenever a newer English file
            // exists, and that file's keys drive the comparison.
            if((fromEn == null || !fromEn.equals(toEn)) && toEn != null)
            {
                // A key found only in the older English file is never walked, so it produces no
                // warning.
                for(String resourceName : toEn._indexMapping.keySet())
                {
                    String currentEn = toEn.getValue(resourceName);
                    String staleEn = null;
                    if(fromEn != null)
                    {
                        staleEn = fromEn.getValue(resourceName);
                    }

                    String currentJa = null;
                    if(toJa != null)
                    {
                        currentJa = toJa.getValue(resourceName);
                    }

                    String staleJa = null;
                    if(fromJa != null)
                    {
                        staleJa = fromJa.getValue(resourceName);
                    }

                    /*
                     * We have four sources of information: most recent English,
                     * previous English, most recent Japanese, and previous
                     * Japanese. There are four general possibillities:
                     * 
                     * (1) The translation is missing or identical to the English.
                     * 
                     * (2) The resource is unchanged -- leave it alone
                     * 
                     * (3) The resource has already been updated.
                     * 
                     * (4) The resource is not up to date.
                     * 
                     * A warning is raised for possibillities (1) & (4).
                     */
                    boolean warn = false;
                    // A missing older English value counts as unchanged. Example: currentEn "Save
                    // all", staleEn "Save", and staleJa equal to currentJa. The Japanese exists
                    // and differs from the English, the English changed, but the Japanese did not,
                    // so case (4) warns. Had the Japanese also changed, case (3) would apply and
                    // nothing would be reported.
                    if(currentJa == null || currentJa.equals(currentEn))
                    {
                        // case (1)
                        warn = true;
                    }
                    else if(staleEn == null || staleEn.equals(currentEn))
                    {
                        // case (2)
                    }
                    else if(staleJa != null && staleJa.equals(currentJa))
                    {
                        // case (4)
                        warn = true;
                    }
                    else
                    {
                        // case (3)
                    }
                    // The list is created on the first warning of a group, so each warning is
                    // stored under the group's reduced base name.
                    if(warn)
                    {
                        ResourceWarning warning = new ResourceWarning();
                        warning._key = resourceName;
                        warning._en = currentEn;
                        warning._ja = currentJa;
                        List<ResourceWarning> warningList = resources.get(name);
                        if(warningList == null)
                        {
                            warningList = new ArrayList<ResourceWarning>();
                            resources.put(name, warningList);
                        }
                        warningList.add(warning);
                    }
                }
            }

        }
        
        // The keys come from a HashMap, so modules print in no fixed order.
        for(String moduleName : resources.keySet())
        {
            List<ResourceWarning> warnings = resources.get(moduleName);
            System.out.println(moduleName + ": " + warnings.size() + " potentially out of date or missing translations.");
            int size = warnings.size();
            
            /* For modules with a smallish number of issues, it will be helpful to print them immediately for review. */
            if(size < 40)
            {
                // Only lists under 40 entries are itemized; larger ones print just the count line
                // above.
                for(ResourceWarning warn : warnings)
                {
                    System.out.print("    " + warn._key + ": ");
                    // Warnings come only from cases (1) and (4). A null Japanese value means
                    // missing, equality with the English means case (1), and anything else is case
                    // (4).
                    if(warn._ja == null)
                    {
                        System.out.println("Resource missing -- default to \"" + warn._en + "\"");
                    }
                    else if(warn._en.equals(warn._ja))
                    {
                        System.out.println("Resource identical to English -- \"" + warn._en + "\"");
                    }
                    else
                    {
                        System.out.println("Resource possibly out of date -- \"" + warn._en + "\" ---> \"" + warn._ja + "\"");
                    }
                }
            }
        }

        return resources;
    }

    /**
     * Collects the older and newer tree roots. The results go straight into the outer class's
     * static fields instead of being returned.
     */
    private static class SandboxSelectionDialog extends JDialog
    {
        private static final long serialVersionUID = 2987038563787486726L;

        private SandboxSelectionDialog()
        {
            // Modal, so the setVisible(true) call at the end of the constructor blocks the caller
            // until dispose.
            this.setModal(true);

            Container c = this.getRootPane();
            c.setLayout(new BorderLayout());

            JLabel fromLabel = new JLabel("Version 2.x sandbox: ");
            JLabel toLabel = new JLabel("Version 3.0 sandbox: ");
            final JTextField sandboxFromField = new JTextField(30);
            final JTextField sandboxToField = new JTextField(30);
            JButton browseFromButton = new JButton("Browse");
            JButton browseToButton = new JButton("Browse");

            sandboxFromField.setText("c:\\sandbox\\Bode");
            sandboxToField.setText("c:\\sandbox\\MSimMain");

            JPanel fieldsPanel = new JPanel();
            fieldsPanel.setLayout(new SpringLayout());
            // The six components are added row by row (label, field, button), matching the 2 rows
            // and 3 columns passed to makeCompactGrid.
            fieldsPanel.add(fromLabel);
            fieldsPanel.add(sandboxFromField);
            fieldsPanel.add(browseFromButton);
            fieldsPanel.add(toLabel);
            fieldsPanel.add(sandboxToField);
            fieldsPanel.add(browseToButton);
            WmiSpringUtilities.makeCompactGrid(fieldsPanel, 2, 3, 5, 5, 5, 5);
            c.add(fieldsPanel, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            final JButton okButton = new JButton("OK");
            final JButton cancelButton = new JButton("Cancel");
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
            c.add(buttonPanel, BorderLayout.SOUTH);
            this.pack();

            // Center
            Dimension dialogSize = this.getPreferredSize();
            Rectangle bounds = this.getGraphicsConfiguration().getBounds();
            // Places the dialog at half the free space on each axis. For example, a 1920x1080
            // screen and a 500x120 dialog give the position (710, 480).
            this.setBounds((bounds.width - dialogSize.width) / 2, (bounds.height - dialogSize.height) / 2, dialogSize.width, dialogSize.height);

            okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Text is stored as typed. A path that is not a readable directory later
                    // yields no files, because listFiles returns null for it.
                    _sandboxFromLocation = sandboxFromField.getText();
                    _sandboxToLocation = sandboxToField.getText();
                    SandboxSelectionDialog.this.dispose();
                }
            });

            cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Closing without OK leaves the locations null, which main treats as a request
                    // to quit.
                    SandboxSelectionDialog.this.dispose();
                }
            });
            
            browseFromButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    SandboxSelectionDialog.this.getDirectory(sandboxFromField);
                }
            });
            
            browseToButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    SandboxSelectionDialog.this.getDirectory(sandboxToField);
                }
            });

            // This must be the last step: for a modal dialog it blocks until dispose, so every
            // listener must already be attached.
            this.setVisible(true);
        }
        
        /**
         * Opens a directory chooser and copies the chosen absolute path into the given field. The
         * chooser's return code is not checked; getSelectedFile is used instead.
         */
        private void getDirectory(JTextField targetTextField)
        {
            JFileChooser dirChooser = new JFileChooser();
            dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            dirChooser.setDialogTitle("Select root directory for help pages");
            dirChooser.showOpenDialog(null);
            File dir = dirChooser.getSelectedFile();
            if(dir != null) // null if the user cancelled the dialog
            {
                targetTextField.setText(dir.getAbsolutePath());
            }
        }
    }

    /**
     * Non-modal log window shown during loading, so loadFiles keeps running on the calling thread
     * while it is visible.
     */
    private static class ResourceTracker extends JDialog
    {

        private static final long serialVersionUID = -3108177044843541064L;
        private JTextArea _text = new JTextArea(20, 120);
        private JButton _button;
        private JScrollPane _scroller;
        /**
         * Stays true until notifyComplete, and decides whether the button exits the program or
         * only closes the window.
         */
        private boolean _isLoading = true;

        private ResourceTracker()
        {
            this.setModal(false);
            Container c = this.getRootPane();
            this.setTitle("Loading Resources");
            c.setLayout(new BorderLayout());
            _scroller = new JScrollPane(_text);
            c.add(_scroller, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel();
            _button = new JButton("Cancel");
            _button.addActionListener(new ActionListener()
            {

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if(_isLoading)
                    {
                        System.exit(0);
                    }
                    else
                    {
                        ResourceTracker.this.setVisible(false);
                        ResourceTracker.this.dispose();
                    }
                }
            });
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(_button);

            c.add(buttonPanel, BorderLayout.SOUTH);
            this.pack();

            // Center
            Dimension dialogSize = this.getPreferredSize();
            Rectangle bounds = this.getGraphicsConfiguration().getBounds();
            this.setBounds((bounds.width - dialogSize.width) / 2, (bounds.height - dialogSize.height) / 2, dialogSize.width, dialogSize.height);
            this.setVisible(true);
        }

        /**
         * Appends one line, then scrolls so the newest line is visible. When the viewport's bottom
         * edge lies above the text height, the view moves to the text height minus the viewport
         * height; for example, text 900 high and a viewport 300 high give position 600.
         */
        private void log(String message)
        {
            _text.append(message);
            _text.append(LocalizationAssistant.NEWLINE);

            int height = _text.getHeight();
            JViewport view = _scroller.getViewport();
            Rectangle rect = view.getBounds();

            if(rect.y + rect.height < height)
            {
                view.setViewPosition(new Point(0, height - rect.height));
            }
        }

        private void notifyComplete()
        {
            _button.setText("OK");
            _isLoading = false;
        }
    }

    /**
     * Set only by the OK button, and null means no selection was made. analyzeFiles recognizes
     * paths from the older tree by this prefix.
     */
    private static String _sandboxFromLocation = null;
    private static String _sandboxToLocation = null;
    private static final long serialVersionUID = -795943880344573951L;
    /**
     * Platform line separator, used both in the log and when getValue joins continuation lines.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * One flagged key with its newer English and Japanese values. A null _ja means the Japanese
     * entry is missing.
     */
    private static class ResourceWarning
    {
        private String _key;
        private String _en;
        private String _ja;
    }

    /**
     * Paths of one bundle: the from fields hold the older tree's files and the to fields the newer
     * tree's. Any of them stays null when that file was not found.
     */
    private static class FileGroup
    {
        private String _fromEnPath;
        private String _toEnPath;
        private String _fromJaPath;
        private String _toJaPath;
    }

    /**
     * Raw lines of one properties file plus a map from each key to the line index where its entry
     * starts. Every instance is reachable through the static map by its absolute path.
     */
    private static class ResourceFile
    {

        /****************************************** Statics **************************************************/

        private static Map<String, ResourceFile> _fileMap = new HashMap<String, ResourceFile>();

        /*********************************************************** ResourceFile Members ************************************************************************/
        private Map<String, Integer> _indexMapping = new HashMap<String, Integer>();
        private List<String> _contents = new ArrayList<String>();

        private ResourceFile(String filePath)
        {
            // Registered before reading, so a file that cannot be read still appears in getFiles,
            // with no lines and no keys.
            ResourceFile._fileMap.put(filePath, this);
            File myFile = new File(filePath);
            try
            {
                FileInputStream stream = new FileInputStream(myFile);
                InputStreamReader reader = null;
                try
                {
                    // The bytes are decoded as UTF-8, not with the platform default charset.
                    reader = new InputStreamReader(stream, "UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                BufferedReader buffReader = new BufferedReader(reader);
                String line = buffReader.readLine();
                while(line != null)
                {
                    _contents.add(line);
                    line = buffReader.readLine();
                }
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            // A key is the trimmed text before the first '=' on a line not starting with '#'. The
            // index > 0 test drops lines that start with '=' or have none. A line after one ending
            // in a backslash is a continuation and never starts a key. A repeated key keeps its
            // last line index.
            int fileLength = _contents.size();
            boolean isContinuation = false;
            for(int i = 0; i < fileLength; i++)
            {
                String currentLine = _contents.get(i);
                if(!isContinuation)
                {
                    if(!currentLine.startsWith("#"))
                    {
                        int index = currentLine.indexOf("=");
                        if(index > 0)
                        {
                            String key = currentLine.substring(0, index).trim();
                            _indexMapping.put(key, i);
                        }
                    }
                }
                // Set from the current line, comments included, so it affects only the next line.
                isContinuation = currentLine.endsWith("\\");
            }
            // The __encoding entry is removed so that it is never compared or reported.
            _indexMapping.remove("__encoding");
        }

        /**
         * Returns the trimmed text after the first '=', joined with the following lines by NEWLINE
         * while the value ends in a backslash, or null for an unknown key. For example, the lines
         * k=one \ and two yield "one \" + NEWLINE + "two", with the backslash kept in the value.
         */
        private String getValue(String key)
        {
            String value = null;
            Integer index = _indexMapping.get(key);
            if(index != null)
            {
                String line = _contents.get(index);
                int i = index;
                int equalsIndex = line.indexOf("=");
                if(equalsIndex > 0)
                {
                    value = line.substring(equalsIndex + 1);
                }

                while(value.endsWith("\\"))
                {
                    line = _contents.get(++i);
                    value = value + LocalizationAssistant.NEWLINE + line;
                }
            }

            if(value != null)
            {
                value = value.trim();
            }
            return value;
        }

        /**
         * Looks up a parsed file by the exact path string used when it was built.
         */
        private static ResourceFile getResourceFile(String filePath)
        {
            return ResourceFile._fileMap.get(filePath);
        }

        /**
         * Returns the registry's live key set, which analyzeFiles iterates once loading is done.
         */
        private static Set<String> getFiles()
        {
            return ResourceFile._fileMap.keySet();
        }

    }
}
