/*
 * Loads two trees of annotated library model source files into two separate document models and
 * collects the qualified state-variable names from each. It then prints the names found in only
 * one of them, marked "<" for the first tree and ">" for the second. process drives these steps:
 * the three-argument process walks a tree and calls load for each .mpl file. load parses the file
 * through loadContents and loadDagFromMPL and appends the result as a submodel. extractVariables
 * renames classes through two fixed tables before collecting names. Parsing runs on a kernel
 * connection, and ModelListener passes the asynchronous result back to the waiting thread.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.filechooser.FileSystemView;

public class VmCompareVariables
{
    /**
     * Whole-name renames, checked first. When a name has an entry here, PACKAGE_TRANSLATION is not
     * consulted for it.
     */
    private static final Map<String, String> CLASS_TRANSLATION = new HashMap<String, String>();
    /**
     * Package renames, applied to the part of a class name before its last dot when
     * CLASS_TRANSLATION has no entry.
     */
    private static final Map<String, String> PACKAGE_TRANSLATION = new HashMap<String, String>();

    static
    {
        CLASS_TRANSLATION.put("Modelica.Mechanics.Rotational.Components.Gearbox", "Modelica.Mechanics.Rotational.Gear2");
        CLASS_TRANSLATION.put("Modelica.Mechanics.Translational.Components.MassWithStopAndFriction", "Modelica.Mechanics.Translational.Stop");
        CLASS_TRANSLATION.put("Modelica.Mechanics.Translational.Components.Mass", "Modelica.Mechanics.Translational.SlidingMass");

        PACKAGE_TRANSLATION.put("Modelica.Mechanics.Translational.Components", "Modelica.Mechanics.Translational");
        PACKAGE_TRANSLATION.put("Modelica.Mechanics.Translational.Sources", "Modelica.Mechanics.Translational");
        PACKAGE_TRANSLATION.put("Modelica.Mechanics.Translational.Sensors", "Modelica.Mechanics.Translational");
        PACKAGE_TRANSLATION.put("Modelica.Mechanics.Rotational.Components", "Modelica.Mechanics.Rotational");
        PACKAGE_TRANSLATION.put("Modelica.Mechanics.Rotational.Sources", "Modelica.Mechanics.Rotational");
        PACKAGE_TRANSLATION.put("Modelica.Thermal.HeatTransfer.Components", "Modelica.Thermal.HeatTransfer");
        PACKAGE_TRANSLATION.put("Modelica.Electrical.MultiPhase.Basic", "Modelica.Electrical.Multiphase.Basic");
        PACKAGE_TRANSLATION.put("Modelica.Electrical.MultiPhase.Ideal", "Modelica.Electrical.Multiphase.Ideal");
        PACKAGE_TRANSLATION.put("Modelica.Electrical.MultiPhase.Sources", "Modelica.Electrical.Multiphase.Sources");
        PACKAGE_TRANSLATION.put("Modelica.Electrical.MultiPhase.Sources", "Modelica.Electrical.Multiphase.Sources");
        PACKAGE_TRANSLATION.put("Modelica.Electrical.Machines.SpacePhasors", "Modelica.Electrical.Machines.SpacePhasor");
    }

    public void process()
    {
        System.out.println("loading models...");

        // Each model is dropped once its variables are extracted, so the first tree is no longer
        // referenced while the second loads.
        VmDocumentModel oldModel = new VmDocumentModel();
        process(oldModel, "c:/sandbox/MSimMain/BuildResources/Modelica2.2.1/AnnotatedModels/mpl", "");
        Set<String> oldVars = new TreeSet<String>();
        extractVariables(oldModel, oldVars);
        oldModel = null;

        VmDocumentModel newModel = new VmDocumentModel();
        process(newModel, "c:/sandbox/MSimMain/BuildResources/Modelica3.1/AnnotatedModels/mpl", "");
        Set<String> newVars = new TreeSet<String>();
        extractVariables(newModel, newVars);
        newModel = null;

        // The set differences come from sorted TreeSets, so each name prints once and in order. If
        // old holds A.x and A.y and new holds A.y and B.z, the output is "< A.x" followed by ">
        // B.z".
        Set<String> inOldNotInNew = new TreeSet<String>();
        inOldNotInNew.addAll(oldVars);
        inOldNotInNew.removeAll(newVars);

        Set<String> inNewNotInOld = new TreeSet<String>();
        inNewNotInOld.addAll(newVars);
        inNewNotInOld.removeAll(oldVars);

        for (String var : inOldNotInNew)
        {
            System.out.println("< " + var);
        }

        for (String var : inNewNotInOld)
        {
            System.out.println("> " + var);
        }
    }

    private void extractVariables(VmDocumentModel model, Set<String> output)
    {
        // The write lock covers the whole walk and is released in finally. A read failure in any
        // submodel stops the walk over the remaining children; the failure is printed.
        WmiModelLock.writeLock(model, true);
        try
        {
            int count = model.getChildCount();
            for (int i = 1; i < count; i++)
            {
                WmiModel child = model.getChild(i);
                if (child instanceof VmSubmodel)
                {
                    VmSubmodel submodel = (VmSubmodel)child;
                    extractVariables(submodel, output);
                }
            }
        }
        catch (WmiNoReadAccessException e)
        {
            e.printStackTrace();
        }
        finally
        {
            WmiModelLock.writeUnlock(model);
        }
    }

    /**
     * Adds "className.variable" for each state variable of one submodel, after renaming the class
     * and dropping classes caught by the filter below.
     */
    private void extractVariables(VmSubmodel submodel, Set<String> output) throws WmiNoReadAccessException
    {
        String className = submodel.getModelName();

        // A name that equals a class key is replaced whole; otherwise only the part before the
        // last dot is looked up, so "Modelica.Mechanics.Rotational.Sources.Torque" becomes
        // "Modelica.Mechanics.Rotational.Torque".
        String translatedClassName = CLASS_TRANSLATION.get(className);
        if (translatedClassName != null)
        {
            className = translatedClassName;
        }
        else
        {
            int lastDot = className.lastIndexOf(".");
            if (lastDot > 0)
            {
                String packageName = className.substring(0, lastDot);
                String translatedPackageName = PACKAGE_TRANSLATION.get(packageName);
                if (translatedPackageName != null)
                {
                    className = translatedPackageName + className.substring(lastDot);
                }
            }
        }

        // Every test except the last is a substring match anywhere in the renamed name, so any
        // name with an "Interfaces" or "Examples" segment is skipped wherever that segment
        // appears. Only the final test is anchored to the start.
        if (    className.indexOf("Examples") >= 0              ||
                className.indexOf("Fluid") >= 0                 ||
                className.indexOf("Magnetic") >= 0              ||
                className.indexOf("MultiBody") >= 0             ||
                className.indexOf("StateGraph") >= 0            ||
                className.indexOf("Media") >= 0                 ||
                className.indexOf("Interfaces") >= 0            ||
                className.indexOf("Transformers") >= 0          ||
                className.indexOf("Partial") >= 0               ||
                className.indexOf("Adapters") >= 0              ||
                className.startsWith("Tallezo"))
        {
            return;
        }


        VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead();
        int type = attributes.getType();
        // only submodels of type 0, 2 or 3 contribute state variables
        if (type == VmSubmodel.MODEL_TYPE_INDEX || type == VmSubmodel.BLOCK_TYPE_INDEX || type == VmSubmodel.CONNECTOR_TYPE_INDEX)
        {
            List<VmSubmodel.VmModelStateVariable> variables = attributes.getState();
            if (variables != null)
            {
                for (VmSubmodel.VmModelStateVariable var : variables)
                {
                    String name = var.getName();
                    // Variables named "value" are left out. For class X with state variables phi
                    // and value, only "X.phi" is added.
                    if (!name.equals("value"))
                    {
                        output.add(className + "." + name);
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk in which each directory name extends the dotted package name. Starting from
     * "", a directory Modelica containing Mechanics gives "Modelica" and then
     * "Modelica.Mechanics". Only files whose text after the last dot is exactly "mpl" are loaded.
     */
    private void process(VmDocumentModel model, String path, String packageName)
    {
        File directory = new File(path);
        // Passing true hides hidden files, so they are neither walked nor loaded.
        File[] files = FileSystemView.getFileSystemView().getFiles(directory, true);
        for (File file : files)
        {
            String name = file.getName();
            if (file.isDirectory())
            {
                String subPackageName;
                if (packageName.length() > 0)
                {
                    subPackageName = packageName + "." + name;
                }
                else
                {
                    subPackageName = name;
                }

                process(model, file.getAbsolutePath(), subPackageName);
            }
            else
            {
                int dot = name.lastIndexOf(".");
                if (dot > 0)
                {
                    String ext = name.substring(dot + 1);
                    if (ext.equals("mpl"))
                    {
                        load(model, file, packageName);
                    }
                }
            }
        }
    }

    /**
     * The class name is the package name plus the file name without its last extension.
     * Inertia.mpl under package "Modelica.Mechanics" gives "Modelica.Mechanics.Inertia".
     */
    private void load(VmDocumentModel model, File file, String packageName)
    {

        String fileName = file.getName();
        int dot = fileName.lastIndexOf(".");
        String className = fileName;
        if (dot > 0)
        {
            className = fileName.substring(0, dot);
        }

        if (packageName.length() > 0)
        {
            className = packageName + "." + className;
        }

        // Parsing happens before the lock is taken, so the document is not held locked while the
        // kernel evaluates.
        Dag contents = loadContents(file);

        try
        {
            VmSubmodel submodel = new VmSubmodel(model);
            // The submodel becomes a child only through appendChild, after its name and its
            // library and shared attributes are set under the write lock.
            WmiModelLock.writeLock(model, true);
            try
            {
                VmDagReader.loadModel(contents, submodel);

                submodel.addAttribute("library", true);
                submodel.addAttribute("shared", true);
                submodel.setModelName(className);

                model.appendChild(submodel);
            }
            catch (WmiNoReadAccessException e)
            {
                e.printStackTrace();
            }
            catch (WmiNoWriteAccessException e)
            {
                e.printStackTrace();
            }
            finally
            {
                WmiModelLock.writeUnlock(model);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private Dag loadContents(File file)
    {
        Dag result = null;
        try
        {
            FileInputStream fin = new FileInputStream(file);
            BufferedInputStream buff = new BufferedInputStream(fin);
            StringBuffer buffer = new StringBuffer();
            byte[] readBuffer = new byte[4096];
            while (true) {
                int bytesRead = buff.read(readBuffer);
                if (bytesRead == -1) {
                    break;
                }

                buffer.append(new String(readBuffer, 0, bytesRead, "UTF-8"));
            }

            // The text always ends in ";" before parsing: "x := 1\n" becomes "x := 1;".
            String contents = buffer.toString().trim();
            if (!contents.endsWith(";"))
            {
                contents = contents + ";";
            }

            result = loadDagFromMPL(contents);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // The result is null when the file could not be read; the stack trace is printed.
        return result;
    }

    private Dag loadDagFromMPL(String mpl)
    {
        Dag result = null;

        ModelListener listener = new ModelListener();
        listener.setMpl(mpl);

        // The listener's monitor is held from before the request until wait() releases it.
        // updateNotify synchronizes on the same object, so it cannot set the flag and notify
        // before this thread is waiting.
        synchronized (listener)
        {
            VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();
            KernelProxy.getInstance().evaluate(connection.getKernelID(), listener, mpl, MapleNumbers.MRF_MapleParseText2Dotm);
            // The connection is released as soon as the request is submitted; the outcome arrives
            // through the listener, not the connection.
            connection.release();

            // The flag is checked again after each wakeup, so a spurious wakeup does not end the
            // wait.
            while(!listener.evaluationComplete())
            {
                try
                {
                    listener.wait();
                }
                catch (InterruptedException e)
                {
                    // An interrupt is logged and the loop waits again, so it does not stop waiting
                    // early.
                    WmiErrorLog.log(e);
                }
            }

            // This is null when the kernel reported an error, because processError never sets a
            // result.
            result = listener.getResult();
        }

        return result;
    }

    /**
     * Kernel callback that records the outcome of one evaluation and wakes the thread waiting in
     * loadDagFromMPL. Each instance serves one request.
     */
    private static class ModelListener extends VmKernelAdapter
    {
        /**
         * Subtracted from the error's warning level to get a character position in the submitted
         * text.
         */
        private static final int ERROR_CODE_OFFSET = 102;

        private boolean _evaluationComplete = false;
        private Dag _result = null;
        private String _mpl = null;

        /**
         * Synchronized so that the flag write and notifyAll happen under the monitor that the
         * waiting thread holds around wait().
         */
        public synchronized void updateNotify()
        {
            _evaluationComplete = true;
            this.notifyAll();
        }

        @Override
        public boolean processRealMath(KernelEvent e)
        {
            _result = e.getDag();
            // unwrap a single-element container (dag type 29)
            if (_result.getType() == 29
                    && _result.getLength() == 1)
            {
                _result = _result.getChild(0);
            }
            updateNotify();
            return true;
        }

        @Override
        public boolean processError(KernelEvent e)
        {
            KernelErrorResult.FormattedErrorMessage errorMessage = KernelErrorResult.parseErrorMessage(e);
            System.err.println(errorMessage.getText());

            // A warning level of 150 gives 48, so the first 48 characters of the submitted text
            // are printed. A level of 102 or less prints nothing.
            int errorOffset = errorMessage.getWarningLevel() - ERROR_CODE_OFFSET;
            if (errorOffset > 0)
            {
                System.out.println(_mpl.substring(0, errorOffset));
            }

            // Errors also complete the evaluation, so the waiting thread wakes and gets a null
            // result.
            updateNotify();
            return true;
        }

        /**
         * Read by the waiting thread only while it holds this object's monitor.
         */
        public boolean evaluationComplete()
        {
            return _evaluationComplete ;
        }

        public Dag getResult()
        {
            return _result;
        }

        public void setMpl(String mpl)
        {
            _mpl = mpl;
        }
    }

    /**
     * Takes no arguments; both source trees are fixed paths in process.
     */
    public static void main(String[] args)
    {
        new VmCompareVariables().process();
    }

}
