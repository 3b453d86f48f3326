/*
 * Lets a view add its renderable contents, with any parameter bindings, to a list.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.List;

public interface VmContentView {
    void collectContents(List<VmRenderable> content, List<VmSubmodel.VmModelParameter> paramBindings);
}
