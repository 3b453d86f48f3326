/*
 * Declares an empty package-private class with no members.
 */
package com.tallezo.visualmodeling.test;

class MPLCompareClosure {}
