/*
 * Opens a Swing window with a two-column table comparing MathML from a results file against the
 * results saved by the previous run. The constructor reads "name = MathML" lines from the given
 * file, loads prevResults.txt from the same directory as the expected values, and adds one row per
 * observed entry with the expected MathML on the left and the observed MathML on the right.
 * Differing rows are highlighted, and prevResults.txt is then overwritten with the current
 * entries, so the next run compares against this one. addMathML parses each string into a math
 * wrapper model and appends it to a cell.
 */
package com.tallezo.visualmodeling.test;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTableCellModel;
import com.tallezo.mathdoc.model.WmiTableColumnModel;
import com.tallezo.mathdoc.model.WmiTableModel;
import com.tallezo.mathdoc.model.WmiTableRowModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class VmMathMLTester extends JFrame {
    
    private static final long serialVersionUID = 3476851634525465358L;
    private String path = null;
    private WmiMathDocumentView _docView;
    
    /**
     * Parallel lists: the name at index i belongs to the MathML at index i; the expected lists
     * stay null when there are no previous results.
     */
    private ArrayList<String>   OBSERVED_ML     = null;
    private ArrayList<String>   OBSERVED_NAME   = null;
    private ArrayList<String>   EXPECTED_ML     = null;
    private ArrayList<String>   EXPECTED_NAME   = null;
    
    @SuppressWarnings("unchecked")
    public VmMathMLTester(String path) {
        this.path = path;
        
        setTitle("MathML Visual Tester");
        WmiFontMetrics.setFontAntiAliasing(java.awt.Font.TYPE1_FONT);
        JScrollPane _scrollPane = new JScrollPane();
        Dimension d = new Dimension(500,500);
        _scrollPane.setMaximumSize(d);
        _scrollPane.setMinimumSize(d);
        _scrollPane.setPreferredSize(d);
        _scrollPane.setSize(d);
        JViewport viewport = _scrollPane.getViewport();

        this._docView = new WmiMathDocumentView();
        getContentPane().add(_scrollPane, BorderLayout.CENTER);
        
        viewport.setView(_docView);
        
        _docView.setBackground(Color.white);
        
        WmiMathDocumentModel docModel = (WmiMathDocumentModel) _docView.getModel();
        WmiModelLock.writeLock(docModel, true);
        try{
            File file = new File(this.path);
            // getMLName returns the names at index 0 and the MathML at index 1.
            ArrayList<ArrayList<String>> data = getMLName(file);
            OBSERVED_ML = data.get(1);
            OBSERVED_NAME = data.get(0);
            
            // Previous results are kept next to the input file, not in the working directory.
            File prevResults = new File((file.getAbsoluteFile().getParentFile().toString() + "/prevResults.txt"));
            if(prevResults.exists()){
                data = getMLName(prevResults);
                EXPECTED_ML = data.get(1);
                EXPECTED_NAME = data.get(0);
                // Deleted and recreated empty here; it is filled with the current entries only
                // after the table is built.
                prevResults.delete();
            }
            prevResults.createNewFile();
            
            // Two columns: expected on the left, observed on the right.
            WmiTableModel tableModel = new WmiTableModel(docModel);
            tableModel.appendChild(new WmiTableColumnModel(docModel));
            tableModel.appendChild(new WmiTableColumnModel(docModel));
            docModel.appendChild(tableModel);
            
            for(int i=0; i<OBSERVED_ML.size(); i++){
                // add a row
                WmiTableRowModel row = new WmiTableRowModel(docModel);
                // add two cells
                WmiTableCellModel cell1 = new WmiTableCellModel(docModel);
                WmiTableCellModel cell2 = new WmiTableCellModel(docModel);
                tableModel.appendChild(row);
                row.appendChild(cell1);
                row.appendChild(cell2);
                
                String expected, observed;
                // Matches by name using the first occurrence; no previous file or an unknown name
                // gives a null expected value, shown as an empty math placeholder.
                int found = EXPECTED_NAME == null ? -1 : EXPECTED_NAME.indexOf(OBSERVED_NAME.get(i));
                
                if (found == -1){
                    expected = null;
                } else {
                    expected = EXPECTED_ML.get(found);
                }
                observed = OBSERVED_ML.get(i);
                
                // add the mathml to them
                addMathML(cell1, expected);
                addMathML(cell2, observed);
                // Highlights only when a non-empty expected value differs from the observed text
                // by exact string comparison; the fill color and background style are set on the
                // observed cell.
                if (expected != null && expected.length() > 0 && !expected.equals(observed)) {
                    cell2.addAttribute("fillcolor", new Integer(0xa0ffff));
                    cell2.addAttribute("backgroundstyle", new Integer(1));
                }
            }
            
            // update the view
            docModel.update(null);
            
            FileWriter fw = new FileWriter(prevResults);
            PrintWriter pw = new PrintWriter(fw);
            // Writes the same "name = MathML" format that getMLName reads back.
            for (int i=0; i<Math.min(OBSERVED_ML.size(), OBSERVED_NAME.size()); i++) {
                pw.println(OBSERVED_NAME.get(i) + " = " + OBSERVED_ML.get(i));
            }
            pw.close();
        }
        catch(WmiNoWriteAccessException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        this.pack();
        this.setResizable(false);
        
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Centers the packed window on the screen of its graphics configuration.
        Rectangle bounds = getGraphicsConfiguration().getBounds();
        int width = getWidth();
        int height = getHeight();
        setBounds((bounds.width - width) / 2, (bounds.height - height) / 2,
                width, height);
        this.setVisible(true);
    }
    
    /**
     * Splits each line at its first '='. For "alpha = <math>x</math>", the characters before '='
     * give "alpha " and the last character is dropped to get "alpha"; the rest, "=
     * <math>x</math>", loses two characters to leave "<math>x</math>". This assumes exactly one
     * space on each side of the '='.
     */
    private ArrayList<ArrayList<String>> getMLName(File f) throws IOException{
        
        ArrayList<String> names = new ArrayList<String>(700);
        ArrayList<String> ml    = new ArrayList<String>(700);
        ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>(2);
        
        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        String line = br.readLine();
        int count = 0;
        while(line != null){
            // A line without '=', such as an empty line, holds no entry and is skipped.
            if(line.indexOf('=') < 0){
                line = br.readLine();
                continue;
            }
            String name = "";
            while(line.charAt(0) != '='){
                if(name.equals("")){
                    name = line.substring(0, 1);
                }else{
                    name += line.charAt(0);
                }
                line = line.substring(1);
            }
            // count always equals the list size, so add(count, ...) appends.
            ml.add(count, line.substring(2));       // append the MathML Rep, which starts 2 characters after the = sign
            names.add(count, name.substring(0, name.length()-1));       // append the Name
            
            line = br.readLine();
            count++;
        }
        
        ret.add(names);
        ret.add(ml);
        
        return ret;
    }
    
    /**
     * Each call re-reads and re-parses the whole file.
     */
    private ArrayList<String> getMML(File f) throws IOException{
        return getMLName(f).get(1);
    }
    
    private ArrayList<String> getNames(File f) throws IOException{
        return getMLName(f).get(0);
    }
    
    /*
     * Adds the given MathML to the given container for displaying.
     */
    public void addMathML(WmiCompositeModel model, String mathmlString)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
            
		// An empty placeholder is parsed instead, so the cell still receives a math model.
		if (mathmlString == null || mathmlString.length() == 0) {
			mathmlString = "<math><mi></mi></math>";
		}
            
		StringReader xmlIS = new StringReader(mathmlString);

		WmiMathDocumentModel docModel = (WmiMathDocumentModel) _docView
				.getModel();
		WmiMathWrapperModel mathModel = new WmiMathWrapperModel(docModel);
		WmiMathMLImportParser parser = new WmiMathMLImportParser();
		try {
			parser.parse(xmlIS, mathModel, 0);
			// If parsing produced a math wrapper nested inside mathModel, the first one found
			// depth-first is used in place of the outer wrapper.
			Iterator mathlist = WmiModelSearcher.searchDepthFirstForward(
					mathModel, WmiModelSearcher
							.matchModelTag(WmiModelTag.MATH)).iterator();
			while (mathlist.hasNext()) {
				WmiModel m = (WmiModel) mathlist.next();
				if (m != mathModel && m instanceof WmiMathWrapperModel) {
					mathModel = (WmiMathWrapperModel) m;
					break;
				}
			}
			model.appendChild(mathModel);
		} catch (WmiModelIndexOutOfBoundsException e) {
			// Parse errors are logged and nothing is appended, leaving the cell empty.
			WmiErrorLog.log(e);
		} catch (WmiParseException e) {
			WmiErrorLog.log(e);
		}
	}
    
    public static void main(String[] args) {
        if(args.length == 0 || args[0].equals("-?")){
            System.out.println("VmMathMLTester takes in the filename of the list of parameter names to be tested.\n\n" +
                    "For Example: \n\n\"VmMathMLTester C:/parNames.txt\" will run the test where" +
                    	"parNames.txt contains the list of icons to be tested.\n\n");
        } else {
            // The constructor builds and shows the window; closing it exits the JVM.
            VmMathMLTester tester = new VmMathMLTester(args[0]);
        }
    }
}
