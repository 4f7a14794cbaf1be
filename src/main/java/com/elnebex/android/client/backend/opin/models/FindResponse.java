/*
 * Holds the username and pre-subscription fields of a phone lookup response, and chooses a signup
 * welcome text from a pre-subscription value. An empty value gives the generic message. Any
 * non-empty value gives the brand message, whatever its content.
 */
package com.elnebex.android.client.backend.opin.models;

import com.google.gson.annotations.SerializedName;
import com.elnebex.android.client.R;
import com.elnebex.android.client.utility.StringUtil;

public class FindResponse {
    public String username;
    /**
     * Maps the JSON key "pre_subscription" onto this camel-case field when Gson parses the
     * response.
     */
    @SerializedName("pre_subscription")
    public String preSubscription;

    public static String getSignupWelcomeMessage(String preSubscription){
        String message;
        if (StringUtil.isEmpty(preSubscription)){
            message = StringUtil.getString(R.string.phone_signup_welcome_generic);
        } else {
            if(preSubscription.equals("ELGIGANTEN_PHONEHOUSE_BUNDLE")){
                message = StringUtil.getString(R.string.phone_signup_welcome_brand);
            } else {
                message = StringUtil.getString(R.string.phone_signup_welcome_brand);
            }
        }
        return message;
    }
}
