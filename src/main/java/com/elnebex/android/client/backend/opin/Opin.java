/*
 * Supplies Retrofit service proxies for the phone and login HTTP APIs, which share one base URL.
 * The Retrofit instance is built on first use with a Gson converter and a new OkHttp client. It is
 * then kept in a static field shared by every Opin instance. Each service accessor creates a new
 * proxy from that shared instance.
 */
package com.elnebex.android.client.backend.opin;

import com.google.gson.GsonBuilder;
import com.elnebex.android.client.backend.opin.services.LoginService;
import com.elnebex.android.client.backend.opin.services.PhoneService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Opin {
    private static final String API_URL = "https://api.cloudstore.example/opin/";

    private static Retrofit retrofit;

    private Retrofit getRetrofit() {
        // Built only once per process, because the static field outlives any single Opin object.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(API_URL)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                    .client(new OkHttpClient())
                    .build();
        }
        return retrofit;
    }

    public PhoneService phoneService() {
        return getRetrofit().create(PhoneService.class);
    }

    public LoginService loginService() {
        return getRetrofit().create(LoginService.class);
    }
}
