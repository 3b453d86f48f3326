package com.tallezo.visualmodeling.components.projectmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Viewing a stored result reads the port mappings back from the result's mapping attachment. */
public class VmStoredResultInspectorTest {

    @Test
    public void mappingAttachmentIsReadOnlyWhenItHoldsTheMapsAStoredResultWrites() throws Throwable {
        RunningProgram.start();
        Map<String, Integer> recordPorts = new HashMap<String, Integer>();
        recordPorts.put("R1.p.v", 1);
        Map<String, String> alias = new HashMap<String, String>();
        alias.put("R1.v", "R1.p.v");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("R1.R", "8,0,1,0;R");

        view(recordPorts, alias, parameters);
        assertFalse(errorLog(), errorLog().contains("InvalidClassException"));

        parameters.put("R1.R", new Date());
        view(recordPorts, alias, parameters);
        assertTrue(errorLog(), errorLog().contains("InvalidClassException"));
    }

    // Views a stored result whose mapping attachment holds the four maps, as the View button does,
    // and waits until it is done.
    private static void view(Map<String, Integer> recordPorts, Map<String, String> alias, Map<String, Object> parameters) throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(recordPorts);
        out.writeObject(alias);
        out.writeObject(new HashMap<String, String>());
        out.writeObject(parameters);
        out.close();
        final VmDocumentModel doc = VmFileNewModel.createNewModel();
        final VmResultModel result = new VmResultModel(doc);
        result.setName("run");
        result.setDisplayName("run");
        doc.attachDocument("run", "m", "x := 1;".getBytes("UTF-8"));
        result.setStateDataAttachmentName("run.m");
        doc.attachDocument("run", "map", bytes.toByteArray());
        result.setPortMappingAttachmentName("run.map");
        doc.attachDocument("run", "plot", new byte[0]);
        result.setPlotCommandAttachmentName("run.plot");
        doc.attachDocument("run", "log", new byte[0]);
        result.setLogAttachmentName("run.log");

        new VmStoredResultInspector.VmViewButtonListener(result, VisualModelerFrameWindow.getConsolePanel()).viewResult();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Results")) {
                thread.join(20000);
            }
        }
        RunningProgram.onEdt(() -> { });
    }

    private static String errorLog() throws Exception {
        File file = File.createTempFile("errors", ".log", new File("target"));
        WmiErrorLog.saveLog(file);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
