/*
 * Serializable plain copy of Address's fields, with no Realm base class and no custom equality or
 * hashing.
 */
package com.pririnia.yaponamama.model;

import java.io.Serializable;

public class SerializableAddress implements Serializable {
    public int id;
    public String street;
    public String building;
    public String flat;
    public String flor;
    public String porch;
    public double lat;
    public double lng;
    public String district;
}
