/*
 * Declares an empty package-private class with no members of its own.
 */
package com.tallezo.visualmodeling.msg.graphics;

class Msg3DmanipulatorClosure { }
