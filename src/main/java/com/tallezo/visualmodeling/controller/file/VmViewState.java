package com.tallezo.visualmodeling.controller.file;

/**
 * The display state of a document view kept across a reload of its model.
 */
public class VmViewState {

    /**
     * Holds no fields, so an instance carries no state of its own.
     */
    public VmViewState() {
        super();
    }
}
