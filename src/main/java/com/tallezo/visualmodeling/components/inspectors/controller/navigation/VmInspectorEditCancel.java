/*
 * Declares an empty class with no members or behavior.
 */
package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

public class VmInspectorEditCancel {
}
