/*
 * Holds the current user's profile, role, house access lists and account data, with getters that
 * turn null ids into empty strings.
 */
package org.cyberix.android.iotapi.entity.account;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Класс для хранения информации о текущем пользователе, полученной в результате логина.
 */
public class UserInfo implements Serializable {
    public String username;
    public String phone;
    public String email;
    public String id;
    public String name;
    public String surname;
    public String patronymic;
    /**
     * Starts as EMPTY rather than null.
     */
    public Role role = Role.EMPTY;
    private String roleId;
    public List<String> houseIds;
    public List<HouseAccess> houseAccesses;
    public List<String> platforms;
    public AccountData accountData;

    public String getId() {
        return id != null ? id : "";
    }

    public String getRoleId() {
        // Null and empty both give an empty string.
        if (!TextUtils.isEmpty(roleId)) {
            return roleId;
        } else {
            return "";
        }
    }

    public enum Role implements Serializable {
        ADMIN("ADMIN"),
        USER("USER"),
        ENGINEER("ENGINEER"),
        MANAGEMENT_COMPANY("MANAGEMENT_COMPANY"),
        INHABITANT("INHABITANT"),
        EMPTY("");

        private final String name;

        Role(final String name) {
            this.name = name;
        }

        static public Role valueOfIgnoreCase(String name) {
            // Upper-cases the text and turns hyphens into underscores, so management-company gives
            // MANAGEMENT_COMPANY; an unknown name throws IllegalArgumentException and null throws
            // NullPointerException.
            return Role.valueOf(name.toUpperCase().replace("-", "_"));
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
