package com.elnebex.android.client.backend.opin.services;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Paths are relative to the Opin base URL.
 */
public interface LoginService {
    /**
     * Asks the service to mail a password reset link. 200 = sent, 404 = no account has the address.
     */
    @FormUrlEncoded
    @POST("public/password/forgot")
    Call<Void> forgotPassword(@Field("email") String email);
}
