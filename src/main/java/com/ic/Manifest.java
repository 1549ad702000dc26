/*
 * Exposes one custom permission name as a constant for code to use.
 */
package com.ic;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ic.permission.C2D_MESSAGE";
    }
}
