/*
 * Handles a broadcast carrying a notification id. It builds a Retrofit client and reports that
 * alert as consumed on Android. Once the server answers with any HTTP status, it clears every
 * notification the app has posted. goAsync keeps the broadcast open while the request runs, and
 * each callback ends it with finish.
 */
package com.fendalia.templog.tools;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.LoginActivity;
import com.fendalia.templog.restapi.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NotificationReceiver extends BroadcastReceiver {

    private ApiService apiService;
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra yields -1, which returns before any request or goAsync, so
        // nothing is left to finish.
        int NotificationId = intent.getIntExtra("ID_NOTIFICATION", -1);
        if(NotificationId == -1) return;
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LoginActivity.BaseUrl)
                .addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson)))
                .build();
        apiService = retrofit.create(ApiService.class);
        // Must come before the enqueue and be matched by exactly one finish; without it the
        // process could be reclaimed before the callback runs.
        pendingResult = goAsync(); // keeps the receiver alive until the request ends
        consumeAndroidNotification(NotificationId, context);
    }

    private void hideAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels all of this app's notifications, not only the one whose id was reported.
            notificationManager.cancelAll();
            Log.e("AppDebug", "All notifications have been canceled");
        }
    }

    private void consumeAndroidNotification(int NotificationId, Context context) {
        Call<Void> call = apiService.consumeClientAndroidNotification(NotificationId, 1);
        Log.e("AppDebug", "URL: " + call.request().url().toString());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Runs on error statuses too; only a network failure leaves the notifications
                // shown.
                hideAllNotifications(context);
                if (response.isSuccessful()) {
                    Log.e("AppDebug", "Notification (1) Consumed :)");
                } else {
                    Log.e("AppDebug", "Failed to consume notification");
                }
                pendingResult.finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("AppDebug", "Error: " + t.getMessage());
                pendingResult.finish();
            }
        });
    }
}
