// Stand-in for the engine connection: a listener that handles no event itself, so each event
// passes on to its parent listener.
package com.tallezo.client;

public class KernelAdapter implements KernelListener {

    public KernelAdapter() {
    }

    public KernelListener getParentListener() {
        return null;
    }

    public boolean processAcml(KernelEvent event) {
        return false;
    }

    public boolean processAcmlPlot(KernelEvent event) {
        return false;
    }

    public boolean processAcmlPlot3D(KernelEvent event) {
        return false;
    }

    public boolean processAdml(KernelEvent event) {
        return false;
    }

    public boolean processCallback(KernelEvent event) {
        return false;
    }

    public boolean processChar(KernelEvent event) {
        return false;
    }

    public boolean processComponentGet(KernelEvent event) {
        return false;
    }

    public boolean processComponentSet(KernelEvent event) {
        return false;
    }

    public boolean processComputationStateChange(KernelEvent event) {
        return false;
    }

    public boolean processDebug(KernelEvent event) {
        return false;
    }

    public boolean processDocumentPropertyGet(KernelEvent event) {
        return false;
    }

    public boolean processDocumentPropertySet(KernelEvent event) {
        return false;
    }

    public boolean processError(KernelEvent event) {
        return false;
    }

    public boolean processExcelExport(KernelEvent event) {
        return false;
    }

    public boolean processExcelFileInfo(KernelEvent event) {
        return false;
    }

    public boolean processExcelImport(KernelEvent event) {
        return false;
    }

    public boolean processGet(KernelEvent event) {
        return false;
    }

    public boolean processHelp(KernelEvent event) {
        return false;
    }

    public boolean processImportDataAssistant(KernelEvent event) {
        return false;
    }

    public boolean processJava(KernelEvent event) {
        return false;
    }

    public boolean processLicense(KernelEvent event) {
        return false;
    }

    public boolean processMapletStatus(KernelEvent event) {
        return false;
    }

    public boolean processPlot(KernelEvent event) {
        return false;
    }

    public boolean processPlot3D(KernelEvent event) {
        return false;
    }

    public boolean processReadLine(KernelEvent event) {
        return false;
    }

    public boolean processRealMath(KernelEvent event) {
        return false;
    }

    public boolean processRedirect(KernelEvent event) {
        return false;
    }

    public boolean processRepository(KernelEvent event) {
        return false;
    }

    public boolean processRunWorksheet(KernelEvent event) {
        return false;
    }

    public boolean processSaveState(KernelEvent event) {
        return false;
    }

    public boolean processSecurity(KernelEvent event) {
        return false;
    }

    public boolean processSet(KernelEvent event) {
        return false;
    }

    public boolean processSmartPlot(KernelEvent event) {
        return false;
    }

    public boolean processSpreadsheet(KernelEvent event) {
        return false;
    }

    public boolean processStatus(KernelEvent event) {
        return false;
    }

    public boolean processStream(KernelEvent event) {
        return false;
    }

    public boolean processSystem(KernelEvent event) {
        return false;
    }

    public boolean processText(KernelEvent event) {
        return false;
    }

    public boolean processTopLevelReturn(KernelEvent event) {
        return false;
    }

    public boolean processWarning(KernelEvent event) {
        return false;
    }

    public boolean processWorksheet(KernelEvent event) {
        return false;
    }
}
