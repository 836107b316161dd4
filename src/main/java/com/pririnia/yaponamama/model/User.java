/*
 * User profile with name, image, card number, a main address string and a list of extra Address
 * records read from the more_addresses key. UserWrapper holds one User behind a getter and setter.
 */
package com.pririnia.yaponamama.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {
    public String image;

    public String name;

    public String discountCardNumber;

    public String address;

    @SerializedName("more_addresses")
    public List<Address> addresses;

    public static class UserWrapper {
        User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }
}
