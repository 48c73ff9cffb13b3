/*
 * Declares a realmGet$ and realmSet$ pair for each stored field of a person record: an int _id,
 * strings such as _name, _email, _from, _to and their mail variants, phoneNumber, and two
 * RealmString lists.
 */
package io.realm;

import com.dorteren.gift.secret.entities.RealmString;

public interface PersonRealmProxyInterface {
    public int realmGet$_id();
    public void realmSet$_id(int value);
    public String realmGet$_name();
    public void realmSet$_name(String value);
    public String realmGet$_email();
    public void realmSet$_email(String value);
    public String realmGet$_from();
    public void realmSet$_from(String value);
    public String realmGet$_to();
    public void realmSet$_to(String value);
    public String realmGet$_from_mail();
    public void realmSet$_from_mail(String value);
    public String realmGet$_to_mail();
    public void realmSet$_to_mail(String value);
    /**
     * RealmList holds Realm model objects, so the strings in _giftsR and exclusions are wrapped in
     * RealmString.
     */
    public RealmList<RealmString> realmGet$_giftsR();
    public void realmSet$_giftsR(RealmList<RealmString> value);
    public RealmList<RealmString> realmGet$exclusions();
    public void realmSet$exclusions(RealmList<RealmString> value);
    public String realmGet$phoneNumber();
    public void realmSet$phoneNumber(String value);
}
