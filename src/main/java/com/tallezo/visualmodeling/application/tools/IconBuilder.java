/*
 * Renders a PNG icon and a bordered, shadowed "_button" PNG for each Modelica component listed in
 * the loaded libraries' palettes. The set of components can be limited to one package. execute,
 * reached either as an Ant task or through main, first loads the libraries. It then walks each
 * library's "Main" palette menu recursively through fetchNames to collect component keys, and adds
 * two extra Modelica classes. Each key goes to createBitmap with an empty form suffix, and each
 * HAS_ALT_FORM key goes again with "[2]". The suffix selects which static parameter override list
 * the exporter receives. Existing read-only files are left as they are, and an IOException is
 * logged for that component while the run continues.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.io.VmBitmapExporter;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.util.VmImageUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Generates the Modelica icons for each component. It can be run as an Ant task
 * or as a simple java application. All of the icon files are written except for
 * those whose file permissions have the read-only flag set.
 *
 */
public class IconBuilder extends Task {

    /**
     * Requested size passed to the exporter for both the plain icon and the button image of every
     * component.
     */
    private static final Dimension TARGET_ICON_SIZE = new Dimension(60, 60);

    // The component names where the alternate form of the component differs.
    // The name is used to generate file name + "[2]"
    private static final String[] HAS_ALT_FORM = { "Modelica.Electrical.Analog.Basic.Resistor",
                                                   "Modelica.Electrical.Analog.Basic.Conductor",
                                                   "Modelica.Electrical.Analog.Basic.VariableResistor",
                                                   "Modelica.Electrical.Analog.Basic.VariableConductor",
                                                   "Modelica.Electrical.Analog.Ideal.CloserWithArc",
                                                   "Modelica.Electrical.Analog.Ideal.ControlledCloserWithArc",
                                                   "Modelica.Electrical.Analog.Ideal.ControlledIdealClosingSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.ControlledIdealCommutingSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.ControlledIdealIntermediateSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.ControlledIdealOpeningSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.ControlledOpenerWithArc",
                                                   "Modelica.Electrical.Analog.Ideal.IdealClosingSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.IdealCommutingSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.IdealDiode",
                                                   "Modelica.Electrical.Analog.Ideal.IdealGTOThyristor",
                                                   "Modelica.Electrical.Analog.Ideal.IdealIntermediateSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.IdealOpeningSwitch",
                                                   "Modelica.Electrical.Analog.Ideal.IdealThyristor",
                                                   "Modelica.Electrical.Analog.Semiconductors.Diode",
                                                   "Modelica.Electrical.Analog.Semiconductors.NMOS",
                                                   "Modelica.Electrical.Analog.Semiconductors.NPN",
                                                   "Modelica.Electrical.Analog.Semiconductors.PMOS",
                                                   "Modelica.Electrical.Analog.Semiconductors.PNP",
                                                   "Modelica.Electrical.Analog.Semiconductors.ZDiode",
                                                   "Modelica.Electrical.MultiPhase.Basic.Resistor",
                                                   "Modelica.Electrical.MultiPhase.Basic.Conductor",
                                                   "Modelica.Electrical.MultiPhase.Basic.VariableResistor",
                                                   "Modelica.Electrical.MultiPhase.Basic.VariableConductor",
                                                   "Modelica.Electrical.MultiPhase.Ideal.CloserWithArc",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealClosingSwitch",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealCommutingSwitch",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealDiode",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealGTOThyristor",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealIntermediateSwitch",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealOpeningSwitch",
                                                   "Modelica.Electrical.MultiPhase.Ideal.IdealThyristor",
                                                   "Modelica.Electrical.MultiPhase.Ideal.OpenerWithArc",
                                                   "Modelica.Mechanics.Rotational.Components.BearingFriction",
                                                   "Modelica.Mechanics.Rotational.Components.Brake",
                                                   "Modelica.Mechanics.Rotational.Components.Gearbox",
                                                   "Modelica.Mechanics.Rotational.Components.IdealGear",
                                                   "Modelica.Mechanics.Rotational.Components.IdealGearR2T",
                                                   "Modelica.Mechanics.Rotational.Components.IdealRollingWheel",
                                                   "Modelica.Mechanics.Rotational.Components.InitializeFlange",
                                                   "Modelica.Mechanics.Rotational.Components.LossyGear",
                                                   "Modelica.Mechanics.Translational.Components.Brake",
                                                   "Modelica.Mechanics.Translational.Components.IdealGearR2T",
                                                   "Modelica.Mechanics.Translational.Components.IdealRollingWheel",
                                                   "Modelica.Mechanics.Translational.Components.InitializeFlange",
                                                   "Modelica.Mechanics.Translational.Components.SupportFriction",
                                                   "TallezoDriveline.LossElement",
                                                   "TallezoDriveline.BasicGear",
                                                   "TallezoDriveline.PlanetPlanetGear",
                                                   "TallezoDriveline.PlanetRingGear",
                                                   "TallezoDriveline.PlanetaryGear",
                                                   "TallezoDriveline.Dynamometer",
                                                   "TallezoDriveline.DifferentialGear",
                                                   "TallezoDriveline.DogClutch",
                                                   "TallezoDriveline.TorqueConverter",
                                                   "TallezoDriveline.CVT",
                                                   "TallezoDriveline.ALSD",
                                                   "TallezoDriveline.Vehicle1",
                                                   "TallezoDriveline.CompoundPlanetary1",
                                                   "TallezoDriveline.CompoundPlanetary2",
                                                   "TallezoDriveline.RavigneauxGear",
                                                   "TallezoDriveline.SimpsonGear",
                                                   "TallezoDriveline.CRCRGear",
                                                   "TallezoDriveline.RotationalComponents.Clutch",
                                                   "TallezoDriveline.RotationalComponents.OneWayClutch",
                                                   "TallezoDriveline.RotationalComponents.Brake",
                                                   "TallezoDriveline.RotationalComponents.BearingFriction"
    };

    /**
     * Filled once by the static initializer and then only read. createBitmap passes MAIN_PARAMS
     * for the empty form and ALT_PARAMS for any non-empty form.
     */
    private static final List<VmSubmodel.VmModelParameter> MAIN_PARAMS = new ArrayList<VmSubmodel.VmModelParameter>();
    private static final List<VmSubmodel.VmModelParameter> ALT_PARAMS = new ArrayList<VmSubmodel.VmModelParameter>();
    /**
     * Name dags for the Boolean literals, used as the override values in both parameter lists.
     */
    private static final Dag TRUE = DagUtil.createNameDag("true");
    private static final Dag FALSE = DagUtil.createNameDag("false");

    static {
        // The main form disables the optional components.
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("useHeatPort", "Boolean", FALSE, ""));
        // Each entry pairs a parameter name and type with the value the main-form render should
        // use.
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("useSupport", "Boolean", FALSE, ""));
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("useSupportR", "Boolean", FALSE, ""));
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("useSupportT", "Boolean", FALSE, ""));
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("usePlanetPort", "Boolean", FALSE, ""));
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("useExternalLoad", "Boolean", FALSE, ""));
        // Override the ideal=false in the gears
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("ideal", "Boolean", TRUE, ""));
        // The main list holds eight overrides, all FALSE except ideal.
        MAIN_PARAMS.add(new VmSubmodel.VmModelParameter("useStateBoolean", "Boolean", FALSE, ""));

        // The alternate form enables the optional components.
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("useHeatPort", "Boolean", TRUE, ""));
        // Same eight names in the same order as MAIN_PARAMS, with every value flipped, so the two
        // renders differ only in these settings.
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("useSupport", "Boolean", TRUE, ""));
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("useSupportR", "Boolean", TRUE, ""));
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("useSupportT", "Boolean", TRUE, ""));
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("usePlanetPort", "Boolean", TRUE, ""));
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("useExternalLoad", "Boolean", TRUE, ""));
        // The alternate form turns ideal off, the reverse of the main form.
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("ideal", "Boolean", FALSE, ""));
        ALT_PARAMS.add(new VmSubmodel.VmModelParameter("useStateBoolean", "Boolean", TRUE, ""));
    }

    /**
     * Stays null until a setter runs; execute refuses to proceed without it. A null _packageName
     * means every library and every key is processed.
     */
    private String _directory = null;
    private String _packageName = null;

    /**
     * Ant calls this setter for the task's outputdirectory attribute; main calls it with the first
     * argument.
     */
    public void setOutputDirectory(String dir) {
        _directory = dir;
    }

    /**
     * Sets a process-wide system property that this class never reads itself. main never calls it,
     * so only the Ant attribute sets it.
     */
    public void setMaplepath(String maplepath) {
        System.setProperty("maple.bin.path", maplepath);
    }

    /**
     * Used in two ways: as an exact match against a library key, and as a plain text prefix of
     * component keys.
     */
    public void setModelicaPackage(String pkg) {
        _packageName = pkg;
    }

    /**
     * Needs the output directory set first, and loads the libraries before reading any of them.
     * Main forms are written before alternate forms.
     */
    public void execute() throws BuildException {
        // Prints and returns instead of throwing BuildException, so the Ant build is not stopped
        // by this.
        if (_directory == null) {
            System.err.println("Must specify an output directory");
            return;
        }

        // Must run before the library list is walked below; findLibrary in createBitmap also
        // depends on it.
        LibraryLoader.loadLibrary(false);

        System.out.println("directory = " + _directory);
        System.out.println("package = " + _packageName);
        File output = new File(_directory);
        // A set, so a component reached through several palette menus is rendered only once.
        // HashSet order is unspecified, so files are written in no fixed order.
        Set<String> mainClasses = new HashSet<String>();

        VmModelicaLibrary lib;
        // Walks the chain of loaded libraries from the first until getNextLibrary returns null.
        for (lib = VmModelicaLibrary.getFirstLibrary(); lib != null; lib = lib.getNextLibrary()) {
            // With package "Modelica", only the library whose key is exactly "Modelica" has its
            // palette scanned.
            if (_packageName == null || _packageName.equals(lib.getKey())) {
                fetchNames(lib, "Main", mainClasses);
            }
        }
        // additional classes of the Modelica package
        if (_packageName == null || _packageName.equals("Modelica")) {
            // These two classes are not reached through any palette menu, but they still get
            // icons.
            mainClasses.add("Modelica.Fluid.Vessels.BaseClasses.VesselPortsData");
            mainClasses.add("Modelica.Icons.Function");
        }

        for (String key : mainClasses) {
            // Prefix test on the key text: with package "TallezoDriveline", "TallezoDriveline.CVT"
            // passes. Keys collected from a matching library are filtered again here.
            if (_packageName == null || key.startsWith(_packageName)) {
                createBitmap(output, key, "");
            }
        }

        // also generate the secondary icon forms.
        for (String key : HAS_ALT_FORM) {
            if (_packageName == null || key.startsWith(_packageName)) {
                createBitmap(output, key, "[2]");
            }
        }


        System.out.println("----- finished ----------");
    }


    /**
     * The first argument is the output directory and the optional second is the package name. The
     * Maple path cannot be set this way.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: IconBuilder directoryname [packagename]");
            return;
        }

        IconBuilder builder = new IconBuilder();
        builder.setOutputDirectory(args[0]);
        if (args.length > 1) {
            builder.setModelicaPackage(args[1]);
        }
        builder.execute();
        // Exits with status 0 whatever execute printed or logged.
        System.exit(0);
    }

    /**
     * Does nothing when no loaded library owns the key. The form is appended to the file names:
     * key "TallezoDriveline.CVT" with form "[2]" gives "TallezoDriveline.CVT[2].png" and
     * "TallezoDriveline.CVT[2]_button.png".
     */
    private static void createBitmap(File outputDir, String key, String form) {
        // adds new icons to the directory

        VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(key);
        if (lib != null) {

            try {
                // Only emptiness is tested, so any non-empty form, not just "[2]", selects
                // ALT_PARAMS.
                List<VmSubmodel.VmModelParameter> overrideParams = form.length() > 0 ? ALT_PARAMS : MAIN_PARAMS;
                // Same library, key, size and overrides as the button render below; only the last
                // argument differs (true here, false there).
                BufferedImage icon = VmBitmapExporter.createIconBitmap(lib, key, TARGET_ICON_SIZE, overrideParams, true);
                File file = new File(outputDir, key + form + ".png");
                // An existing file that cannot be written is kept. A new file, or an existing
                // writable one, is written or overwritten.
                if (file.exists() && !file.canWrite()) {
                    // leave the original file intact.
                } else {
                    if (!file.exists()) {
                        System.out.println("writing new icon file for " + key + form);
                    } else {
                        System.out.println("updating " + key + form);
                    }
                    ImageIO.write(icon, "PNG", file);
                }


                // Render the button form with a border and a drop shadow.
                BufferedImage button = VmBitmapExporter.createIconBitmap(lib, key, TARGET_ICON_SIZE, overrideParams, false);
                int width = button.getWidth();
                int height = button.getHeight();
                // The graphics draws directly into the button image, before any shadow is added.
                Graphics2D buttonG = button.createGraphics();
                buttonG.setColor(new Color(0xd0d0d0));

                buttonG.setStroke(new BasicStroke(3.0f));
                buttonG.drawLine(0, 0, width - 2, 0);
                buttonG.drawLine(0, 0, 0, height - 2);

                // The border is drawn before this call so the image passed in already carries it.
                // The result is assigned to button, so the shadowed image is the one saved.
                button = VmImageUtil.addDropShadow(button, 6, Color.DARK_GRAY);
                // Disposes the graphics of the image before the shadow; it is not used after the
                // border is drawn.
                buttonG.dispose();

                // Same overwrite rule as the plain icon, applied separately, so one file may be
                // updated while the other is kept read-only.
                file = new File(outputDir, key + form + "_button.png");
                if (file.exists() && !file.canWrite()) {
                    // leave the original file intact.
                } else {
                    if (!file.exists()) {
                        System.out.println("writing new icon file for " + key + form + "_button");
                    } else {
                        System.out.println("updating " + key + form + "_button");
                    }
                    ImageIO.write(button, "PNG", file);
                }

            } catch (IOException e) {
                // Only the message is logged and the exception is not rethrown, so a failed write
                // skips the rest of this key and the caller moves on to the next key.
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, IconBuilder.class, e.getMessage());
            }
        }
    }

    /**
     * Extract the component keys from the palette, so that the bitmaps can be created.
     * @param library
     * @param paletteKey
     * @param collectedKeys
     */
    private static void fetchNames(VmModelicaLibrary library, String paletteKey, Set<String> collectedKeys) {

        // Extract the component keys from the passed in palette key, and append them to the
        // collected keys list.

        String entireList = library.getPaletteEntry(paletteKey + ".menu");
        // The menu is read from the palette entry named paletteKey + ".menu". A null entry means
        // no menu, and nothing is added.
        if (entireList != null) {
            // Tokens are split on whitespace, so labels themselves cannot contain spaces.
            StringTokenizer tok = new StringTokenizer(entireList);
            while (tok.hasMoreTokens()) {
                String label = tok.nextToken();
                // A "#" token names a submenu whose own ".menu" entry is read by recursion. Any
                // other token is a component key.
                if (label.startsWith("#")) {
                    int start = 1;
                    // An optional "*" after "#" is skipped too, so "#*Electrical" and
                    // "#Electrical" both expand to "Electrical".
                    if (label.length() > 1 && label.charAt(1) == '*') {
                        start++;
                    }
                    String expandKey;
                    // Top-level submenu keys are not prefixed with "Main". From "Main",
                    // "#Electrical" reads "Electrical.menu", and inside that, "#Analog" reads
                    // "Electrical.Analog.menu".
                    if (paletteKey.equals("Main")) {
                        expandKey = label.substring(start);
                    } else {
                        expandKey = paletteKey + "." + label.substring(start);
                    }

                    fetchNames(library, expandKey, collectedKeys);
                } else {
                    // A leading "*" is stripped from component tokens:
                    // "*Modelica.Blocks.Math.Gain" is collected as "Modelica.Blocks.Math.Gain".
                    if (label.startsWith("*")) {
                        label = label.substring(1);
                    }
                    // The set drops repeats, so a key listed in several menus is collected once.
                    collectedKeys.add(label);
                }
            }
        }
    }
}
