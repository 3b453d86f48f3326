/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.tallezo.visualmodeling.io.modelica;

class VmModelicaImportDocumentClosure {}
