package com.elnebex.android.client.backend.opin.models;

public class SignupResponse {
    /**
     * Username of the account the signup created.
     */
    public String username;
}
