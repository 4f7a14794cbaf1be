package com.elnebex.android.client.backend.opin.models;

import com.google.gson.annotations.SerializedName;

public class VerifyResponse {
    /**
     * Id of the verification started for the phone number; the code sent to the phone is
     * validated against it.
     */
    @SerializedName("verification_id")
    public String verificationId;
}
