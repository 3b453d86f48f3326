/*
 * Ant task that checks its three settings and then runs an ExamplesBuilder with quiet output on
 * the palette manifest and target file. Ant calls the setters for the matching attributes before
 * execute. The path attribute is stored as a JVM system property rather than a field.
 */
package com.tallezo.visualmodeling.application.tools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VmBuildExamplesTask extends Task
{

    static
    {
        // This is set once, when the class loads, before any task instance exists.
        System.setProperty("force.msg.load","true");
    }

    private String _paletteManifest;
    private String _targetFile;

    public VmBuildExamplesTask()
    {
        super();
    }

    public void setPaletteManifest(String manifest)
    {
        _paletteManifest = manifest;
    }

    public void setTargetFile(String path)
    {
        _targetFile = path;
    }

    /**
     * Property setter for the maple.bin.path property.
     */
    public void setMaplepath(String path)
    {
        System.setProperty("maple.bin.path", path);
    }

    public void execute() throws BuildException
    {
        if (_paletteManifest == null)
        {
            throw new BuildException("paletteManifest not set.");
        }

        if (_targetFile == null)
        {
            throw new BuildException("targetFile not set.");
        }

        // The check reads the system property, so a value set elsewhere in the JVM passes even
        // without the maplepath attribute.
        if (System.getProperty("maple.bin.path") == null)
        {
            throw new BuildException("maplePath not set.");
        }

        ExamplesBuilder builder = new ExamplesBuilder(_paletteManifest, _targetFile);
        builder.setVerbosity(ExamplesBuilder.Verbosity.Quiet);
        builder.buildExamples();
    }

}
