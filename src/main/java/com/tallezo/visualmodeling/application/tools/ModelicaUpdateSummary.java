/*
 * Writes a text report of the changes needed to move each model listed in a palette hierarchy
 * properties file from the 2.2.1 structure to the 3.1 one. main checks the arguments and opens the
 * output file. writeSummary reads model names and their paths, asks VmVersionUpdateHandler for
 * each model's rule text, and, for names starting with "Modelica.", also fetches the model's
 * equations from the math engine under both versions. Equation text comes from getEquations, which
 * sends one command string and blocks until a ModelicaOutputListener reports that evaluation has
 * ended.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmVersionUpdateHandler;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class is responsible for generating a
 * summary document which describes all of
 * the changes that need to be made in
 * canonical document having Modelica-2.2.1
 * structure to bring it up to date with 
 * the Modelica-3.1 structure.  
 */
public class ModelicaUpdateSummary implements VmExportConstants
{    
    /**
     * Each version has its own connection. getEquations picks one by the version string, and every
     * command also sets the root and version explicitly.
     */
    private static VmMathEngine.VmEngineConnection _connect221 = VmMathEngine.getConnection();
    private static VmMathEngine.VmEngineConnection _connect31 = VmMathEngine.getConnection();
    /**
     * Root directory placed in every extraction command.
     */
    private static String _modelicaPath =  VmModelicaLibrary.MODELICA_ROOT_DIR;
    
    private static void writeSummary(File resourceDir, PrintWriter writer)
    {     
        // Resolves
        // resourceDir/Modelica2.2.1/AnnotatedModels/resources/palette_hierarchy.properties. If the
        // file cannot be read, extract returns an empty map and no model entries are written.
        File resourceFile = getFile(resourceDir, "Modelica2.2.1", "AnnotatedModels", "resources", "palette_hierarchy.properties");
        
        // The name of a model is mapped to a its hierarchy in a well-defined text file
        Map<String, String> mappings = extract(resourceFile, ".topic");
        
        // One document and icon model are reused for every model. Each change is made under the
        // document's write lock, which the finally block releases even when an exception is
        // printed.
        VmDocumentModel document = new VmDocumentModel();
        VmIconModel iconModel = new VmIconModel(document);
        WmiModelLock.writeLock(document, true);
        try
        {
            iconModel.setComponentName("dummy");
        }
        catch(WmiNoReadAccessException e)
        {
           e.printStackTrace();
        }
        catch(WmiNoWriteAccessException e)
        {
            e.printStackTrace();
        }
        finally
        {
            WmiModelLock.writeUnlock(document);
        }
        
        
        StringBuffer modelContent = new StringBuffer();
        
        for(String model : mappings.keySet())
        {   
            // check the 2.2 models to see if any rules need to be applied
            System.out.println(model);
            
            // The entry is written below only if this text, plus any equation section appended to
            // it, is non-empty.
            String upgradeSummary = VmVersionUpdateHandler.printRules(model);

            if(model.startsWith("Modelica."))
            {
                // now check the equations in 2.2.1 vs. 3.1
                String oldEquation = getEquations(model, "2.2.1");
                String newModel = model;
                WmiModelLock.writeLock(document, true);
                try
                {
                    // applyRules may change the model name held by iconModel, so the 3.1 equations
                    // are fetched for the name read back afterwards.
                    iconModel.setModelName(model);
                    VmVersionUpdateHandler.applyRules(iconModel, modelContent, null);
                    newModel = iconModel.getModelName();
                }
                catch(WmiNoReadAccessException e)
                {
                   e.printStackTrace();
                }
                catch(WmiNoWriteAccessException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    WmiModelLock.writeUnlock(document);
                }
                
                String newEquation = getEquations(newModel, "3.1");
                // report only when both versions produced equations and they differ
                if(oldEquation != null && newEquation != null && !oldEquation.equals(newEquation))
                {
                    StringBuffer eqSummary = new StringBuffer();
                    
                    // Section layout: a header, a blank line, the old lines prefixed with '<', a
                    // blank line, then the new lines prefixed with '>'.
                    eqSummary.append("equation update");
                    eqSummary.append(NEWLINE);
                    eqSummary.append(NEWLINE);
                    dumpEquations(eqSummary, oldEquation, "<");
                    eqSummary.append(NEWLINE);
                    dumpEquations(eqSummary, newEquation, ">");
                    upgradeSummary += eqSummary;
                }
            }
            
            if(upgradeSummary.length() > 0)
            {
                // The bracketed path is the value the properties file gives for this model.
                String path = mappings.get(model);
                writer.println(model + " [" + path + "]");
                writer.println();
                writer.println(upgradeSummary);
                writer.println();
                // Flushed after each model so that entries already written stay in the file even
                // if a later model fails.
                writer.flush();
            }
        }
        System.out.println("summary complete...");
    }
        
    /**
     * Splits on \n only. StringTokenizer drops empty lines, and each remaining line gets the
     * marker and a space; for example, "a = b;" with "<" becomes "< a = b;".
     */
    private static void dumpEquations(StringBuffer buffer, String equations, String annotation)
    {
        StringTokenizer tokenizer = new StringTokenizer(equations, "\n");
        while(tokenizer.hasMoreTokens())
        {
            String eq = tokenizer.nextToken();
            buffer.append(annotation);
            buffer.append(" ");
            buffer.append(eq);
            buffer.append(NEWLINE);
        }
    }
    
    /**
     * Appends each name as a child path in turn. With no names, root itself is returned.
     */
    private static File getFile(File root, String... children)
    {   
        File destination = root;
        for(String childName : children)
        {
            destination = new File(destination, childName);
        }
        return destination;
    }
    
    /**
     * The TreeMap sorts keys, so models are processed alphabetically. Only lines whose key (the
     * trimmed text before the first '=') ends with requiredExtension are kept, with that extension
     * removed: "A.B.topic = X" gives A.B mapped to X. On a read error, the entries read so far are
     * returned.
     */
    private static Map<String, String> extract(File resourceFile, String requiredExtension)
    {
        Map<String, String> retVal = new TreeMap<String, String>();
        
        try
        {   
            BufferedReader reader = new BufferedReader(new FileReader(resourceFile));
            String line = reader.readLine();
            int extensionLength = requiredExtension.length();
            while( line != null )
            {
                int index = line.indexOf("=");
                if(index > 0)
                {
                    String fullKey = line.substring(0, index).trim();
                    String topic = line.substring(index+1).trim();
                    if(fullKey.endsWith(requiredExtension))
                    {
                        String key = fullKey.substring(0, fullKey.length() - extensionLength);
                        retVal.put(key, topic);
                    }
                }
                line = reader.readLine();
            }
        }
        catch(FileNotFoundException e)
        {
            System.out.println("Cannot read " + resourceFile.getAbsolutePath());
        }
        catch(IOException e)
        {
            System.out.println("Error reading " + resourceFile.getAbsolutePath());
        }
        return retVal;
    }
    
    /**
     * Returns the text from the first "initial equation" or "equation" onward in the printed
     * model, or null when neither occurs after position zero.
     */
    private static String getEquations(String model, String version)
    {
        ModelicaOutputListener listener;
        String equations = null;
        
        StringBuilder extractCommand = new StringBuilder();
        // A single command does four steps in order: set the root, set the version, extract the
        // class into _EC, then print it.
        extractCommand.append("MapleSim:-Modelica:-SetModelicaRoot(\"");
        extractCommand.append(_modelicaPath);
        extractCommand.append("\"):");
        extractCommand.append("MapleSim:-Modelica:-SetModelicaVersion(\"");
        extractCommand.append(version);
        extractCommand.append("\"):");
        extractCommand.append("_EC := MapleSim:-Modelica:-ExtractClass(\"");
        extractCommand.append(model);
        extractCommand.append("\"):");
        extractCommand.append("MapleSim:-Modelica:-PrintModel(_EC);");
        
        listener = new ModelicaOutputListener();
        
        // Holding the listener's monitor while sending means the EVALEND handler, which also
        // synchronizes on it, cannot notify before wait releases the monitor, so no notification
        // is lost. The loop re-checks completion after every wake-up, and an interrupt just leads
        // to another wait.
        synchronized(listener)
        {
            VmMathEngine.VmEngineConnection connect = version.equals("2.2.1") ? _connect221 : _connect31;
            connect.sendCommand(extractCommand.toString(), listener);
            while(!listener.isProcessComplete())
            {
                try
                {
                  listener.wait();
                }
                catch (InterruptedException e)
                {
                  // thread interrupted
                }
            }
            equations = listener.getEquations();
        }
        return equations;
    }
    
    /**
     * Exits with status 0 both on a wrong argument count and on an invalid directory.
     */
    public static void main(String[] args)
    {
        if(args.length != 2)
        {
            System.out.println("Usage: ModelicaUpdateSummary resourceDir outfile");
            System.exit(0);
        }
        
        File resourceDir = new File(args[0]);
        if(!resourceDir.exists() || !resourceDir.isDirectory())
        {
            System.out.println("Invalid resoruce directory: " + args[0]);
            System.exit(0);
        }

        
        File outFile = new File(args[1]);
        try
        {
            // PrintWriter(File) creates or truncates the file. If it cannot be opened, a message
            // is printed and no summary is written.
            PrintWriter writer = new PrintWriter(outFile);
            writeSummary(resourceDir, writer);
            writer.close();
        }
        catch(FileNotFoundException e)
        {
            System.out.println("Unable to write to file");
        }
        
    }
    
    /**
     * Collects all character output of one command, and on EVALEND extracts the equation section
     * and wakes the thread waiting in getEquations.
     */
    private static class ModelicaOutputListener extends VmKernelAdapter
    {
        private StringBuffer _equationBuffer = new StringBuffer();
        private String _equations;
        private boolean _completed = false;

        @Override
        public boolean processChar(KernelEvent e)
        {
            String text = e.getText();
            // Output can arrive in several pieces, so it is buffered until evaluation ends.
            _equationBuffer.append(text);
            return true;
        }
        
        @Override
        public boolean processComputationStateChange(KernelEvent e)
        {
            String streamName = e.getStreamName();
            if("EVALEND".equals(streamName))
            {
                synchronized(this)
                {
                    String modelString = _equationBuffer.toString();
                    // "initial equation" is searched first so that section is included when
                    // present. For output "model M initial equation x=0; equation y=x; end M;" the
                    // kept text starts at "initial equation".
                    int start = modelString.indexOf("initial equation");
                    if(start < 0)
                    {
                        start = modelString.indexOf("equation");
                    }
                    
                    // The start > 0 test leaves _equations null when no section was found or when
                    // the output begins with it.
                    if(start > 0)
                    {
                        _equations = modelString.substring(start);
                    }
                    // Set and notified even when no equations were found, so the waiting thread
                    // resumes on every EVALEND.
                    _completed = true;
                    this.notifyAll();
                }
            }
            return true;
        }
        
        @Override
        public boolean processError(KernelEvent e)
        {
            // Errors are only printed and do not set completion, so getEquations keeps waiting for
            // EVALEND.
            KernelErrorResult.FormattedErrorMessage errMessage = KernelErrorResult.parseErrorMessage(e);
            System.err.println(errMessage.getText());
            return true;
        }
        
        public String getEquations()
        {
            return _equations;
        }
        
        public boolean isProcessComplete()
        {
            return _completed;
        }       
    }
}
