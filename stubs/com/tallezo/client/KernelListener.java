// Stand-in for the engine connection: the callbacks through which a listener receives the
// events of an evaluation. No engine is present, so only error and state events arrive.
package com.tallezo.client;

public interface KernelListener {

    KernelListener getParentListener();

    boolean processAcml(KernelEvent event);

    boolean processAcmlPlot(KernelEvent event);

    boolean processAcmlPlot3D(KernelEvent event);

    boolean processAdml(KernelEvent event);

    boolean processCallback(KernelEvent event);

    boolean processChar(KernelEvent event);

    boolean processComponentGet(KernelEvent event);

    boolean processComponentSet(KernelEvent event);

    boolean processComputationStateChange(KernelEvent event);

    boolean processDebug(KernelEvent event);

    boolean processDocumentPropertyGet(KernelEvent event);

    boolean processDocumentPropertySet(KernelEvent event);

    boolean processError(KernelEvent event);

    boolean processExcelExport(KernelEvent event);

    boolean processExcelFileInfo(KernelEvent event);

    boolean processExcelImport(KernelEvent event);

    boolean processGet(KernelEvent event);

    boolean processHelp(KernelEvent event);

    boolean processImportDataAssistant(KernelEvent event);

    boolean processJava(KernelEvent event);

    boolean processLicense(KernelEvent event);

    boolean processMapletStatus(KernelEvent event);

    boolean processPlot(KernelEvent event);

    boolean processPlot3D(KernelEvent event);

    boolean processReadLine(KernelEvent event);

    boolean processRealMath(KernelEvent event);

    boolean processRedirect(KernelEvent event);

    boolean processRepository(KernelEvent event);

    boolean processRunWorksheet(KernelEvent event);

    boolean processSaveState(KernelEvent event);

    boolean processSecurity(KernelEvent event);

    boolean processSet(KernelEvent event);

    boolean processSmartPlot(KernelEvent event);

    boolean processSpreadsheet(KernelEvent event);

    boolean processStatus(KernelEvent event);

    boolean processStream(KernelEvent event);

    boolean processSystem(KernelEvent event);

    boolean processText(KernelEvent event);

    boolean processTopLevelReturn(KernelEvent event);

    boolean processWarning(KernelEvent event);

    boolean processWorksheet(KernelEvent event);
}
