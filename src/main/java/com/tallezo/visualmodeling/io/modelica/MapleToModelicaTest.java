/*
 * Checks MapleToModelica against expected strings. Each Maple input is evaluated by the engine
 * into a Dag, converted and compared, with failures and counts reported on standard error. The
 * tests share static counters and a Dag cache, so main runs them in sequence.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;

import java.util.HashMap;

public class MapleToModelicaTest {
    public static int numtests = 0;
    public static int failedtests = 0;

    private static long starttime = 0;

    /**
     * main creates this before any test is called and shuts it down after the report.
     */
    private static ConnectionClient engine;

    public static HashMap dags = new HashMap();

    public static void main(String[] args) {
        engine = new ConnectionClient();

        try {
            test(1, "x-a");
            test(2, "2*x^2+3.5*x-2");
            test(3, "2/3*x-5/3");
            test(4, "der(x_1)");
            test(5, "2.0*x^3+2*x^2*y^5-3*x^(-2)");
            test(6, "a^(1/2)");
            // The two-string form is used when the printed Modelica differs from the Maple input
            // text.
            test(7, "a^(b/c)", "a^(b*c^(-1))");
            test(8, "(u^3)^(-.5)");
            test(9, "`msim/POW`(`msim/POW`(u,3),-0.5)", "(u^3)^(-.5)");
            report();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        engine.shutdown();
        System.exit(0);
    }

    public static void test(int num, String maple) {
        test(num, maple, maple);
    }

    public static void test(int num, String maple, String modelica) {
        long time = System.currentTimeMillis();
        // Evaluated Dags are cached by input string, so a repeated input skips the engine.
        Dag d = (Dag) dags.get(maple);
        if (d == null) {
            String input = maple + ";";
            d = engine.evaluate(input);
            dags.put(maple, d);
            // Evaluation time is added to starttime, which pushes the start later so that the
            // reported time leaves out engine calls.
            starttime += (System.currentTimeMillis() - time);
        }

        String ms = MapleToModelica.printModelica(d);

        if (numtests == 0 && failedtests == 0) {
            // first test, let's restart the time
            starttime = System.currentTimeMillis();
        }

        if (!ms.equals(modelica)) {
            System.err.println("Test "+num
                +" failed. Expected: "
                +"'"+modelica+"'"
                +", got: "
                +"'"+ms+"'"
            );
            failedtests++;
        }
        numtests++;
    }

    /**
     * Compares two numbers, with the same counting and messages as the string form.
     */
    public static void test(int num, long p, long modelica) {
        if (numtests == 0 && failedtests == 0) {
            // first test, let's restart the time
            starttime = System.currentTimeMillis();
        }

        if (p != modelica) {
            System.err.println("Test "+num
                +" failed. Expected: "
                +"'"+modelica+"'"
                +", got: "
                +"'"+p+"'"
            );
            failedtests++;
        }
        numtests++;
    }

    public static void report() {
        System.err.println(""+numtests+" tests passed.");
        if (failedtests > 0) {
            System.err.println(""+failedtests+" tests failed!");
        }
        System.err.println("Time: "+(System.currentTimeMillis()-starttime)+"ms");
    }
}
