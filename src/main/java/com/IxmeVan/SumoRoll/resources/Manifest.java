/*
 * Holds the same permission string as the top-level Manifest, reachable from the resources
 * package.
 */
package com.IxmeVan.SumoRoll.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.IxmeVan.SumoRoll.permission.C2D_MESSAGE";
    }
}
