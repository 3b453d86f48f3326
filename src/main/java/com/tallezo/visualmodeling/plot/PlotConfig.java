package com.tallezo.visualmodeling.plot;

import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * PlotConfig is a container for a plot's configuration data. It contains the plot
 * extras, the individual plot commands, and the command for displaying in the user
 * interface.
 *
 */
public class PlotConfig {

    /**
     * ":-t" denotes the default time variable and is left unformatted in getDisplayCommand.
     */
    protected String _x = ":-t";
    protected List<String> _y1 = null;
    protected List<String> _y2 = null;
    protected boolean _showGrid = true;
    protected String _title = "";
    protected List<String> _extras = null;
    
    
    public PlotConfig( String x, List<String> y1, List<String> y2, boolean showGrid, List<String> extras) {
        _x = x;
        _y1 = y1;
        _y2 = y2;
        _showGrid = showGrid;
        _extras = extras;
    }
    
    protected PlotConfig() {
       
    }
    
    public static PlotConfig createEmptyConfig() {
        List<String> y1 = new ArrayList<String>();
        List<String> y2 = new ArrayList<String>();
        List<String> extras = new ArrayList<String>();
        // One empty y1 entry is added so isEmpty reports true for a new config.
        y1.add( "");
        return new PlotConfig(":-t", y1, y2, true, extras);
    }
    
    /**
     * Checks if there is an y1 element.
     * 
     * @return
     */
    public boolean isEmpty() {
        boolean ret = false;
        if( _y1==null) {
            ret = true;
        }
        else {
            if( _y1.size()==0) {
                ret = true;
            }
            else {
                // Only the first y1 entry is checked; an empty first entry counts as empty even if
                // later ones are set.
                ret = _y1.get(0) == null || _y1.get(0).equals( "");
            }
        }
        return ret;
    }
    
    /**
     * Returns the title.
     * 
     * @return String title
     */
    public String getTitle() {
        return _title;
    }
    
    /**
     * Sets the title for the plot.
     */
    public void setTitle( String title) {
        _title = VmModelicaNameFormatter.formatName( title);
        
        // remove any single quotes
        if( _title!=null) {
            StringTokenizer tokens = new StringTokenizer( _title, "'");
            // Tokens are joined without the quote separators, e.g. "'a'b" becomes "ab".
            if( tokens.countTokens()>0) {
                StringBuffer buf = new StringBuffer();
                while( tokens.hasMoreTokens()) {
                    buf.append( tokens.nextToken());
                }
                _title = buf.toString();
            }
        }
    }
    
    /**
     * Returns the independent expression.
     * 
     * @return
     */
    public String getXExpression() {
        return _x;
    }
    
    /**
     * Sets the independent expression.
     */
    public void setXExpression( String x) {
        _x = x;
    }
    
    /**
     * returns the list of y1 expression variables.
     * 
     * @return
     */
    public List<String> getY1Vars() {
        return _y1;
    }
    
    /**
     * returns the list of y2 expression variables.
     * 
     * @return
     */
    public List<String> getY2Vars() {
        return _y2;
    }

    /**
     * returns the y1 expression in a format that can be parsed by MapleSim.
     * 
     * @return
     */
    public String getY1Expression() {
        return getCommand( _y1);
    }
    
    /**
     * Sets the List of y1 expressions.
     */
    public void setY1Expression( List<String> varlist) {
        _y1 = varlist;
    }
    
    /**
     * returns the y2 expression in a format that can be parsed by MapleSim.
     * 
     * @return
     */
    public String getY2Expression() {
        return getCommand( _y2);
    }
    
    /**
     * Sets the List of y2 expressions.
     */
    public void setY2Expression( List<String> varlist) {
        _y2 = varlist;
    }
    
    
    public boolean getShowGrid() {
        return _showGrid;
    }
    
    public void setShowGrid( boolean showGrid) {
        _showGrid = showGrid;
        
    }
    
    public String getOptionalArgs() {
                
        StringBuffer args = new StringBuffer();
        if( _extras!=null) {
            int length = _extras.size();

            for( int i=0; i<length; i++ ) {
                args.append( _extras.get(i));
                
                if( i<length-1) {
                    args.append( ", ");
                }
            }
        }
        return args.toString();
    }
    
    /**
     * returns the command to be shown in  the interface
     * @return
     */
    public String getDisplayCommand() {
        
        // display plot1.
         String y1Args = getY1Expression();
        
        // getCommand returns null when no y1 entry is non-empty, and then no command is produced.
        if( y1Args==null) {
            // nothing to do
            return null;
        }
        
        StringBuffer buf = new StringBuffer();
        
        
        buf.append( "MapleSim:-Plot:-CreatePlotAttribute([" );
        buf.append( y1Args);

        // add the y2 expressions
        String y2Args = getY2Expression();
        if( y2Args!=null && y2Args.length()>0) {
            buf.append( ", " );
            buf.append( y2Args);
        }
       
        buf.append( "] ");
 
        String xExpr = _x;
        
        if( xExpr != null) {
            xExpr = xExpr.trim();
        }
        
        // Any other x expression is formatted and called at t, e.g. "x" becomes "`x`(t)" after
        // name formatting.
        if( xExpr == null || xExpr.equals( ":-t") ) {
            // leave it alone
        }
        else {
            xExpr = VmModelicaNameFormatter.formatName( xExpr);
            xExpr = "`" + xExpr + "`(t)";
        }
        buf.append( ", " + xExpr);
        
        
        // add the plot title.
        if( _title!=null && _title.length()>0) {
            buf.append( ", title=\"");
            buf.append( _title);
            buf.append( "\"");
        }
        
        buf.append( ")");
        
        return buf.toString();
    }
    
    /**
     * Returns a String formatted for storage in the domain file
     * 
     * @return
     */
    public String createXML() {
        StringBuffer xml = new StringBuffer();
        
        xml.append( "<plot ");
        
        // add the title
        xml.append( "title=\" ");
        xml.append( _title);
        xml.append( "\" ");
        
        // add the showgrid field
        xml.append( "showgrid=\" ");
        if( _showGrid) {
            xml.append( "true\" ");
        }
        else {
            xml.append( "false\" ");
        }
        
        // ad the independent expression
        xml.append( "x=\"");
        xml.append( _x);
        xml.append( "\" ");
        
        // add the y1 expressions
        xml.append( "y1=\"");
        boolean wroteSomething = false;
        // _y1 must be non-null here or createXML throws.
        for( String y1Expr : _y1) {
            if( wroteSomething) {
                xml.append( ',');
            }
            xml.append( y1Expr);
            
            wroteSomething = true;
        }
        xml.append( "\" "); 
        
        // add the y2 expressions
        if( _y2!=null && !_y2.isEmpty()) {
            xml.append( "y2=\"");
            
            wroteSomething = false;
            for( String y2Expr : _y2) {
                if( wroteSomething) {
                    xml.append( ',');
                }
                xml.append( y2Expr);
                
                wroteSomething = true;
            }
            xml.append( "\" ");
        }
        
        // add the extras
        if( _extras!=null && !_extras.isEmpty()) {
            xml.append( "extras=\"");
            
            wroteSomething = false;
            for( String extra : _extras) {
                if( wroteSomething) {
                    xml.append( ',');
                }
                xml.append( extra);
                
                wroteSomething = true;
            }
            xml.append( "\" ");
        }
        
       
        xml.append( "/>");
  
        return xml.toString();
        
    }
    
    public String toString() {
        return createXML();
    }
    


    private static String getCommand( List<String> varlist ) {
              
        StringBuffer argBuf = null;
        
        if( varlist!=null) {
            int length = varlist.size();

            for( int i=0; i<length; i++ ) {
                String formattedName = varlist.get(i);
                
                if( formattedName!=null && formattedName.length()>0) {
                    formattedName  = VmModelicaNameFormatter.formatName( formattedName );
                    
                    if( argBuf==null) {
                        argBuf = new StringBuffer( "[");
                    }
                    // The time variable is written as bare t rather than as a function of t.
                    if( formattedName.equals( "':-t'")) {
                        argBuf.append( "t");
                    }
                    else {
                        argBuf.append( '`');
                        argBuf.append( formattedName);
                        argBuf.append( '`');
                        
                        argBuf.append( "(t)");
                    }
                    // The separator is based on list position, so a trailing empty entry leaves a
                    // dangling ", ".
                    if( i<length-1) {
                        argBuf.append( ", ");
                    }
                }
            }
            if( argBuf!=null) {
                argBuf.append( "]");
            }
        }
        
        return argBuf!=null ? argBuf.toString() : null;
    }
    
    
    
    public static class ParametricPlot extends PlotConfig {/* Class used to describe a parametric plot fo the specified y v s x.*/
        
        public ParametricPlot( String xVar, String yVar, boolean showgrid ) {
            // create y1 expression
            List<String> yList = new ArrayList<String>();
            yList.add( yVar);

            _x = xVar;
            _y1 = yList;
            _showGrid = showgrid;
        }
    }
    
    public static class DifferencePlot extends PlotConfig {/* Class used to describe a plot of the difference of two expressions over time.*/
        
        private String _minuend;
        private String _subtrahend;
        
        public DifferencePlot( String minuend, String subtrahend, boolean showgrid ) {
            // create y1 expression
            List<String> yList = new ArrayList<String>();
            yList.add( minuend + "-" + subtrahend);

            _minuend = minuend;
            _subtrahend = subtrahend;
            _x = ":-t";
            _y1 = yList;
            _showGrid = showgrid;
        }
        
        /**
         * The y1 entry only names the difference; each of the two names is formatted and called at t
         * on its own, so the command plots their difference.
         */
        public String getY1Expression() {
            return "[`" + VmModelicaNameFormatter.formatName( _minuend) + "`(t)-`"
                + VmModelicaNameFormatter.formatName( _subtrahend) + "`(t)]";
        }
    }
    
    /**
     * Returns the unicode representation for any escaped entities.
     * 
     * @param s
     */
    public static String toUnicode( String s) {

        // Only numeric entities of the form "&#digits;" are converted; any other "&" is copied
        // unchanged.
        String s2 = s;
        
        if( s!=null) {
            if( s.indexOf( "&")>=0) {

                StringBuffer resultBuf = new StringBuffer();
                int start = 0;
                int idx = s.indexOf( "&");

                while( idx>=0) {
                    char entity = getUnicodeEntity( s, idx);

                    if( entity>0) {
                        resultBuf.append( s.substring(start, idx));
                        resultBuf.append( entity);

                        // Copying resumes just past the terminating semicolon.
                        start = s.indexOf( ";", idx) + 1;
                    }
                    else {
                        // A non-entity "&" is copied and scanning resumes after it.
                        resultBuf.append( s.substring(start, idx+1));
                        start = idx + 1;
                    }

                    idx = s.indexOf( "&", start);
                }

                resultBuf.append( s.substring(start));
                s2 = resultBuf.toString();
                resultBuf = null;
            }
        }
        
        return s2;
    }
    
    
    /**
     * Checks if the beginning of the string is an encoded character.
     * 
     * @param encodedArg
     * @return
     */
    protected static char getUnicodeEntity( String encodedArg, int startIdx) {
        
        boolean isEntity = false;
        char entity = 0;
        String s = encodedArg.substring( startIdx);
        
        if( s.startsWith( "&#")) {
            isEntity = true;
        }
        
        if( isEntity) {
            int idx = 2;
            
            // Digits accumulate in a char, so values wrap modulo 65536; "&#65;" yields 'A'.
            while( idx<s.length() ) {
                char c = s.charAt( idx);
                
                if( Character.isDigit( c)) {
                    entity = (char)(entity*10);
                    entity += ( c-'0');
                }
                else if( c==';') {
                    // we found the end.
                    break;
                }
                else {
                    // any other char besides a digit or semicolon is bad.
                    isEntity = false;
                    break;
                }
                
                idx++;
            }
            if( idx>=s.length()) {
                isEntity = false;
            }
        }
        
        // A result of 0 means no entity, so "&#0;" and text without a semicolon are treated alike.
        return isEntity ? entity : 0;
    }
}
