package com.fendalia.templog.tools;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.ClientActivity;
import com.fendalia.templog.LoginActivity;
import com.fendalia.templog.R;
import com.fendalia.templog.entities.TemplogNotification;
import com.fendalia.templog.restapi.ApiService;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TempGuardPushNotif extends Service {

    private static final String CHANNEL_ID = "MyServiceChannel";
    private static final int INTERVAL = 60 * 1000;  // 1 minute interval

    private Handler handler;
    private Runnable runnable;
    private String Username = null;
    private String UserId = null;
    private List<TemplogNotification> previousNotifications = new ArrayList<>();

    private ApiService apiService;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MyBackgroundService", "Service Created");

        // Create the notification channel for Android 8.0 and above
        createNotificationChannel();

        // Build the notification for foreground service
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Service Running")
                .setContentText("Your service is running in the background")
                .setSmallIcon(R.drawable.ic_launcher_foreground)  // Use a suitable icon
                .build();
        startForeground(-1, notification);  // alerts are posted under their own (positive) ids

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Perform your background task here
                LocalTime currentTime = LocalTime.now();
                Log.e("AppDebug", "Service running! Current time: " + currentTime);

                // Schedule the next execution
                fetchClientNotifications(Username);
                handler.postDelayed(this, INTERVAL);
            }
        };

        Gson gson = new GsonBuilder().setLenient().create();

        // Initialize Retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LoginActivity.BaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Initialize the API service
        apiService = retrofit.create(ApiService.class);

        handler.post(runnable); // Start the repeating task
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if intent contains the Username
        if (intent != null) {
            Username = intent.getStringExtra("USERNAME");
            UserId = intent.getStringExtra("USER_ID");
        }

        Log.e("AppDebug", "Service Started with Username: " + Username);

        return START_REDELIVER_INTENT; // Service will restart if killed, with its last intent and so its user
    }

    // Function to fetch notifications from API
    private void fetchClientNotifications(String username) {

        Call<List<TemplogNotification>> call =  apiService.getAllClientNotification(username, "ALL"); //All stations, det stations, ...

        Log.e("AppDebug", "URL: " + call.request().url().toString());

        call.enqueue(new Callback<List<TemplogNotification>>() {
                         @Override
                         public void onResponse(Call<List<TemplogNotification>> call, Response<List<TemplogNotification>> response) {
                             if (response.isSuccessful() && response.body() != null) {
                                 List<TemplogNotification> templogNotifications = response.body();
                                 updateNotifications(templogNotifications);
                             } else {
                                 Log.e("ClientActivity", "No notifications available.");
                             }
                         }

                         @Override
                         public void onFailure(Call<List<TemplogNotification>> call, Throwable t) {
                             Log.e("ClientActivity", "Failed to retrieve notifications: " + t.getMessage());
                         }
                     });
    }

    // Update the notification list and identify new notifications
    private void updateNotifications(List<TemplogNotification> templogNotifications) {
        // Find the new notifications by comparing with the previous list
        for (TemplogNotification newNotification : templogNotifications) {
            boolean isNew = true;
            for (TemplogNotification oldNotification : previousNotifications) {
                // check if this new notification was already in the previous list
                if (areNotificationsSame(oldNotification, newNotification)) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                // Show the notification for the new alert
                showNotification(newNotification.getId(), "TempGuard", newNotification.toString());
            }
        }

        // Update the previous notifications to the current list
        previousNotifications.clear();
        previousNotifications.addAll(templogNotifications);
    }

    // Check if two notifications are the same
    private boolean areNotificationsSame(TemplogNotification oldNotification, TemplogNotification newNotification) {
        return oldNotification.getId() == newNotification.getId() &&
                oldNotification.getClientId() == newNotification.getClientId() &&
                oldNotification.getTemplog() == newNotification.getTemplog() &&
                oldNotification.getTime().equals(newNotification.getTime()) &&
                oldNotification.isPikTriggered() == newNotification.isPikTriggered() &&
                oldNotification.isPowerTriggered() == newNotification.isPowerTriggered() &&
                oldNotification.getNotifAbout().equals(newNotification.getNotifAbout()) &&
                oldNotification.getConsumed() == newNotification.getConsumed() &&
                oldNotification.getSms_sent() == newNotification.getSms_sent() &&
                oldNotification.getSite().equals(newNotification.getSite());
    }

    // Display push notification for new alerts
    private void showNotification(int notifId, String title, String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Intent intent = new Intent(this, ClientActivity.class);
        intent.putExtra("USERNAME", Username);  // Pass username to the ClientActivity
        intent.putExtra("USER_ID", UserId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)  // Icon for the notification
                .setContentTitle(title)  // Title of the notification
                .setContentText(msg)  // Text for the notification
                .setPriority(NotificationCompat.PRIORITY_HIGH)  // Priority for heads-up
                .setContentIntent(pendingIntent)  // Intent to open app when clicked
                .setAutoCancel(true);  // Auto-cancel the notification once it's clicked

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notifId, builder.build());  // Display the notification, one per alert
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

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
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable); // Stop the background task if service is destroyed
        Log.e("AppDebug", "Service Destroyed");
    }
}
