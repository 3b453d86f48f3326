package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * This class implements a URL handler for the modelica
 * URL format.  The general form of a modelica URL is <br><br>
 *
 * modelica://('Libname.')+MilestonePath<br><br>
 *
 * which represents a milestone (e.g. a mos file) located
 * in the MSL library.  The path has "." as separators
 * like java class names.<br><br>
 */
public class VmModelicaUrlHandler extends URLStreamHandler implements URLStreamHandlerFactory {

    /**
     * The name of the protocol handled by this handler.
     */
    private static final String PROTOCOL = "modelica";

    /**
     * The singleton instance of this class.
     */
    private static VmModelicaUrlHandler _handler = null; // Singleton

    /**
     * Creates a URL connection to the given URL <tt>u</tt>.
     * @param u URL a url pointing to a modelica milestone.
     * @return URLConnection a connection to the URL given.
     * @throws IOException if an error occurs opening the connection.
     */
    protected URLConnection openConnection(URL u) throws IOException {
        return new VmModelicaUrlConnection(u);
    }

    /**
     * Parses the given URL <tt>spec</tt> and stores the results
     * of the parse in <tt>url</tt>.
     * @param url URL the URL to parse.
     * @param spec String the string representation of the entire URL.
     * @param start int the first character in the spec.
     * @param limit int the limit of the parse.
     */
    protected void parseURL(URL url, String spec, int start, int limit) {
        int len = PROTOCOL.length();
        // Length of result must be at least larger than
        // protocol by 1 char.
        if((spec.length() > len) &&
            (PROTOCOL.compareToIgnoreCase(spec.substring(0,len)) == 0) &&
            (spec.charAt(len) == ':')) {
            // Set all fields but file to '' so that they aren't null.
            setURL(url, PROTOCOL, null, 0, "", "", spec.substring(len + 1), "", "");
        } else {
            // Other specs, such as a relative spec resolved against a modelica context, go through
            // the standard parser.
            super.parseURL(url, spec, start, limit);
        }
    }

    /**
     * Creates an URLStreamHandler for the given <tt>protocol</tt>.
     * @see java.net.URLStreamHandlerFactory
     * @param protocol String the protocol whose handler is desired.
     * @return URLStreamHandler the stream handler for the given <tt>protocol</tt>
     * or null if one does not exist.
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler handler = null;
        if(protocol.compareToIgnoreCase(PROTOCOL) == 0) {
            // The singleton is created lazily and without synchronization, so concurrent first
            // calls may each construct an instance.
            if(_handler == null) {
                _handler = new VmModelicaUrlHandler(); // Singleton
            }
            handler = _handler;
        }
        // Returning null for other protocols lets the JVM fall back to its built-in handlers.
        return handler;
    }

    /**
     * This class is an implementation of URLConnection that obtains the
     * milestone from the local Modelica library.
     */
    private class VmModelicaUrlConnection extends URLConnection {

        /**
         * Constructs a new instance of this object.
         * @param u URL the base url.
         */
        protected VmModelicaUrlConnection(URL u) {
            super(u);
        }

        /**
         * Does nothing; the content is read in getInputStream.
         * @throws IOException if the connection cannot be made.
         * @see java.net.URLConnection#connect()
         */
        public void connect() throws IOException {
        }

        /**
         * Returns the content associated with this url as an
         * InputStream.
         * @return InputStream the contents of the url.
         * @throws IOException if the content cannot be read.
         * @see java.net.URLConnection#getInputStream()
         */
        public InputStream getInputStream() throws IOException {
            InputStream inputStream = null;
            String filePath = getURL().getPath();
            if(filePath != null) {
                // Skip leading '/'
                while(filePath.startsWith("/")) {
                    filePath = filePath.substring(1);
                }

                inputStream = VmModelicaLibrary.getInputStream(filePath);

                if(inputStream == null) {
                    // If the bare path is not found, an HTML resource with the same name is tried
                    // next. If neither is found, an IOException is thrown.
                    inputStream = VmModelicaLibrary.getInputStream(filePath + ".html");
                    if(inputStream == null) {
                        throw new IOException("Modelica milestone not found: " + filePath);
                    }
                }

            }
            return inputStream;
        }
    }
}
