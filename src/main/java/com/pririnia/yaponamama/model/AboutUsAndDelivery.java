/*
 * Plain holder of two public strings, app_delivery and app_about, with no behavior.
 */
package com.pririnia.yaponamama.model;

public class AboutUsAndDelivery {
    public String app_delivery;
    public String app_about;
}
