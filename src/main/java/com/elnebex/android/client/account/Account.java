/*
 * Plain holder for the username, email and password of a new account. Each getter returns what its
 * setter last stored, or null if it was never set.
 */
package com.elnebex.android.client.account;

/**
 * The fields of a new account.
 */
public class Account {

    private String username;
    private String email;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
