/*
 * Plain street, building, flat, district, porch and floor strings, listed inside OrderRequest.
 */
package com.pririnia.yaponamama.model.auxiliary;

public class AddressDetail {
    public String street;

    public String building;

    public String flat;

    public String district;

    public String porch;

    public String floor;
}
