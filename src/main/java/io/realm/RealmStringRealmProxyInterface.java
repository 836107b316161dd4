package io.realm;

/**
 * Realm accessor pair for RealmString: its one String value.
 */
public interface RealmStringRealmProxyInterface {
    public String realmGet$value();
    public void realmSet$value(String value);
}
