/*
 * Runs as a foreground service that, once a minute, pulls the pending notification list and
 * triggers a server-side check for stations that stopped reporting. Each listed notification is
 * handed, two seconds apart, to a chain of callbacks. The chain loads the client by id and
 * requires an active subscription with SMS enabled. It then asks the server whether this station
 * may still receive an SMS, texts the client's first phone number, and marks the notification
 * consumed for SMS. The polling runnable, the staggered tasks and the Retrofit callbacks share the
 * smsSentIds set, which stops a notification that is still listed from being texted twice.
 */
package com.fendalia.templog.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.LoginActivity;
import com.fendalia.templog.R;
import com.fendalia.templog.entities.Login;
import com.fendalia.templog.entities.TemplogNotification;
import com.fendalia.templog.restapi.ApiResponse;
import com.fendalia.templog.restapi.ApiService;

import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TemplogNotificationService extends Service {

    /**
     * Same channel id string as the other background service; creating a channel whose id already
     * exists does not make a second one.
     */
    private static final String CHANNEL_ID = "MyServiceChannel";
    /**
     * Milliseconds, as postDelayed expects.
     */
    private static final int INTERVAL = 60 * 1000;  // 60 seconds = 1 minute.

    private Handler handler;
    private Runnable runnable;
    private ApiService apiService;
    // Alerts whose SMS went out: a later poll that still lists one (its consume not stored yet) sends none again
    private final Set<Integer> smsSentIds = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("MyBackgroundService", "Service Created");

        // Create the notification channel for Android 8.0 and above
        createNotificationChannel();

        // Build the notification for foreground service (for Android 8.0+)
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Service Running")
                .setContentText("Your service is running in the background")
                .setSmallIcon(R.drawable.ic_launcher_foreground)  // Use a suitable icon
                .build();
        startForeground(-1, notification);  // the dashboard posts alerts under their own (positive) ids

        // Created in onCreate, so it posts to the main thread's looper; Retrofit on Android also
        // delivers its callbacks there, which keeps all use of smsSentIds on one thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Your background task here
                LocalTime currentTime = LocalTime.now();
                int hour = currentTime.getHour();
                int minute = currentTime.getMinute();
                int sec = currentTime.getSecond();
                Log.e("AppDebug", "Service running !\tCurrent time: " + hour + ":" + minute + ":" + sec);

                // Both requests are only enqueued, so the tick does not wait for them and the next
                // one is scheduled right away; a slow reply can therefore still be pending when
                // the following tick starts.
                fetchClientNotifications();
                fetchNonAliveStation();

                // Schedule the next execution
                handler.postDelayed(this, INTERVAL);
            }
        };

        Gson gson = new GsonBuilder().setLenient().create();

        // Initialize Retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LoginActivity.BaseUrl)
                .addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson)))
                .build();

        // Initialize the API service
        apiService = retrofit.create(ApiService.class);

        // The first poll runs as soon as the main thread is free, not after one INTERVAL.
        handler.post(runnable); // Start the repeating task
    }

    // Function to fetch notifications from API
    private void fetchClientNotifications() {

        // Fixed values are sent as client_name and station; the list is not tied to a logged-in
        // user.
        Call<List<TemplogNotification>> call =  apiService.getAllClientNotification("All", "AllStations"); //All stations, det stations, ...

        Log.e("AppDebug", "URL SERVICE : " + call.request().url().toString());

        call.enqueue(new Callback<List<TemplogNotification>>() {
            @Override
            public void onResponse(Call<List<TemplogNotification>> call, Response<List<TemplogNotification>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<TemplogNotification> templogNotifications = response.body();

                    // Delays count from this response, not from the tick: for three notifications
                    // the chains start at 0, 2000 and 4000 ms. With 31 or more items the last
                    // start reaches 60000 ms, one full INTERVAL, so batches from consecutive polls
                    // can interleave and the same notification can be queued again.
                    int delay = 2000; // 2 seconds
                    int delayCounter = 0;

                    // The loop variable is captured per item, so each delayed task keeps its own
                    // notification.
                    for (TemplogNotification notification : templogNotifications) {
                        // Schedule getClientAndSendSMS to run after delayCounter milliseconds
                        handler.postDelayed(() -> {
                            // This will run after the specified delay
                            getClientAndSendSMS(notification.getClientId(), notification);
                        }, delayCounter);

                        // Increment the delay for the next notification
                        delayCounter += delay; // Add a 2 second delay between each SMS
                    }
                }
                else
                {
                    // Reached on an error status or an empty body; nothing is scheduled for this
                    // tick.
                    Log.e("Notification Service", "No notifications available.");
                }
            }

            @Override
            public void onFailure(Call<List<TemplogNotification>> call, Throwable t) {
                Log.e("Notification Service", "Failed to retrieve notifications: " + t.getMessage());
            }
        });
    }

    /**
     * Last gate before sending: only a reply whose message contains the text SMS can be sent.
     * leads to an SMS. A null message, any other text, an error status or a network failure ends
     * the chain with the notification left unconsumed.
     */
    private void canSendSMStoClientStation(String client_id, TemplogNotification notification, Login loggedInUser ) {
        Call<ApiResponse> call = apiService.canSendSms(client_id,notification.getSite());
        Log.e("AppDebug", "URL: " + call.request().url().toString());
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if(apiResponse.getMessage() != null && apiResponse.getMessage().contains("SMS can be sent."))
                    {
                        Log.e("AppDebug", "apiResponse.getMessage() : " + apiResponse.getMessage());
                        // The SMS goes out before the consume request, and consume follows only
                        // when sendSms returns true, so a duplicate skipped by smsSentIds or a
                        // failed send is not marked.
                        boolean smsSent = sendSms(loggedInUser.getTel1(),notification);
                        if(smsSent)
                            consumeSMSNotification(notification);
                    }
                    else
                    {
                        Log.e("AppDebug", "====> apiResponse.getMessage() : " + apiResponse.getMessage());
                    }
                }
                else
                {
                    Log.e("AppDebug", "Error:  : " + response.toString());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e("AppDebug", "Error: " + t.getMessage());
                t.printStackTrace();
            }
        });
    }

    /**
     * Only logs the outcome; no local state changes, and the reply is told apart only by whether
     * its message contains the created-notifications text.
     */
    private void fetchNonAliveStation() {
        //Check for non alive stations
        Call<ApiResponse> call = apiService.getNonAliveStation_V2();
        Log.e("AppDebug", "URL: " + call.request().url().toString());
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body(); 
                    if( apiResponse.getMessage() == null) {
                        Log.e("AppDebug", "No response : " + response.toString());
                    }
                    else if( apiResponse.getMessage().contains("Number of created notifications"))
                    {
                        Log.e("AppDebug",  apiResponse.getMessage());
                    }
                    else
                    {
                        Log.e("AppDebug", "Error Check alive stations response : " + response.toString());
                    }
                }
                else
                {
                    Log.e("AppDebug", "Check alive stations failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e("AppDebug", "Error Check alive stations : " + t.getMessage());
            }
        });
    }

    /**
     * Called from the staggered tasks, with clientId taken from the notification and sent through
     * the clientid overload of login. The notification is dropped for this tick on any reply other
     * than an exact Login successful message with a user. It is also dropped when the client has
     * no active subscription or active_sms is not 1. Either way it stays unconsumed, so the next
     * poll runs the same chain again.
     */
    public void getClientAndSendSMS(int clientId, TemplogNotification notification) {
        Call<ApiResponse> call = apiService.login(clientId);

        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    if( apiResponse.getMessage() == null) {
                        Log.e("AppDebug", "No response : " + response.toString());
                    }
                    else if (apiResponse.getMessage().equals("Login successful"))
                    {
                        Login loggedInUser = apiResponse.getUser();
                        if(loggedInUser != null) //just to make sure
                        {
                            if (loggedInUser.hasActiveSubscription() && loggedInUser.getActive_sms() == 1) {
                                //make sure the client is not reaching the max sms limit
                                canSendSMStoClientStation("" + clientId, notification, loggedInUser);
                            }
                        }
                    }
                    else
                    {
                        Log.e("AppDebug", "Error response : " + response.toString());
                    }
                }
                else
                {
                    Log.e("AppDebug", "Login failed: " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e("AppDebug", "Error: " + t.getMessage());
            }
        });
    }

    /**
     * Sends consume_sms=1 for the notification id. A failed request is only logged; the id stays
     * in smsSentIds, so later polls that still list it send no second SMS in this service
     * instance.
     */
    private void consumeSMSNotification(TemplogNotification templogNotification) {
        Call<Void> call = apiService.consumeClientNotification(templogNotification.getId(), 1);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.e("AppDebug", "Sms Notification consumed");
                } else {
                    Log.e("AppDebug", "Failed to consume sms notification");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("AppDebug", "Error: " + t.getMessage());
            }
        });
    }

    private boolean sendSms(String phoneNumber, TemplogNotification notification) {
        // Set.add returns false when the id is already present, so a repeat returns false before
        // any send and the caller skips the consume call.
        if (!smsSentIds.add(notification.getId())) {
            return false;
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // A single-part send with no sent or delivery PendingIntent, so true means only that
            // the call did not throw, not that the message was delivered.
            smsManager.sendTextMessage(phoneNumber, null, notification.toSMS(), null, null);
            Log.e("AppDebug", "SMS sent to: " + phoneNumber + " About : " + notification.getNotifAbout() + " Notif Str : " + notification.toSMS());
            return true;
        } catch (Exception e) {
            Log.e("AppDebug", "Test SMS failed: " + e.getMessage());
            // Dropping the id after an exception lets a later poll try this notification again.
            smsSentIds.remove(notification.getId());
            return false;
        }
    }

    // Create the notification channel for Android 8.0 (Oreo) and above
    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "My Background Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("AppDebug", "Service Started");

        // The restart intent may be null, which is harmless because the intent is not read;
        // polling is set up in onCreate, so repeated start requests do not start a second loop.
        return START_STICKY; // Service will restart if killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only pending polling ticks are removed; the per-notification tasks posted with
        // postDelayed and requests already enqueued can still run after this.
        handler.removeCallbacks(runnable); // Stop the background task if service is destroyed
        Log.e("AppDebug", "Service Destroyed");
    }
}
