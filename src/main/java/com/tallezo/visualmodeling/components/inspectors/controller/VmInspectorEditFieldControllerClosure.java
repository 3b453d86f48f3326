/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

class VmInspectorEditFieldControllerClosure {
}
