/*
 * Stand-in for Firebase's instance id (Google's push service can't be had here): it holds the
 * token that the stand-in FirebaseInstanceIdService was handed.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
