/*
 * The signed-in user as parsed by Gson from the profile call; the avatar is nested with its full
 * image and thumbnail URLs.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

public class Profile {

    @SerializedName("id")
    private String id;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("email")
    private String email;

    @SerializedName("avatar")
    private Avatar avatar;

    public static class Avatar {

        @SerializedName("url")
        private String url;

        @SerializedName("thumb")
        private String thumb;

        public String getUrl() {
            return url;
        }

        public String getThumb() {
            return thumb;
        }
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public Avatar getAvatar() {
        return avatar;
    }
}
