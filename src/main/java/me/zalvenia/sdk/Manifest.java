/*
 * Holds the custom permission name as a constant nested under permission.
 */
package me.zalvenia.sdk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalnerex.cbhaalpha.brivovia.permission.C2D_MESSAGE";
    }
}
