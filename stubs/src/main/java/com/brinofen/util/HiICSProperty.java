/* Stand-in for the integration platform's settings: its work directory. */
package com.brinofen.util;

public class HiICSProperty {

    /** the system property HWORKDIR, else the current directory */
    public static String getWorkDir() {
        return System.getProperty("HWORKDIR", System.getProperty("user.dir"));
    }
}
