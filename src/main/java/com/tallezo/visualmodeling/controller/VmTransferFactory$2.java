/*
 * Maps each ordinal of SubsystemConversionDialog.Operation to a case number for switch statements
 * over that enum: Convert gives 1 and Duplicate gives 2.
 */
package com.tallezo.visualmodeling.controller;

class VmTransferFactory$2 {
    static final int[] $SwitchMap$com$tallezo$visualmodeling$controller$VmTransferFactory$SubsystemConversionDialog$Operation = new int[VmTransferFactory.SubsystemConversionDialog.Operation.values().length];

    static {
        // If a constant is absent, the catch leaves its slot at 0.
        try {
            $SwitchMap$com$tallezo$visualmodeling$controller$VmTransferFactory$SubsystemConversionDialog$Operation[VmTransferFactory.SubsystemConversionDialog.Operation.Convert.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$tallezo$visualmodeling$controller$VmTransferFactory$SubsystemConversionDialog$Operation[VmTransferFactory.SubsystemConversionDialog.Operation.Duplicate.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
