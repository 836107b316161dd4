/*
 * Holds six public string constants, each equal to its own lower-case name, for a status and
 * address parts.
 */
package com.pririnia.yaponamama;

public class C {
    public static final String STATUS = "status";
    public static final String STREET = "street";
    public static final String HOUSE = "house";
    public static final String PORCH = "porch";
    public static final String FLOOR = "floor";
    public static final String FLAT = "flat";
}
