/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.tallezo.visualmodeling.application;

class VmPropertiesClosure {
}
