/*
 * Walks a directory tree of worksheet help files and, in each writable worksheet, finds top-level
 * tables whose rows pair an image cell with a section cell. Each such row becomes its own
 * worksheet, named from the section title, holding a heading, a subtitle, a copy of the image, the
 * rest of the section and any worksheet content that follows the last such table. In the original,
 * the section is replaced by a hyperlink line to the new page, and the original file is rewritten.
 * After all worksheets are processed, the tree is scanned again and a ".i" TOC entry file is
 * stored beside every worksheet, including the new pages. Models are read and changed under
 * WmiModelLock read or write locks, and most failures are logged so the run continues with the
 * next worksheet or table.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStyleAttributeSet;
import com.tallezo.mathdoc.model.WmiTableCellModel;
import com.tallezo.mathdoc.model.WmiTableModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.util.WmiFileWriter;
import com.tallezo.worksheet.controller.file.WmiWorksheetFileOpen;
import com.tallezo.worksheet.io.standard.WmiWorksheetFormatter;
import com.tallezo.worksheet.io.standard.WmiWorksheetParser;
import com.tallezo.worksheet.model.WmiHyperlinkTextModel;
import com.tallezo.worksheet.model.WmiHyperlinkWrapperModel;
import com.tallezo.worksheet.model.WmiImageModel;
import com.tallezo.worksheet.model.WmiSectionModel;
import com.tallezo.worksheet.model.WmiTextFieldModel;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.WmiWorksheetTag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Processes the component help pages.
 * Separate the help file into individual help files per page and build the contents
 * index.
 */
public class SplitComponentHelpPages
{
    /**
     * Root directory of the help tree; every scan by loadFiles starts here, both for splitting and
     * for TOC generation.
     */
    private File _baseDir;

    /**
     * Only main creates instances, after it has checked that baseDir exists and is a directory.
     */
    private SplitComponentHelpPages(File baseDir)
    {
        _baseDir = baseDir;
    }

    /**
     * Runs two phases in order: it splits every writable worksheet, then builds the TOC files. The
     * order matters because generateTOC rescans the tree and so also picks up the pages written
     * during splitting.
     */
    private void processHelpPages()
    {
        List files = new ArrayList();
        loadFiles(_baseDir, files, ".mw");
        File f;
        for (Iterator it = files.iterator(); it.hasNext(); ) {
            f = (File)it.next();
            // Read-only worksheets are skipped entirely, and processWorksheet checks writability
            // again. A parse failure is logged and that worksheet is not processed.
            if (f.canWrite()) {
                System.out.println("loading " + f.getAbsolutePath());
                WmiImportParser parser = new WmiWorksheetParser();
                WmiWorksheetModel model = new WmiWorksheetModel();
                // The new model is write-locked for parsing and update, and the finally block
                // releases it on every path, including the continue after a parse failure.
                WmiModelLock.writeLock(model, true);
                try {
                    parser.parse(new FileReader(f), model, 0);
                    model.update(null);
                }
                catch( FileNotFoundException fnfe ) {
                    WmiErrorLog.log(fnfe);
                }
                catch( WmiNoReadAccessException wnrae ) {
                    WmiErrorLog.log(wnrae);
                }
                catch( WmiNoWriteAccessException nwae ) {
                    WmiErrorLog.log(nwae);                        
                }
                catch( WmiModelIndexOutOfBoundsException miobe ) {
                    WmiErrorLog.log(miobe);
                }
                catch( WmiParseException pe ) {
                    WmiErrorLog.log(pe);
                    // Only a parse failure skips the worksheet; after the other logged exceptions,
                    // the possibly incomplete model is still passed to processWorksheet.
                    continue;
                }
                catch( WmiNoUpdateAccessException ue ) {
                    WmiErrorLog.log(ue);
                }
                finally {
                    WmiModelLock.writeUnlock(model);
                }
                // Called after the lock is released; processWorksheet and the methods it calls
                // take their own locks on the model.
                processWorksheet(f, model);
            }
        }
            
        // Runs once after every worksheet has been handled, so the TOC files also cover the pages
        // created by doSplit.
        generateTOC();
    }

    /**
     * Pairs every worksheet with a TOC file that has the same path and a ".i" extension, and with
     * a TOC directory named after the worksheet's folder. For example,
     * /help/Electrical/Resistor.mw gives the file /help/Electrical/Resistor.i and the directory
     * /help/Electrical.i, or /help/Electrical_ja.i when the path contains "_ja".
     */
    private void generateTOC()
    {
        List files = new ArrayList();
        loadFiles(_baseDir, files, ".mw");
        File f;
        for (Iterator it = files.iterator(); it.hasNext(); ) {
            f = (File)it.next();
            String fileName = f.getAbsolutePath();
            // Every listed name ends in ".mw", so the last dot is always found and only the
            // extension is replaced.
            int index = fileName.lastIndexOf(".");
            String tocFileName = fileName.substring(0, index) + ".i";
            File tocFile = new File(tocFileName);
            // An existing read-only TOC file is left as it is; missing or writable ones are built
            // again.
            if (!tocFile.exists() || tocFile.canWrite()) {
                File dir = tocFile.getParentFile();
                String tocName = ".i";
                // The test looks at the whole absolute path, so "_ja" in any folder name, not only
                // in the file name, selects the "_ja.i" directory.
                if (tocFileName.indexOf("_ja") > 0) {
                    tocName = "_ja" + tocName;
                }
                File tocDir = new File(dir.getAbsolutePath() + tocName);
                buildTOC(tocFile, tocDir);
            }
        }
    }

    /**
     * Starts from the entry derived from the TOC directory, then extends its topic and TOC path by
     * the page name. For Resistor_ja.i the name is Resistor, so "/Resistor" is appended to both;
     * for ResistorNetwork.i the topic gets "/ResistorNetwork" and the TOC gets "/Resistor Network"
     * through tocAdjust.
     */
    private void buildTOC(File tocFile, File dir)
    {
        System.out.println("build TOC file " + tocFile);
        TOCbuilder.TOCentry entry = new TOCbuilder.TOCentry(dir);
        String fileName = tocFile.getName();
        // Drops the two-character ".i" extension that generateTOC always appends.
        fileName = fileName.substring(0, fileName.length() - 2);
        // Removing "_ja" lets Japanese and default pages share the same topic name.
        if (fileName.endsWith("_ja")) {
            fileName = fileName.substring(0, fileName.length() - 3);
        }
        String topic = entry.getTopic();
        topic += '/' + fileName;
        String toc = entry.getTOC();
        toc += '/' + tocAdjust(fileName);
        entry.setFile(tocFile);
        entry.setTopic(topic);
        entry.setTOC(toc);
        entry.store();
    }

    /**
     * Turns a camel-case name into words by inserting a space before an uppercase letter that
     * follows a lowercase one. The flag resets after each inserted space, and digits or other
     * characters do not change it. "ResistorNetwork" gives "Resistor Network", "HTTPServer" stays
     * as it is because no lowercase letter comes before the S, and "a1B" gives "a1 B".
     */
    private String tocAdjust(String fileName)
    {
        StringBuffer buff = new StringBuffer();
        char c;
        int len = fileName.length();
        boolean lowerCase = false;
        for (int i = 0; i < len; i++) {
            c = fileName.charAt(i);
            if (Character.isUpperCase(c)) {
                if (lowerCase) {
                    buff.append(' ');
                    lowerCase = false;
                }
            }
            else if (Character.isLowerCase(c)) {
                lowerCase = true;
            }
            buff.append(c);
        }
        return buff.toString();
    }

    /**
     * Checks writability again, then splits only when at least one qualifying table was found;
     * otherwise the source file is not rewritten.
     */
    private void processWorksheet(File sourceFile, WmiWorksheetModel model)
    {
        if (sourceFile.canWrite()) {
            System.out.println("    processing...");
            List tableList = extractComponentTables(model);
            if (tableList != null && tableList.size() > 0) {
                doSplit(sourceFile, model, tableList);
            }
        }
    }
    
    /**
     * Under a read lock, collects only the tables that are direct children of the worksheet and
     * pass requiresSplit; nested tables are not examined. A read failure is logged, and the tables
     * found up to that point are returned.
     */
    private List<WmiTableModel> extractComponentTables(WmiWorksheetModel model)
    {
        List tables = new ArrayList();
        
        WmiModelLock.readLock(model, true);
        try {
            int count = model.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel child = model.getChild(i);
                if (child instanceof WmiTableModel) {
                    WmiTableModel t = (WmiTableModel)child;
                    if (requiresSplit(t)) {
                        tables.add(t);
                    }
                }
            }
        }
        catch( WmiNoReadAccessException nrae ) {
            WmiErrorLog.log(nrae);
        }
        finally {
            WmiModelLock.readUnlock(model);
        }
        
        return tables;
    }
    
    /**
     * A table qualifies when it has at least two columns and every row whose second cell exists
     * has an image somewhere in its first cell and a section somewhere in its second. Rows without
     * a second cell are ignored, and a table with no rows qualifies.
     */
    private boolean requiresSplit(WmiTableModel t) throws WmiNoReadAccessException
    {
        boolean split = true;
        
        WmiTableCellModel[][] tt = getTableCellContents(t);
        
        int rows = tt.length;
        for (int i = 0; i < rows; i++) {
            // All rows share the column count set in getTableCellContents, so this test fails only
            // for tables with fewer than two columns.
            if (tt[i].length < 2) {
                split = false;
                break;
            }
            else if (tt[i][1] != null) {
                // The image may be nested anywhere inside the first cell, because getImageContent
                // searches the whole cell subtree.
                if (getImageContent(tt[i][0]) == null) {
                    return false;
                }
                if (getSectionContent(tt[i][1]) == null) {
                    return false;
                }
            }
        }
        
        return split;
    }
    
    /**
     * Builds a grid sized by computeRowCount and computeColumnCount, and puts each cell the
     * iterator reports at its row and column index. Grid positions the iterator does not report
     * stay null, which is why callers test the second column for null.
     */
    private WmiTableCellModel[][] getTableCellContents(WmiTableModel t) throws WmiNoReadAccessException
    {
        WmiTableCellModel[][] result = null;
        
        int rows = t.computeRowCount();
        int columns = t.computeColumnCount();
        result = new WmiTableCellModel[rows][];
        for (int i = 0; i < rows; i++) {
            result[i] = new WmiTableCellModel[columns];
        }
        
        WmiTableModel.WmiTableCellIterator it = new WmiTableModel.WmiTableCellIterator(t);
        WmiTableModel.WmiTableCellIteratorNode node;
        while (it.hasNext()) {
            node = (WmiTableModel.WmiTableCellIteratorNode)it.next();
            int row = node.getRowIndex();
            int column = node.getColumnIndex();
            result[row][column] = node.getCell();
        }
        
        return result;
    }
    
    /**
     * Returns the first WmiImageModel found by a depth-first forward search for image tags inside
     * the cell, or null when there is none.
     */
    private WmiImageModel getImageContent(WmiTableCellModel c) throws WmiNoReadAccessException
    {
        WmiImageModel result = null;
        
        List children = WmiModelSearcher.searchDepthFirstForward(c, WmiModelSearcher.matchModelTag(WmiWorksheetTag.IMAGE));
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            WmiModel m = (WmiModel)it.next();
            if (m instanceof WmiImageModel) {
                result = (WmiImageModel)m;
                break;
            }
        }
        
        return result;        
    }
    
    /**
     * Uses the same search as getImageContent but looks for sections; a null cell, such as an
     * unfilled grid position, gives null.
     */
    private WmiSectionModel getSectionContent(WmiTableCellModel c) throws WmiNoReadAccessException
    {
        WmiSectionModel result = null;
        
        if (c != null) {
            List children = WmiModelSearcher.searchDepthFirstForward(c, WmiModelSearcher.matchModelTag(WmiWorksheetTag.SECTION));
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                WmiModel m = (WmiModel)it.next();
                if (m instanceof WmiSectionModel) {
                    result = (WmiSectionModel)m;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * For each qualifying table, replaces the section of every image-and-section row with a
     * hyperlink line that points to a new page made by createDocument. It then writes the whole
     * worksheet back to the original file, once per table, after all of that table's rows are
     * handled.
     */
    private void doSplit(File originalFile, WmiWorksheetModel model, List<WmiTableModel> tableList)
    {
        System.out.println("    splitting...");
        
        // index becomes the position just after the last qualifying table in its parent, and
        // createDocument copies the worksheet content from there into every new page. If the read
        // fails, index stays -1 and no trailing content is copied, because createDocument uses
        // only positive values.
        int index = -1;
        if (tableList.size() > 0) {
            // Only the last table matters here, because the content after it is what gets carried
            // into each new page.
            WmiTableModel t = tableList.get(tableList.size() - 1);
            WmiModelLock.readLock(t, true);
            try {
                WmiCompositeModel parent = t.getParent();
                index = parent.indexOf(t);
                index++;
            }
            catch( WmiNoReadAccessException nrae ) {
                WmiErrorLog.log(nrae);                
            }
            finally {
                WmiModelLock.readUnlock(t);
            }
        }
        
        for (Iterator it = tableList.iterator(); it.hasNext(); ) {
            WmiTableModel t = (WmiTableModel)it.next();
            // The worksheet write lock is held for each table while reading the grid, building
            // each page and rewriting the file; createDocument reads the worksheet while this lock
            // is held.
            WmiModelLock.writeLock(model, true);
            try {
                WmiTableCellModel[][] tt = getTableCellContents(t);
                
                int rows = tt.length;
                for (int i = 0; i < rows; i++) {
                    // tt[i][1] exists because requiresSplit admitted only tables with at least two
                    // columns.
                    WmiImageModel image = getImageContent(tt[i][0]);
                    WmiSectionModel section = getSectionContent(tt[i][1]);
                    if (section != null) {
                        // Gathers the text models of the section's first child, which is its title
                        // line; the first becomes the link text, and the rest are appended after
                        // the link.
                        List textModelList = WmiModelSearcher.searchDepthFirstForward((WmiCompositeModel)section.getChild(0),
                                                                                      WmiModelSearcher.matchModelTag(WmiModelTag.TEXT));
                        List twList = new ArrayList();
                        for (Iterator it1 = textModelList.iterator(); it1.hasNext(); ) {
                            WmiModel m = (WmiModel)it1.next();
                            if (m instanceof WmiTextModel) {
                                twList.add(m);
                            }
                        }
                        // section is already known to be non-null here, so only a missing image
                        // leaves the row unchanged.
                        if (image != null && section != null) {
                            // create the new document for this table row
                            File newDocument = createDocument(originalFile, model, image, section, index);
                            if (newDocument != null) {
                                // now we have the new file, have to update the original
                                // document to replace the table with a link
                                String resource = newDocument.getAbsolutePath();
                                // Converts backslashes to '/', keeps the path from
                                // "componentLibrary/" on, and drops the extension and the "_ja"
                                // suffix. For example,
                                // C:\help\componentLibrary\Electrical\Resistor_ja.mw becomes
                                // componentLibrary/Electrical/Resistor, so the link target is
                                // Help:componentLibrary/Electrical/Resistor.
                                resource = resource.replaceAll("\\\\", "/");
                                int pos = resource.indexOf("componentLibrary/");
                                if (pos > 0) {
                                    resource = resource.substring(pos);
                                }
                                pos = resource.lastIndexOf(".");
                                if (pos > 0) {
                                    resource = resource.substring(0, pos);
                                }
                                if (resource.endsWith("_ja")) {
                                    resource = resource.substring(0, resource.length() - 3);
                                }

                                // This line replaces the section in the table cell; when the title
                                // line has no text models, the line stays empty and still replaces
                                // the section.
                                WmiTextFieldModel f = new WmiTextFieldModel(model);
                                
                                if (twList.size() > 0) {
                                    WmiHyperlinkWrapperModel link = new WmiHyperlinkWrapperModel(model);
                                    link.addAttribute("linktarget", "Help:" + resource);
                                    // we have flushed the image and section in favour of the text
                                    // extract the text, and make a link out of the first section of
                                    // the text
                                    WmiTextModel tm = (WmiTextModel)twList.get(0);
                                    String textString = tm.getText();
                                    // tail is the run of trailing spaces and hyphens. For a first
                                    // text run "Resistor - ", the link shows "Resistor", and " - "
                                    // follows as plain text with the run's own attributes.
                                    String tail = hyperlinkTrimmings(textString);
                                    if (tail != null) {
                                        // there is something beyond the linkable text - chop it off
                                        textString = textString.substring(0, textString.length() - tail.length());
                                    }
                                    
                                    //  let's set the attributes - this will give us the right look
                                    WmiStyleAttributeSet hstyle = (WmiStyleAttributeSet)model.getStyle(0, "Hyperlink");
                                    WmiHyperlinkTextModel htm = new WmiHyperlinkTextModel(model, textString);
                                    htm.addAttributes(hstyle);
                                    // in particular, we need to get the size pinned down; otherwise it could appear too
                                    // small or too large
                                    WmiFontAttributeSet fontattr = (WmiFontAttributeSet)tm.getAttributesForRead();
                                    htm.addAttribute(WmiFontAttributeSet.SIZE_KEY, fontattr.getSize());
                                    link.appendChild(htm);
                                    f.appendChild(link);
                                    // now there may be other stuff on the text line - keep it
                                    if (tail != null) {
                                        WmiTextModel tailText = new WmiTextModel(model, tail);
                                        tailText.addAttributes(tm.getAttributes());
                                        f.appendChild(tailText);                                        
                                    }
                                    // and there may be additional text lines to deal with - the simplest is to leave them as-is
                                    for (int tlc = 1; tlc < twList.size(); tlc++) {
                                        tm = (WmiTextModel)twList.get(tlc);
                                        f.appendChild(tm); 
                                    }
                                }
                                WmiCompositeModel parent = section.getParent();
                                // Puts the new line at the section's position in its parent, so
                                // the rest of the row, including the image cell, is kept.
                                parent.replaceChild(f, parent.indexOf(section));
                                model.update(null);
                            }
                        }
                    }
                }
                
                // The file is rewritten after every table, so each later table in the same
                // worksheet writes it again with its own changes added.
                WmiFileWriter writer = new WmiFileWriter(originalFile);
                WmiWorksheetFormatter formatter = new WmiWorksheetFormatter();
                formatter.format(writer, model);
            }
            catch( WmiNoReadAccessException nrae ) {
                WmiErrorLog.log(nrae);
            }
            catch( WmiNoWriteAccessException nwae ) {
                WmiErrorLog.log(nwae);
            }
            catch( WmiModelIndexOutOfBoundsException miobe ) {
                WmiErrorLog.log(miobe);                
            }
            catch( WmiNoUpdateAccessException ue ) {
                WmiErrorLog.log(ue);
            }
            catch( IOException ie ) {
                WmiErrorLog.log(ie);
            }
            catch( WmiFormatException fe ) {
                WmiErrorLog.log(fe);
            }
            finally {
                WmiModelLock.writeUnlock(model);
            }
        }
    }
    
    /**
     * Scans backward from the last character past spaces and hyphens, and returns the run it
     * skipped. "Resistor - " gives " - ", and a string ending in a letter gives an empty string. A
     * string shorter than two characters, or one whose characters after the first are all spaces
     * or hyphens, gives null, because index 0 is never examined.
     */
    private String hyperlinkTrimmings(String s)
    {
        String result = null;
        
        for (int i = s.length() - 1; i > 0; i--) {
            char c = s.charAt(i);
            if (c == ' ' || c == '-') {
                continue;
            }
            else {
                result = s.substring(i + 1);
                break;
            }
        }

        return result;
    }
    
    /**
     * Builds one help page from a table row. The section title must contain " - " after its first
     * character: the part before it names the page and becomes the heading, and the part after it
     * becomes the subtitle. Returns null when the title is empty, has no such separator, or the
     * source path has no extension. Otherwise it returns the page file, even when an existing
     * read-only file is left unwritten.
     */
    private File createDocument(File topFile, WmiWorksheetModel topModel, WmiImageModel image, WmiSectionModel section, int splitIndex) throws WmiNoReadAccessException
    {
        File file = null;
        
        String title = extractSectionTitle(section);
        if (title.length() > 0) {
            System.out.print("        ");
            System.out.println(title);
            String main = null;
            String subTopic = null;
            int pos = title.indexOf(" - ");
            if (pos > 0) {
                main = title.substring(0, pos).trim();
                subTopic = title.substring(pos + 3).trim();
                // Only the subtitle's first character changes, so "variable resistance" becomes
                // "Variable resistance".
                if (subTopic.length() > 0 && Character.isLowerCase(subTopic.charAt(0))) {
                    subTopic = Character.toUpperCase(subTopic.charAt(0)) + subTopic.substring(1);
                }
                // Pages go into a folder named after the source worksheet without its extension or
                // "_ja" suffix, and a Japanese source gives pages ending in "_ja.mw". For example,
                // Electrical_ja.mw with the title "Resistor Network - variable resistance" gives
                // Electrical/ResistorNetwork_ja.mw.
                String parentFolder = topFile.getAbsolutePath();
                pos = parentFolder.lastIndexOf(".");
                if (pos > 0) {
                    parentFolder = parentFolder.substring(0, pos);
                    String appendedName = "";
                    if (parentFolder.endsWith("_ja")) {
                        parentFolder = parentFolder.substring(0, parentFolder.length() - 3);
                        appendedName = "_ja";
                    }
                    
                    File parentFile = new File(parentFolder);
                    if (!parentFile.exists()) {
                        // mkdir creates a single level, and the folder sits beside the source
                        // file, whose directory already exists.
                        parentFile.mkdir();
                    }
                    
                    String fileName = main.replaceAll(" ", "");
                    fileName += appendedName + ".mw";
                    // Spaces and hyphens are both removed from the page name, so "Multi-Port
                    // Switch" gives MultiPortSwitch.mw.
                    fileName = fileName.replaceAll("-", "");
                    
                    file = new File(parentFile, fileName);
                    if (!file.exists() || file.canWrite()) {
                        WmiWorksheetModel model = new WmiWorksheetModel();
                    
                        WmiModelLock.writeLock(model, true);
                        try {
                            // Style definitions are loaded into the empty model first, because the
                            // heading below looks up "Heading 1" in it.
                            WmiWorksheetFileOpen.loadStyleDefinitions(new WmiWorksheetParser(), model);
                            // add the header first
                            WmiStyleAttributeSet style = (WmiStyleAttributeSet)model.getStyle(0, "Heading 1");
                            // The heading text gets the style returned by getStyle(0, "Heading
                            // 1"), and its line gets the style returned by getStyle(1, "Heading
                            // 1"); the subtitle line below sets no style.
                            WmiTextModel text = new WmiTextModel(model, main);
                            text.setAttributes(style);
                            WmiTextFieldModel f = new WmiTextFieldModel(model);
                            f.setAttributes(model.getStyle(1, "Heading 1"));
                            f.appendChild(text);
                            model.appendChild(f);

                            // now the section title
                            text = new WmiTextModel(model, subTopic);
                            f = new WmiTextFieldModel(model);
                            f.appendChild(text);
                            model.appendChild(f);
                            
                            // and the image
                            model.appendChild(new WmiTextFieldModel(model));
                            WmiImageModel newImage = new WmiImageModel(model);
                            // The new image model takes the attributes of the table's image.
                            newImage.setAttributes(image.getAttributes());
                            f = new WmiTextFieldModel(model);
                            f.appendChild(newImage);
                            model.appendChild(f);
                            
                            // and add a shim
                            model.appendChild(new WmiTextFieldModel(model));
                            
                            model.update(null);
                            
                            WmiFileWriter writer = new WmiFileWriter(file);
                            WmiWorksheetFormatter formatter = new WmiWorksheetFormatter();
                            
                            // append everything, except the first child, which is the text line
                            int childCount = section.getChildCount();
                            for (int i = 1; i < childCount; i++) {
                                model.appendChild(section.getChild(i));
                            }

                            model.appendChild(new WmiTextFieldModel(model));
                            
                            // Appends the original worksheet's content from splitIndex on, that
                            // is, after the last component table, to every page made from that
                            // worksheet. The -1 that doDplit passes when the position could not be
                            // read skips this step.
                            if (splitIndex > 0) {
                                WmiTransferModel trailing = new WmiTransferModel(topModel, splitIndex, -1);
                                childCount = trailing.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    model.appendChild(trailing.getChild(i));
                                }                                
                            }
                            
                            // The page is written only after the section body and the trailing
                            // content have been appended, so the file contains all of them.
                            formatter.format(writer, model);
                        }
                        catch( WmiNoWriteAccessException nwae ) {
                            WmiErrorLog.log(nwae);
                        }
                        catch( WmiNoUpdateAccessException ue ) {
                            WmiErrorLog.log(ue);
                        }
                        catch( IOException ie ) {
                            WmiErrorLog.log(ie);
                        }
                        catch( WmiFormatException fe ) {
                            WmiErrorLog.log(fe);
                        }
                        finally {
                            WmiModelLock.writeUnlock(model);
                        }
                    }
                }
            }
        }
        
        return file;
    }
    
    /**
     * Concatenates, in depth-first order, the text of every text model inside the section's first
     * child. When that child is not composite, it returns an empty string, which makes
     * createDocument return null and doSplit leave the row unchanged.
     */
    private String extractSectionTitle(WmiSectionModel section) throws WmiNoReadAccessException
    {
        StringBuffer buff = new StringBuffer();
        
        WmiModel child = section.getChild(0);
        if (child instanceof WmiCompositeModel) {
            List textList = WmiModelSearcher.searchDepthFirstForward((WmiCompositeModel)child, 
                                                                     WmiModelSearcher.matchModelTag(WmiModelTag.TEXT));
            WmiModel m;
            WmiTextModel text;
            for (Iterator it = textList.iterator(); it.hasNext(); ) {
                m = (WmiModel)it.next();
                if (m instanceof WmiTextModel) {
                    text = (WmiTextModel)m;
                    buff.append(text.getText());
                }
            }
        }
                                              
        return buff.toString();
    }
    
    /**
     * Recursively adds to files every file under dir whose name ends with suffix; it descends into
     * directories but does not add them. The order follows listFiles, which does not guarantee any
     * order.
     */
    private void loadFiles(File dir, List files, String suffix)
    {
        File[] list = dir.listFiles();
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                loadFiles(list[i], files, suffix);
            }
            else if (list[i].getName().endsWith(suffix)) {
                files.add(list[i]);
            }
        }
    }
    
    /**
     * Expects exactly one argument, the root of the help tree. A wrong argument count prints the
     * usage and exits with status 0; a missing or non-directory path prints a message, and nothing
     * is processed.
     */
    public static void main(String[] args)
    {
        if (args.length != 1) {
            System.err.println("Usage: SplitComponentHelpPages _basedir_");
            System.exit(0);
        }

        File base = new File(args[0]);
        if (!base.exists() || !base.isDirectory()) {
            System.err.println("Directory does no exist");
        }
        else {
            SplitComponentHelpPages splitter = new SplitComponentHelpPages(base);
            splitter.processHelpPages();
        }
    }
}
