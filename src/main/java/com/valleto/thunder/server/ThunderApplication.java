/*
 * Alternate entry point that hands startup, including the port argument, to DirectorApplication.
 */
package com.valleto.thunder.server;

import com.valleto.director.server.DirectorApplication;

public class ThunderApplication {
    public static void main(String[] args) {
        DirectorApplication.main(args);
    }
}
