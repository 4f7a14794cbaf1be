/*
 * Declares the phone signup HTTP calls that Opin turns into Retrofit proxies. find looks up a
 * phone number for a brand, passed as a query parameter. verify, validateCode and signup send
 * their data as form fields in a POST body. validateCode, signup and claim all take a
 * verificationId path segment, which links them to one verification. claim is the only call
 * outside the "public/" path, and it sends the caller's Authorization header as given.
 */
package com.elnebex.android.client.backend.opin.services;

import com.elnebex.android.client.backend.opin.models.FindResponse;
import com.elnebex.android.client.backend.opin.models.SignupResponse;
import com.elnebex.android.client.backend.opin.models.VerifyResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PhoneService {
    @GET("public/phone/find/{phoneNumber}")
    Call<FindResponse> find(@Path("phoneNumber") String phoneNumber, @Query("brand") String brand);

    @FormUrlEncoded
    @POST("public/phone/verify/{phoneNumber}")
    Call<VerifyResponse> verify(@Path("phoneNumber") String phoneNumber,@Field("brand") String brand, @Field("language") String language);

    @FormUrlEncoded
    @POST("public/phone/validate_code/{verificationId}")
    Call<Void> validateCode(@Path("verificationId") String verificationId, @Field("verification_code") String verificationCode);

    @FormUrlEncoded
    @POST("public/phone/signup/{verificationId}")
    Call<SignupResponse> signup(
            @Path("verificationId") String verificationId,
            @Field("email") String email,
            @Field("password") String password,
            @Field("name") String name,
            @Field("brand") String brand,
            @Field("skip_create_customer") boolean skipCreateCustomer
    );

    /**
     * Not form-encoded and has no body. The username and verificationId are both path segments,
     * and the header value is sent unchanged.
     */
    @POST("phone/{username}/claim/{verificationId}")
    Call<Void> claim(@Header("Authorization") String authHeader, @Path("username") String username, @Path("verificationId") String verificationId);
}
