/*
 * Exposes one permission name string, scoped to this package, as a compile-time constant.
 */
package com.IxmeVan.SumoRoll;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.IxmeVan.SumoRoll.permission.C2D_MESSAGE";
    }
}
