/*
 * Reads whitespace-separated dotted class names from a palette file. Next to it, it writes a
 * properties file that maps each name to a display label built from the name's last segment. For
 * each token, main finds the last dot and chooses the label in one of three ways: from a short
 * table of fixed cases; by keeping the short name unchanged for names directly in the Routing
 * package; or by splitting the camel-case name into words.
 */
package com.tallezo.visualmodeling.application.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * Converter used to convert palettes from prefix to locale
 */
public class VmPaletteConverter
{
    public static void main(String[] args) throws IOException
    {
        if (args == null || args.length < 1)
        {
            System.out.println("Usage: VmPaletteConverter filename");
            return;
        }

        String filename = args[0];
        File paletteFile = new File(filename);
        // Output goes to the input file's directory under a fixed name, replacing any file already
        // there.
        File propertiesDir =  paletteFile.getAbsoluteFile().getParentFile();

        Scanner scanner = new Scanner(new BufferedReader(new FileReader(filename)));
        PrintWriter out = new PrintWriter(new FileWriter(propertiesDir.getAbsolutePath()
                + "/Modelname_Localized_en.properties"));

        while (scanner.hasNext())
        {
            // Each token is one entry. A token with no dot produces no line, because the loop
            // below acts only on a dot.
            String str = scanner.next();
            String propLine = null;
            int length = str.length();
            String temp = null;
            // Scans backward from the end to the last dot. Setting i to -1 ends the loop after
            // that one match, so each token gives at most one line.
            for (int i = length; i > 0; i--)
            {
                if (str.charAt(i - 1) == '.')
                {
                    temp = str.substring(i);

                    int index = i;
                    i = -1;

                    //Deal with the special case
                    if (temp.equals("IdealGTOThyristor"))
                    {
                        propLine = "Idel GTO Thyristor";
                    }
                    else if (temp.equals("TSensor"))
                    {
                        propLine = "T Sensor";
                    }
                    else if (temp.equals("dTSensor"))
                    {
                        propLine = "dT Sensor";
                    }
                    else if (temp.equals("To_kWh"))
                    {
                        propLine = "To kWh";
                    }
                    else if (temp.equals("From_kWh"))
                    {
                        propLine = "From kWh";
                    }
                    else if (temp.equals("VoltageRMSsensor"))
                    {
                        propLine = "Voltage RMS sensor";
                    }
                    else if (temp.equals("CurrentRMSsensor"))
                    {
                        propLine = "Current RMS sensor";
                    }
                    else if (str.substring(0, index).equals("Modelica.Blocks.Routing.") && !temp.equals("ExtractSignal"))
                    {
                        propLine = temp;
                    }
                    else
                    {
                        // The label starts with the first character, and each later character
                        // either joins the current word or starts a new one. "HeatingResistor"
                        // becomes "Heating Resistor" and "Add3" becomes "Add 3".
                        int tempLength = temp.length();
                        propLine = new Character(temp.charAt(0)).toString();

                        for (int j = 1; j < tempLength; j++)
                        {
                            //converts temp to proper format
                            if (Character.isUpperCase(temp.charAt(j)))
                            {
                                // An uppercase letter after an uppercase letter or a digit stays
                                // in the current word, so "PI" stays "PI" and "N2Flow" stays
                                // "N2Flow".
                                if (Character.isUpperCase(temp.charAt(j - 1))) //two uppercases in a row
                                {
                                    propLine = propLine.concat(temp.substring(j, j + 1));
                                }
                                else if (Character.isDigit(temp.charAt(j - 1)))
                                {
                                    propLine = propLine.concat(temp.substring(j, j + 1));
                                }
                                else
                                {
                                    propLine = propLine.concat(" " + new Character(temp.charAt(j)).toString());
                                }
                            }
                            else if (temp.charAt(j) == '_')
                            {
                                // An underscore becomes a space, and the next character is copied
                                // and skipped, so "Gain_k" gives "Gain k".
                                propLine = propLine.concat(" " + temp.charAt(j + 1));
                                j++;
                            }
                            else if (Character.isDigit(temp.charAt(j)))
                            {
                                if (Character.isDigit(temp.charAt(j - 1)))
                                {
                                    propLine = propLine.concat(temp.substring(j, j + 1));
                                }
                                else
                                {
                                    // A digit after an uppercase letter stays attached, as in
                                    // "N2"; a digit after a lowercase letter starts a new word.
                                    if (Character.isUpperCase(temp.charAt(j - 1)))
                                    {
                                        propLine = propLine.concat(temp.substring(j, j + 1));
                                    }
                                    else
                                    {
                                        propLine = propLine.concat(" " + temp.charAt(j));
                                    }
                                }
                            }
                            else if (!Character.isUpperCase(temp.charAt(j))) //any other character is copied as is
                            {
                                propLine = propLine.concat(new Character(temp.charAt(j)).toString());
                            }
                        }
                    }

                    // Each line has the form "full name = label", for example
                    // "Modelica.Blocks.Math.Add3 = Add 3".
                    out.println(str + " " + "=" + " " + propLine);
                }
            }
        }

        // Closing the PrintWriter flushes the buffered lines to the file.
        out.close();

        System.out.println("Finish converting Palette.manifest!");
    }
}
