/*
 * Declares getter and setter pairs for an address record: an int id, text fields for the address
 * parts, and lat and lng coordinates as doubles. All of them use the realmGet$ and realmSet$ names
 * that Realm's proxy classes implement.
 */
package io.realm;

public interface AddressRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$flor();
    public void realmSet$flor(String value);
    public String realmGet$porch();
    public void realmSet$porch(String value);
    public String realmGet$building();
    public void realmSet$building(String value);
    public String realmGet$street();
    public void realmSet$street(String value);
    public String realmGet$district();
    public void realmSet$district(String value);
    public String realmGet$flat();
    public void realmSet$flat(String value);
    public double realmGet$lat();
    public void realmSet$lat(double value);
    public double realmGet$lng();
    public void realmSet$lng(double value);
}
