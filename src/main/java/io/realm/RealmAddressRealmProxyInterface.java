/*
 * Realm getter and setter pairs for an int id and one address string.
 */
package io.realm;

public interface RealmAddressRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$address();
    public void realmSet$address(String value);
}
