package com.tt.inovanex.data.networking;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tt.inovanex.InovanexApplication;

import io.reactivex.Observable;

public class VolleyGet {


    /**
     * Each subscription sends one new GET on a fresh request queue, which stops once the request
     * has finished. It emits the response body once and then completes, or emits the Volley
     * error. The isDisposed checks only drop results that arrive after disposal.
     */
    public static Observable<String> downloadJson (String url) {
        return Observable.create(emitter -> {
            RequestQueue requestQueue = Volley.newRequestQueue(InovanexApplication.getContext());
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(new StringRequest(Request.Method.GET,url,
                    response -> {
                        if (!emitter.isDisposed()) {
                            emitter.onNext(response);
                            emitter.onComplete();
                        }
                    }, error -> {
                if (!emitter.isDisposed()) {
                    emitter.onError(error);
                }
            }));
        });
    }

}
