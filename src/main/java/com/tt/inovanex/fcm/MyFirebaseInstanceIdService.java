/*
 * Runs when the Firebase registration token is created or refreshed, logging the token and
 * subscribing the device to the topic named by the radio_id string.
 */
package com.tt.inovanex.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tt.inovanex.R;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Obtenemos el token de registro
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("TAG", "Refreshed token: " + refreshedToken);
        Log.e("TAG", "Subscribe to topic: " + getString(R.string.radio_id));

        // Pushes sent to that topic then reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.radio_id));
    }

}
