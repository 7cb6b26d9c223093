/*
 * Holds the permission name string for JPush messages as a constant.
 */
package com.alvinia;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.alvinia.permission.JPUSH_MESSAGE";
    }
}
