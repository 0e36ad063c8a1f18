package it.ikon.oir.models;

import com.google.gson.annotations.SerializedName;

/**
 * The token response of the login call.
 */
public class LoginResponseDTO {

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
