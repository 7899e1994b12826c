/*
 * Carries a user's id, login name, first and last name, locale and text direction as a plain
 * serializable bean with getters and setters.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;

/**
 * A user of the QP applications: name, locale and text direction.
 */
public class User implements Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;

    private String userName;

    private String firstName;

    private String lastName;

    /**
     * Free text; this class checks no format for locale or direction.
     */
    private String locale;

    private String direction;

    public User() {
    }

    /**
     * Fills the names and the locale, but leaves id and direction null.
     */
    public User(String userName, String firstName, String lastName, String locale) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locale = locale;
    }

    /**
     * Fills the id and the names, but leaves locale and direction null. Direction is set only
     * through its setter.
     */
    public User(Integer id, String userName, String firstName, String lastName) {
        this.id = id;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
