package io.realm;

/**
 * Realm accessor pairs for the Category fields: int id and itemCount, String name, image and
 * changed_status.
 */
public interface CategoryRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$changed_status();
    public void realmSet$changed_status(String value);
    public int realmGet$itemCount();
    public void realmSet$itemCount(int value);
}
