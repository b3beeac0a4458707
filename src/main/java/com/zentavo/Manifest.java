/*
 * Holds two permission name strings as constants in a nested class.
 */
package com.zentavo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zentavo.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.zentavo.permission.MAPS_RECEIVE";
    }
}
