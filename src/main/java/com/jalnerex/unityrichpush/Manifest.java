/*
 * Holds the same C2D_MESSAGE permission string as a constant in this package.
 */
package com.jalnerex.unityrichpush;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalnerex.cbhaalpha.brivovia.permission.C2D_MESSAGE";
    }
}
