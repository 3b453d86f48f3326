// Stand-in for the framework's document type: names the kind of a document and the chain of
// more general types its commands fall back to.
package com.tallezo.mathdoc.controller;

public class WmiDocumentType {

    /** The most general document type, last in every chain. */
    public static final String MATH_DOCUMENT_TYPE = "MathDoc";

    public WmiDocumentType() {
    }

    public String getDocumentType() {
        return MATH_DOCUMENT_TYPE;
    }

    /**
     * The next more general type after the given one, or null at the end of the chain.
     */
    public String getDocumentTagAfter(String tagName) {
        return null;
    }
}
