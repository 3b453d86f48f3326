package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.xml.WmiXMLExportFormatter;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The VmModelicaHTMLbuilder class provides functionality to 
 * construct HTML files from the documentation of Submodels
 * and package listings.  It also provides a method to
 * fix hyperlinks embedded within a piece of HTML.
 */
public class VmModelicaHTMLbuilder
{
    private static final String NEWLINE = System.getProperty( "line.separator" );    
    private static final int LINEBREAK_WIDTH = 80;
    private static final String LINEBREAK_INDENT = "        ";
    private static final int LINEBREAK_INDENT_WIDTH = LINEBREAK_INDENT.length();

    private static final String HTML_OPEN = "<html>";
    private static final String HEADER = 
	"<head><meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"/></head>";
    private static final String HTML_CLOSE = "</html>";

    /**
     * Format an HTML description document for a Modelica Package.
     * 
     * @param description
     *   the HTML documentation of the Package
     * @param submodel
     *   the Submodel describing the Package
     * @param packageContents
     *   the contents of the Package
     * @param submodels
     *   the collection of Submodels
     * @return
     *   the HTML description
     */
    public static String formatPackageHTML( 
	String description, 
	VmSubmodel submodel, 
	List<String> packageContents, 
	Map<String, VmSubmodel> submodels ) throws WmiNoReadAccessException
    {
	String modelName = submodel.getModelName();
	StringBuffer outBuffer = new StringBuffer();
	description = extractContent( description );
	
	VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet)submodel.getAttributesForRead();
	outBuffer.append( HTML_OPEN );
	outBuffer.append( HEADER );
	outBuffer.append( "<body>" ); 
	outBuffer.append( NEWLINE );

	outBuffer.append( "<h1>" );
	formatModelName( modelName, outBuffer );
	outBuffer.append( "</h1>" );
	outBuffer.append( NEWLINE );
	outBuffer.append( description );	
	outBuffer.append( NEWLINE );
	outBuffer.append( NEWLINE );
	
	// output parameter, constant, and variable tables
	exportParameters( outBuffer, "Constants", attributes.getConstants() );
	exportParameters( outBuffer, "Parameters", attributes.getParameters() );
	exportVariables( outBuffer, attributes.getState() );

	// list the Package contents
	exportPackageContent( outBuffer, packageContents, submodels );

	outBuffer.append( "</body>" );
	outBuffer.append( HTML_CLOSE );

	return outBuffer.toString();
    }
    
    /**
     * Format an HTML description document for a Modelica model.
     * 
     * @param description
     *   the HTML documentation of the model
     * @param modelica
     *   the Modelica model's equations
     * @param submodel
     *   the Submodel describing the model
     * @return
     *   the HTML description
     */
    public static String formatModelHTML( String description, String modelica, VmSubmodel submodel ) throws WmiNoReadAccessException
    {
	String modelName = submodel.getModelName();
	StringBuffer outBuffer = new StringBuffer();
	description = extractContent( description );
	
	VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet)submodel.getAttributesForRead();
	outBuffer.append( HTML_OPEN );
	outBuffer.append( HEADER );
	outBuffer.append( "<body>" ); 
	outBuffer.append( NEWLINE );

	outBuffer.append( "<h1>" );
	formatModelName( modelName, outBuffer );
	outBuffer.append( "</h1>" );
	outBuffer.append( NEWLINE );
	outBuffer.append( description );	
	outBuffer.append( NEWLINE );
	outBuffer.append( NEWLINE );
	
	// output parameter, constant, and variable tables
	exportParameters( outBuffer, "Constants", attributes.getConstants() );
	exportParameters( outBuffer, "Parameters", attributes.getParameters() );
	exportVariables( outBuffer, attributes.getState() );

	// output the Modelica code
	exportEquations( outBuffer, modelica );

	outBuffer.append( "</body>" );
	outBuffer.append( HTML_CLOSE );

	return outBuffer.toString();
    }
    
    /**
     * Add or correct hyperlinks to one or more files in a given HTML document.
     * 
     * @param path
     *   the package path to the Submodel being documented
     * @param htmlString
     *   an HTML description
     * @param modelMappings
     *   the mapping from hyperlinks that currently appear in Modelica 
     * documentation to the hyperlinks used to log the files in this project
     * @return
     *   the HTML string with updated hyperlinks
     */
    public static String updateHyperlinks(
	String path, String htmlString, Map<String, Map<String, String>> modelMappings )
    {
	String retVal = htmlString;
	// Each iteration finds the next src or href value offset, reads the quoted link, and replaces
	// it when its rewritten form differs.
	int offset = locateHyperlinkSource( htmlString, 0 );

	// Locate the source file for any hyperlinks in the HTML
	while ( offset >= 0 ){
	    String hyperlink = extractHyperlink( retVal, offset );
	    
	    // Advances past the link just handled so the same attribute is not found again; if no link
	    // was read, moves forward by one to avoid looping forever.
	    int newOffset = 1;
	    if ( hyperlink != null ){
		newOffset = hyperlink.length();
		String dest = findReplacement( hyperlink );
		
		if ( ( dest != null ) && !dest.equals( hyperlink ) ){
		    retVal = updateHyperlink( retVal, dest, offset );
		    // After a replacement the text has changed length, so the step is the new link's
		    // length rather than the old one's.
		    newOffset = dest.length();
		    
		    // Log the change from the old to new hyperlink
		    Map<String, String> map = modelMappings.get( path );
		    if ( map == null ){
			map = new HashMap<String, String>();
			modelMappings.put( path, map );
		    }
		    map.put( hyperlink, dest );
		}	
	    }
	    offset = locateHyperlinkSource( retVal, offset + newOffset );
	}
	
	return retVal;
    }

    private static void formatModelName( String name, StringBuffer outBuffer )
    {
	StringTokenizer nameTokens = new StringTokenizer( name, "." );
	int tokenCount = nameTokens.countTokens();
	outBuffer.append( "<pre>" );
	// Each dotted segment goes on its own line, indented two spaces per level; every segment but
	// the last links to its own page.
	for ( int i = 0; i < tokenCount; i++ ){
	    String token = nameTokens.nextToken();
	    if ( i > 0 ){
		outBuffer.append( '\n' );
	    }
	    // indent the part of the name
	    for ( int j = 0; j < i; j++ ){
		outBuffer.append( "  " );
	    }
	    if ( i < tokenCount - 1 ){
		// add the hyperlink to this part of the name
		outBuffer.append( "<a href=\"" );

		// step up one directory for each remaining level of the name
		for ( int j = 1; j < tokenCount - i; j++ ){
		    outBuffer.append( "../" );
		}
		outBuffer.append( token );
		outBuffer.append( ".html" );
		outBuffer.append( "\">" );
		outBuffer.append( token );
		outBuffer.append( "</a>" );
	    }
	    else {
		// this is the last token, so leave it as plain text
		outBuffer.append( token );
	    }
	}
	outBuffer.append( "</pre>" );
    }

    private static String extractContent( String description )
    {
	if ( description != null ){
	    // remove open and close html tags
	    description = description.trim();
	    // Only strips the outer tags when the trimmed text is strictly longer than both tags
	    // together and starts and ends with them, ignoring case; null is returned unchanged.
	    if ( description.length() > ( HTML_OPEN.length() + HTML_CLOSE.length() ) ){
		String openTag = description.substring( 0, HTML_OPEN.length() );
		String closeTag = description.substring( 
		    description.length() - HTML_CLOSE.length(), description.length() );
	    
		if ( ( openTag.compareToIgnoreCase( HTML_OPEN ) == 0 ) &&
		     ( closeTag.compareToIgnoreCase( HTML_CLOSE ) == 0 ) ){
		    description = description.substring( 
			HTML_OPEN.length(), description.length() - HTML_CLOSE.length() );
		}
	    }
	}

	return description;
    }

    private static void exportParameters( 
	StringBuffer outBuffer, String category, List<VmModelParameter> parameters )
    {
	if ( ( parameters != null ) && ( parameters.size() > 0 ) ){
	    outBuffer.append( "<h2>" );
	    outBuffer.append( category );
	    outBuffer.append( "</h2>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<table border=1 cellspacing=0 cellpadding=5>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<tr><th>name</th><th>type</th><th>description</th></tr>" );
	    outBuffer.append( NEWLINE );

	    for ( VmModelParameter parameter : parameters ){
		outBuffer.append( "<tr><td>" );
		outBuffer.append( parameter.getName() );
		outBuffer.append( "</td><td>" );
		outBuffer.append( parameter.getType() );
		outBuffer.append( "</td><td>" );
		String desc = parameter.getComment();
		if ( desc != null ){
		    writeText( outBuffer, desc );
		}
		outBuffer.append( "</td></tr>" );
		outBuffer.append( NEWLINE );
	    }
	    outBuffer.append( "</table>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( NEWLINE );
	}
    }

    private static void exportVariables( StringBuffer outBuffer, List<VmModelStateVariable> variables )
    {
	if ( ( variables != null ) && ( variables.size() > 0 ) ){
	    outBuffer.append( "<h2>" );
	    outBuffer.append( "Variables" );
	    outBuffer.append( "</h2>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<table border=1 cellspacing=0 cellpadding=5>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<tr><th>name</th><th>type</th><th>description</th></tr>" );
	    outBuffer.append( NEWLINE );

	    for ( VmModelStateVariable variable : variables ){
		outBuffer.append( "<tr><td>" );
		outBuffer.append( variable.getName() );
		outBuffer.append( "</td><td>" );
		outBuffer.append( variable.getType() );
		outBuffer.append( "</td><td>" );
		String desc = variable.getComment();
		if ( desc != null ){
		    writeText( outBuffer, desc );
		}
		outBuffer.append( "</td></tr>" );
		outBuffer.append( NEWLINE );
	    }
	    outBuffer.append( "</table>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( NEWLINE );
	}
    }

    private static void exportEquations( StringBuffer outBuffer, String equations ) throws WmiNoReadAccessException
    {
	if ( equations != null ){
	    equations = stripAnnotations( equations );
	    // Removing an annotation that stood alone after a statement leaves a doubled semicolon,
	    // which is collapsed here.
	    equations = equations.replace( ";;", ";" );

	    outBuffer.append( NEWLINE );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<hr>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<pre>" );
	    StringTokenizer tok = new StringTokenizer( equations, "\n" );
	    while ( tok.hasMoreTokens() ){
		String nextEquation = tok.nextToken();

		int len = nextEquation.length();
		while ( len > LINEBREAK_WIDTH ){
		    boolean lineBreakDone = false;

		    // search backwards for white space
		    for ( int i = LINEBREAK_WIDTH; i > LINEBREAK_INDENT_WIDTH; i-- ){
			char c = nextEquation.charAt( i );

			// try to break the line at this character position
			if ( Character.isWhitespace( c ) ){
			    lineBreakDone = true;
			    
			    // export line up to break
			    writeText( outBuffer, nextEquation.substring( 0, i ) );
			    outBuffer.append( NEWLINE );

			    // trim line to continue with
			    String postBreak = nextEquation.substring( i + 1 );
			    postBreak = postBreak.trim();
			    nextEquation = LINEBREAK_INDENT + postBreak;
			    len = nextEquation.length();
			    break;
			}
		    }

		    // With no whitespace between columns 9 and 80 the line is written unbroken at full
		    // length rather than cut mid-token.
		    if ( !lineBreakDone ){
			// no white space in this line, so exit the loop with the
			// current line, whatever its length
			break;
		    }
		}
		writeText( outBuffer, nextEquation );
		outBuffer.append( NEWLINE );
	    }
	    outBuffer.append( "</pre>" );
	}
    }

    private static String stripAnnotations( String equations )
    {
	String retEq = equations;

	int index = retEq.indexOf( "annotation" );
	while ( index >= 0 ){
	    // clear out the annotation from the equations
	    int begIndex = index - 1;
	    while ( ( begIndex > 0 ) && Character.isWhitespace( retEq.charAt( begIndex ) ) ){
		begIndex--;
	    }
	    begIndex++;
	    
	    // search ahead for the next semicolon that is not in a quote
	    int ptr = index + 1;
	    int len = retEq.length();
	    boolean quote = false;
	    while ( ptr < len ){
		char c = retEq.charAt( ptr );
		if ( c == '\\' ){
		    ptr += 2;
		}
		else {
		    if ( c == '"' ){
			quote = ( quote ? false : true );
		    }		    
		    else if ( ( c == ';' ) && !quote ){
			break;
		    }
		    ptr++;
		}
	    }
	    // The terminating semicolon is kept (substring starts at ptr), so "x annotation(...);"
	    // becomes "x;". If no semicolon is found, everything from the annotation to the end is
	    // removed.
	    retEq = retEq.substring( 0, begIndex ) + retEq.substring( ptr );
	    // Searches again from the start because the string has changed; each pass removes one
	    // occurrence, so the loop ends once none remain.
	    index = retEq.indexOf( "annotation" );
	}
	
	return retEq;
    }

    private static void exportPackageContent( 
	StringBuffer outBuffer, List<String> packageContents, Map<String, VmSubmodel> submodels ) throws WmiNoReadAccessException
    {
	if ( ( packageContents != null ) && ( packageContents.size() > 0 ) ){
	    outBuffer.append( "<h2>Package Contents</h2>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<table border=1 cellspacing=0 cellpadding=5>" );
	    outBuffer.append( NEWLINE );
	    outBuffer.append( "<tr><th>name</th><th>description</th></tr>" );
	    outBuffer.append( NEWLINE );

	    for ( String name : packageContents ){
		outBuffer.append( "<tr><td><a href=\"" );
		
		// Link target is "Parent/Name.html" using only the last segment of the parent path; e.g.
		// "a.b.C" gives "b/C.html", and a name without a dot gives "./C.html". A leading dot
		// (index 0) is treated as no dot.
		int index = name.lastIndexOf( "." );
		String cName = name;
		if ( index > 0 ){
		    cName = cName.substring( index + 1 );
		}
		// The directory that contains this class
		String dir = "./";
		if ( index > 0 ){
		    dir = name.substring( 0, index ) + "/";
		    index = dir.lastIndexOf( "." );
		    if ( index > 0 ){
			dir = dir.substring( index + 1 );
		    }
		}
		
		outBuffer.append( dir );
		outBuffer.append( cName );
		outBuffer.append( ".html" );
		outBuffer.append( "\">" );
		outBuffer.append( cName );
		outBuffer.append( "</a></td>" );
		
		VmSubmodel subModel = submodels.get( name );
		// The description cell is only written for names found in the map, so rows for unknown
		// names have one cell.
		if ( subModel != null ){
		    VmSubmodelAttributeSet attsRead = (VmSubmodelAttributeSet)subModel.getAttributesForRead();
		    String desc = attsRead.getDescription();
		    if ( desc == null ){
			desc = "";
		    }
		    outBuffer.append( "<td>" );
		    writeText( outBuffer, desc );
		    outBuffer.append( "</td>" );
		}
		outBuffer.append( "</tr>" );
		outBuffer.append( NEWLINE );		
	    }

	    outBuffer.append( "</table>" );
	    outBuffer.append( NEWLINE );
	}
    }

    private static void writeText( StringBuffer outBuffer, String text )
    {
	// All plain text from model data is escaped through the XML formatter before it is placed in
	// the HTML.
	text = WmiXMLExportFormatter.convertToXMLSafe( text );
	
	outBuffer.append( text );
    }

    private static int locateHyperlinkSource( String text, int offset )
    {
        // Tags that can refer to embedded images or hyperlinks
	int retVal = -1;
	// Locate the source file for any hyperlinks in the HTML
	while ( offset < text.length() ){
	    int index = text.indexOf( "<", offset );
	    if ( index < 0 ){
	        break;
	    }
	    String tag = extractTag( text, index + 1 );
            if ( tag != null ){
	        tag = tag.toLowerCase();
	        if ( tag.equals( "img" ) ){
	            // locate src="file" tag.
	            retVal = locateAttribute( text, "src", index );
	        }
	        else if ( tag.equals( "a" ) ){
	            retVal = locateAttribute( text, "href", index );
	        }
	        // Returns the first img src or a href attribute with an equals sign; tags without one
	        // are skipped by moving past their "<".
	        if ( retVal > 0){
	            break;
	        }
	    }
	    offset = index + 1;
	}

	return retVal;
    }

    private static String extractTag( String text, int offset )
    {
	String retVal  = null;

	int index2 = text.indexOf( ">", offset );
	// Returns null for an empty "<>" or when no ">" follows; otherwise the tag name is the text up
	// to the first whitespace.
	if ( index2 > offset ){
	    String tag = text.substring( offset, index2 ).trim();

	    int len = tag.length();
	    for ( int i = 0; i < len; i++ ){
	        char c = tag.charAt( i );
		if ( Character.isWhitespace( c )){
		    retVal = tag.substring( 0, i );			
		    break;
		}
	    }
	    if ( retVal == null ){
	        // no attributes
	        retVal = tag;
	    }
	}

	return retVal;
    }

    private static int locateAttribute( String text, String attribute, int offset )
    {
        int retVal = -1;
    
	// search ahead for the ">" that closes the tag
	int index1 = text.indexOf( ">", offset );
	if ( index1 > offset ){
	    // search for the attribute within the tag
	    String tag = text.substring( offset, index1 );
	    // test that the attribute/equal sign is in the tag
	    tag = tag.toLowerCase();
	    // Matches case-insensitively within the tag; a match at position 0 is impossible in
	    // practice because the slice begins with "<".
	    retVal = tag.indexOf( attribute );
	    while ( retVal > 0 ){
	        boolean foundEqual = false;

		// search ahead for the equal sign
		int ptr = retVal + attribute.length();
		int len = tag.length();

		while ( ptr < len ){
		    char c = tag.charAt( ptr );
		    if ( Character.isWhitespace( c ) ){
		        ptr++;
		    }
		    else {
		        if ( c == '=' ){
		            // Converts the position in the tag slice back to an offset into the full text,
		            // one past the equals sign.
		            retVal = ptr + offset + 1;
			    foundEqual = true;
		        }
		        else {
			    // hit a non-whitespace character that is not
			    // the equal sign.  So try another occurrence.
			    retVal = tag.indexOf( attribute, ptr + 1 );
		        }
		        break;
		    }
		}
		if ( ptr >= len ){
		    // the tag ends after the bare attribute name, so it has no value
		    retVal = -1;
		}
		if ( foundEqual ){
	            // found the equal sign
		    break;
		}
	    }
	}
	
	return retVal;
    }

    private static String extractHyperlink( String text, int offset )
    {
	String link = null;

	// test whether there is an open quote
	int quote1 = text.indexOf( "\"", offset );
	if ( quote1 >= 0 ){
	    int quote2 = text.indexOf( "\"", quote1  + 1 );
	    if ( quote2 > 0 ){
		link = text.substring( quote1 + 1, quote2 );
	    }
	}

	return link;
    }

    private static String findReplacement(String hyperlink)
    {
        String newLink = hyperlink;
	String tmp = newLink.toLowerCase();
        // Absolute web, ftp, mail and modelica links are kept unchanged; "file:" links are
        // unwrapped and processed again, and other links are reduced to the file name after the
        // last forward or back slash.
        if ( !tmp.startsWith( "http:" ) && !tmp.startsWith( "https:" ) && !tmp.startsWith( "ftp:" )
             && !tmp.startsWith( "mailto:" ) && !tmp.startsWith( "modelica:" ) ){
	    if (tmp.startsWith( "file:" ) ) {
	        newLink = findReplacement( newLink.substring( "file:".length() ) );
	    } 
	    else {
		int index0 = Math.max( newLink.lastIndexOf( "/" ), newLink.lastIndexOf( "\\" ) );
		if ( index0 >= 0 ){
		    newLink = newLink.substring( index0 + 1 );
		}
	    }
        }
        
	return newLink;
    }

    private static String updateHyperlink( String text, String hyperlink, int offset )
    {	
	String retVal = text;
	int quote1 = text.indexOf( "\"", offset );
	if ( quote1 >= 0 ){	
	    int quote2 = text.indexOf( "\"", quote1 + 1 );
	    if ( quote2 > 0 ){
		retVal = text.substring( 0, quote1 + 1 ) + hyperlink + text.substring( quote2 );
	    }
	}
	
	// An unchanged result means no quoted value was found at the offset, so the failure is logged
	// and the text returned as is.
	if ( retVal.equals( text ) ){
	    WmiConsoleLog.logMessage( 
		WmiMessageSeverity.ERROR, VmModelicaHTMLbuilder.class, "failed to update hyperlink to " + hyperlink );
	}

	return retVal;
    }
}
