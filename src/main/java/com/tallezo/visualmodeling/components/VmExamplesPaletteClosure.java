/*
 * Declares an empty package-private class that has no members.
 */
package com.tallezo.visualmodeling.components;

class VmExamplesPaletteClosure {
}
