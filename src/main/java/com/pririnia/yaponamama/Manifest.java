/*
 * Exposes two permission name strings as constants inside a nested permission class.
 */
package com.pririnia.yaponamama;

public final class Manifest {
    public static final class permission {

        public static final String MAPS_RECEIVE = "your.package.name.permission.MAPS_RECEIVE";

        public final static String C2D_MESSAGE = "com.pririnia.yaponamama.permission.C2D_MESSAGE";
    }
}
