/*
 * Declares an empty class, visible only within this package, with no members or behavior.
 */
package com.tallezo.visualmodeling.components;

class VmConsolePanelClosure {
}
