/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.jalnerex.cbhaalpha.brivovia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalnerex.cbhaalpha.brivovia.permission.C2D_MESSAGE";
    }
}
