/*
 * Shows one client's temperature stations: it loads the client's sites into a spinner, and each
 * selection fetches that site's alerts, its latest reading and its stored low/high limits from the
 * REST API. A main-thread loop repeats the alert and reading requests every 10 seconds. Unconsumed
 * alerts are also raised as system notifications. The selected site, the two limit fields and the
 * Retrofit service are shared by all of these paths. onCreate must create the notification channel
 * and build apiService before any request or notification runs.
 */
package com.fendalia.templog;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.entities.Station;
import com.fendalia.templog.entities.Templog;
import com.fendalia.templog.entities.TemplogNotification;
import com.fendalia.templog.restapi.ApiResponse;
import com.fendalia.templog.restapi.ApiService;
import com.fendalia.templog.restapi.ApiStationResponse;
import com.fendalia.templog.tools.LenientConverterFactory;
import com.fendalia.templog.tools.NotificationReceiver;
import com.fendalia.templog.tools.TempGuardPushNotif;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every Retrofit callback here touches views directly, which works because Retrofit on Android
 * delivers callbacks on the main thread.
 */
public class ClientActivity extends AppCompatActivity {
    /**
     * Starts with a single placeholder entry, and getAllStations replaces its adapter once the
     * server answers.
     */
    Spinner stationSpinner;
    private static final String PREFS_NAME = "LoginPrefs";
    private TextView txtWelcome,Status,txtTemperature,stationAndState,txtLogTime,txtApplianceTime;
    /**
     * stationPik and stationBorne hold the two temperature limits as text; fetchClientRoomState
     * reads them as the range, applyPikForStation sends them, and getPikBorn overwrites them from
     * the server.
     */
    private EditText etFromDate, etToDate,  stationPik, stationBorne;
    private ApiService apiService;
    private String userId,username, userPass;
    private SharedPreferences sharedPreferences;
    /**
     * Bound to the main looper so the refresh runnable can update views without switching threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the spinner reports a selection, so the first timer tick sends a null
     * station.
     */
    private String selectedStation = null;
    /**
     * Kept in a field so onDestroy can remove the exact runnable that keeps re-posting itself.
     */
    private Runnable notificationRunnable;
    private List<TemplogNotification> previousNotifications = new ArrayList<>();
    /**
     * Wires views and listeners, seeds the date range with yesterday to today, then builds the API
     * client and starts the station load, the refresh loop and the background service, in that
     * order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);
        // Runs before anything can post, because showNotification targets this channel's id.
        createNotificationChannel();

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        stationSpinner = findViewById(R.id.station);
        txtWelcome = findViewById(R.id.txtWelcome);
        etFromDate = findViewById(R.id.etFromDate);
        etToDate = findViewById(R.id.etToDate);
        stationPik = findViewById(R.id.stationPik);
        stationBorne = findViewById(R.id.stationBorne);
        Status = findViewById(R.id.Status);

        txtTemperature = findViewById(R.id.txtTemperature);
        stationAndState = findViewById(R.id.stationAndState);
        txtLogTime = findViewById(R.id.txtLogTime);
        txtApplianceTime = findViewById(R.id.txtApplianceTime);
        // Initialize date fields with current and previous date
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String todayDate = dateFormat.format(calendar.getTime());
        etToDate.setText(todayDate);

        // Subtracting one day of the year rolls back across month and year boundaries, so the
        // first of a month yields the last day of the previous month.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterdayDate = dateFormat.format(calendar.getTime());
        etFromDate.setText(yesterdayDate);

        // The limits arrive as extras only for the first display; a later station selection
        // replaces them through getPikBorn.
        userId = getIntent().getStringExtra("USER_ID");
        userPass = getIntent().getStringExtra("PASSWORD");
        stationPik.setText(getIntent().getStringExtra("USERPIK"));
        stationBorne.setText(getIntent().getStringExtra("USERBORNE"));
        username = getIntent().getStringExtra("USERNAME");
        if (username != null) {
            txtWelcome.setText("Bonjour, " + username);
        }

// Create an ArrayList to hold the station names
        List<String> stationsList = new ArrayList<>();
        // Placeholder shown until getAllStations replaces the adapter; getPikBorn and
        // applyPikForStation compare against this exact text to skip the server call.
        stationsList.add("Pas de Station pour vous");

// Create an ArrayAdapter and set it on the Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stationsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stationSpinner.setAdapter(adapter);
        // Every selection starts three independent asynchronous requests, placeholder included;
        // only getPikBorn skips the placeholder name.
        stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Get the selected item (station site name)
                selectedStation = parentView.getItemAtPosition(position).toString();
                fetchClientNotifications(selectedStation);
                fetchClientRoomState(selectedStation);
                getPikBorn(userId, selectedStation);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Toast.makeText(ClientActivity.this, "Station séléctionée invalide", Toast.LENGTH_SHORT).show();
            }
        });

        // Tapping either date field opens a picker instead of relying on typed text, so the
        // dd/MM/yyyy format expected by getTimestampFromDateString stays consistent.
        etFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(etFromDate);
            }
        });

        etToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(etToDate);
            }
        });
// Initialize Retrofit
        Gson gson = new GsonBuilder().setLenient().create();
        // Lenient Gson accepts loosely formed JSON, and the Gson converter is wrapped in
        // LenientConverterFactory, so every API method here decodes through that wrapper.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(LoginActivity.BaseUrl).addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson))).build();
        apiService = retrofit.create(ApiService.class);
        // apiService must already be assigned here and in startRefreshTimer, since both issue
        // requests through it.
        getAllStations(userId);
        startRefreshTimer();
        checkService();
    }

    /**
     * Starts TempGuardPushNotif only when no running instance is found, passing the user name and
     * id it needs; otherwise it only logs.
     */
    public void checkService()
    {
// Check if the service is already running
        if (isServiceRunning(this, TempGuardPushNotif.class)) {
            // Service is already running
            Log.e("TemplogDebug", "TempGuardPushNotif is running");
        } else {
            // Service is not running
            Log.e("TemplogDebug", "TempGuardPushNotif is not running");
            // Start your service here
            Intent serviceIntent = new Intent(this, TempGuardPushNotif.class);
            serviceIntent.putExtra("USERNAME", username);
            serviceIntent.putExtra("USER_ID", userId);
            startService(serviceIntent);
            Log.e("TemplogDebug", "TempGuardPushNotif is not running Now");
        }
    }
    /**
     * The first run is posted right away, and each run schedules the next one 10 seconds later, so
     * the loop continues until onDestroy removes it. Each tick sends new requests whether or not
     * the previous ones have answered.
     */
    private void startRefreshTimer() {
        // Define the code to be executed
        notificationRunnable = new Runnable() {
            @Override
            public void run() {
                fetchClientNotifications(selectedStation);
                fetchClientRoomState(selectedStation);
                // Re-run this method after 10 seconds
                handler.postDelayed(this, 10 * 1000); // 10 seconds
            }
        };
        handler.post(notificationRunnable);
    }
    /**
     * Compares fully qualified class names against every entry the ActivityManager reports;
     * returns false when the manager is unavailable or no name matches.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removing the runnable ends the self-posting chain; without this the handler would keep the
     * activity reachable and keep firing requests.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove callbacks to prevent memory leaks
        handler.removeCallbacks(notificationRunnable);
    }

    // Method to fetch client notifications
    private void fetchClientNotifications(String station) {
        // Rebuilds the alert list from scratch on each answer, and posts a system notification for
        // an alert only when it is unconsumed and its id is not already in the status bar.
        Call<List<TemplogNotification>> call = apiService.getAllClientNotification(username, station);

        call.enqueue(new Callback<List<TemplogNotification>>() {
            @Override
            public void onResponse(Call<List<TemplogNotification>> call, Response<List<TemplogNotification>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<TemplogNotification> templogNotifications = response.body();

                    // Dynamically populate the UI
                    LinearLayout notificationContainer = findViewById(R.id.notificationContainer);
                    // Clearing first keeps the list equal to the latest server answer instead of
                    // appending duplicates every 10 seconds.
                    notificationContainer.removeAllViews(); // Clear previous views
                    for (TemplogNotification templogNotification : templogNotifications) {
                        View notificationView = createNotificationView(templogNotification);
                        notificationContainer.addView(notificationView);

                        // The server id doubles as the notification id, so a still-showing alert
                        // is not posted twice, but an alert dismissed from the status bar while
                        // still unconsumed is posted again on the next tick.
                        if (templogNotification.getAndroid_consumed() == 0 && !isNotificationAlive(templogNotification.getId()))
                            showNotification(templogNotification.getId(),"TempGuard", templogNotification.toString());
                    }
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
    /**
     * On API 33 and above without notification permission, it requests the permission with code
     * 100 and drops this notification; a later refresh tries again. Otherwise the notification
     * carries a broadcast to NotificationReceiver with the alert id.
     */
    private void showNotification(int NotifId,String title, String msg) {
        // Check for notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
                Log.e("TemplogDebug", "Permission not granted. Requesting permission.");
                return;
            }
        }

        // Create an intent that will be broadcast when the notification is clicked
        Intent broadcastIntent = new Intent(this, NotificationReceiver.class);

        // NotificationReceiver reads the alert id from this extra when the notification is tapped.
        broadcastIntent.putExtra("ID_NOTIFICATION", NotifId);
        // Wrap the intent in a PendingIntent, one per notification so each keeps its own id
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NotifId, broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

// Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MY_CHANNEL_ID")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that entry instead of adding a
        // second one.
        notificationManager.notify(NotifId, builder.build());
    }
    /**
     * Scans only this app's active status-bar notifications and matches on id alone, ignoring
     * tags.
     */
    private boolean isNotificationAlive(int NotifId){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        boolean notificationAlreadyActive = false;

        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == NotifId) {
                notificationAlreadyActive = true;
                break;
            }
        }
        return notificationAlreadyActive;
    }
    /**
     * NotificationChannel exists only from API 26. Creating a channel whose id already exists
     * keeps the user's settings and may only update its name and description, so calling this on
     * every onCreate is harmless.
     */
    private void createNotificationChannel() {
        CharSequence name = "My Channel";
        String description = "Channel for My Notifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("MY_CHANNEL_ID", name, importance);
        channel.setDescription(description);

        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
    /**
     * Parses in the device's default time zone and truncates to whole minutes. For example, a time
     * 14 minutes 59 seconds ago gives 14, and 20 minutes ago gives 20. A time in the future gives
     * a negative value, and an unparseable string gives -1.
     */
    public static long getDifferenceInMinutes(String givenDateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date givenDate = dateFormat.parse(givenDateTime);
            long differenceInMillis = System.currentTimeMillis() - givenDate.getTime();
            return TimeUnit.MILLISECONDS.toMinutes(differenceInMillis);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1; // Indicate error
        }
    }
    /**
     * Accepts the limits in either order and includes both ends. With pik 8 and born 2 the range
     * is 2 to 8, so 5 and 8 are in range and 8.1 is not.
     */
    public static boolean isBetween(double temp, double pik, double born) {
        // Ensure the range is properly defined whichever of pik and born is lower
        double min = Math.min(pik, born);
        double max = Math.max(pik, born);
        return temp >= min && temp <= max;
    }
    /**
     * Requests the latest reading only when both limit fields parse as numbers, then colours the
     * temperature against that range and marks the station disconnected once its own timestamp is
     * 15 minutes old.
     */
    private void fetchClientRoomState(String station) {
        if (stationPik.getText().toString().trim().isEmpty() || stationBorne.getText().toString().trim().isEmpty()) {
            return;
        }
        // Parsed here, before the request, so the callback judges the reading against the limits
        // as they were when the request was sent.
        double pik;
        double borne;
        try {
            pik = Double.parseDouble(stationPik.getText().toString().trim());
            borne = Double.parseDouble(stationBorne.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Fields may hold partial input (e.g. "-") while the user is typing
            return;
        }
        Call<Templog> call = apiService.getClientRoomState(username, station);
        call.enqueue(new Callback<Templog>() {
            @Override
            public void onResponse(Call<Templog> call, Response<Templog> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Templog templog = response.body(); // Response is a single JSON object
                    Log.d("Templog", templog.toString());
                    long diff = getDifferenceInMinutes(templog.getApplianceTime());

                    // Check if the temperature is within the range
                    boolean isInRange = isBetween(templog.getTemp(), pik, borne);
                    // Update UI with the received data
                    if (isInRange) {
                        // This hex value is dark green and marks an in-range reading; the same
                        // colour marks a connected station below.
                        txtTemperature.setTextColor(Color.parseColor("#006400"));
                    } else {
                        txtTemperature.setTextColor(Color.RED);
                    }
                    stationAndState.setText("Station       : "+templog.getSite());
                    txtTemperature.setText("Temperature   : "+templog.getTemp()+"°C");
                    txtLogTime.setText("Temps Serveur : "+templog.getLogtime());
                    txtApplianceTime.setText("Temps Station : "+templog.getApplianceTime());
                    // The 15-minute threshold makes 14 show "Connectée." and 15 show
                    // "Déconnectée."; a -1 from a parse failure falls below the threshold and
                    // shows connected.
                    Status.setText("Etat Station  : "+(diff >= 15 ? "Déconnectée." : "Connectée."));
                    if (diff >= 15) {
                        Status.setTextColor(Color.RED);
                    } else {
                        Status.setTextColor(Color.parseColor("#006400"));
                    }
                } else {
                    Log.e("ClientActivity", "No Templog available or error response.");
                }
            }

            @Override
            public void onFailure(Call<Templog> call, Throwable t) {
                Log.e("ClientActivity", "Failed to retrieve Templog: " + t.getMessage());
            }
        });
    }
    /**
     * Bound as a click handler because it takes a View. It converts both picker dates to
     * yyyy-MM-dd and opens ChartActivity with them and the current station, which can still be
     * null if no selection has been reported yet.
     */
    public void fetchClientChart(View v) {
        String fromDate = etFromDate.getText().toString();
        String toDate = etToDate.getText().toString();

        // Validate the dates (check they're not empty)
        if (fromDate.isEmpty() || toDate.isEmpty()) {
            Toast.makeText(this, "Please enter both dates", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null from either conversion means the text did not match dd/MM/yyyy.
        fromDate = getTimestampFromDateString(fromDate);
        toDate   = getTimestampFromDateString(toDate);
        if (fromDate == null || toDate == null) {
            Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
        } else {
            // Proceed with using the timestamp
            Intent intent = new Intent(ClientActivity.this, ChartActivity.class);
            intent.putExtra("fromDate", fromDate);
            intent.putExtra("toDate", toDate);
            intent.putExtra("station",selectedStation);
            startActivity(intent);
        }

    }
    /**
     * Accepts any text that parses as a double between -30 and 10 inclusive. For example, "-30"
     * and "10" pass, while "10.5" and "abc" fail.
     */
    public static boolean isNumberInRange(String input) {
        try {
            // Parse the string to a double
            double number = Double.parseDouble(input);

            // Check if the number is within the range
            return number >= -30 && number <= 10;

        } catch (NumberFormatException e) {
            // Handle the case where the string is not a valid number
            return false;
        }
    }
    /**
     * Bound as a click handler. It refuses an empty spinner or the placeholder, and both limits
     * must lie in -30..10 before the update is sent for the selected site.
     */
    public void applyPikForStation(View v) {
        if (stationSpinner.getSelectedItem() == null || stationSpinner.getSelectedItem().equals("Pas de Station pour vous")) {
            Toast.makeText(this, "Station séléctionée invalide", Toast.LENGTH_SHORT).show();
            return;
        }
        String station = stationSpinner.getSelectedItem().toString();
        String pik = stationPik.getText().toString().trim();
        String borne = stationBorne.getText().toString().trim();
        if (!isNumberInRange(pik) || !isNumberInRange(borne)) {
            Toast.makeText(this, "Valeur non accepré !", Toast.LENGTH_SHORT).show();
            return;
        }
        Call<ApiResponse> call = apiService.updateClientPik(userId, pik, borne, station);
        // call.request() builds the request without sending it, so the URL can be logged before
        // enqueue.
        Log.e("TemplogDebug", "URL: " + call.request().url().toString());
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();

                    // Check the message field to determine if the PIK update was successful
                    if (apiResponse.getMessage() != null && apiResponse.getMessage().contains("PIK updated successfully")) {
                        Toast.makeText(ClientActivity.this, "Pik Changé avec succées", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ClientActivity.this, "Erreur changement PIK", Toast.LENGTH_SHORT).show();
                    }
                    Log.e("TemplogDebug", "apiResponse  : " + apiResponse.getMessage());

                } else {
                    Toast.makeText(ClientActivity.this, "Erreur changement PIK: " + response.toString(), Toast.LENGTH_SHORT).show();
                    Log.e("TemplogDebug", "Error:  : " + response.toString());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(ClientActivity.this, "Erreur changement PIK: " + t.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("TemplogDebug", "Error: " + t.getMessage());
                t.printStackTrace(); // Print stack trace for detailed error logging
            }
        });
    }

    // Method to create views for each notification dynamically
    private View createNotificationView(TemplogNotification templogNotification) {
        // Inflate a new view for the notification
        View view = getLayoutInflater().inflate(R.layout.notification_item, null);

        TextView txtNotificationContent = view.findViewById(R.id.txtNotificationContent);

        // Set dynamic values to the views
        txtNotificationContent.setText(templogNotification.toString());

        // Tapping the text asks to consume the notification
        txtNotificationContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ClientActivity.this)
                        .setTitle("Consume Notification")
                        .setMessage("Vous êtes sûre mettre la notification OFF ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Consume the notification
                                consumeNotification(templogNotification);
                                // v is the tapped text view, so only the text is hidden; the next
                                // refresh rebuilds the whole list from the server.
                                v.setVisibility(View.GONE);  // Hide the view after consuming
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        return view;
    }

    /**
     * The placeholder check happens before any request, so the "no station" entry never reaches
     * the server. It assumes station is non-null, which holds for spinner items here.
     */
    public void getPikBorn(String selectedUserId,String station) {
        if (station.equals("Pas de Station pour vous")) {
            return;
        }
        // Call the API for this station and user ID
        Call<ApiResponse> call = apiService.getClientStationPikBorne(selectedUserId,station);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();
                    // A null message is treated as an unknown user or site. Only the exact success
                    // text fills the fields, and any other message is ignored without feedback.
                    if (apiResponse.getMessage() == null) {
                        // Handle invalid station ID
                        Toast.makeText(ClientActivity.this, "Invalid username id or station '" + station +"'", Toast.LENGTH_SHORT).show();
                    }
                    else if (apiResponse.getMessage().equals("Get Pik Borne successful")) {
                        // This local variable hides the String parameter of the same name within
                        // this block only.
                        Station station=apiResponse.getStation();
                        if(station !=null) {
                            // Writing these fields changes the range that fetchClientRoomState
                            // uses from its next run.
                            stationPik.setText(""+station.getDu());
                            stationBorne.setText(""+station.getAu());
                        }

                } } else {
                    Toast.makeText(ClientActivity.this, "Login failed: " + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e("TemplogDebug", "Error: " + t.getMessage());
            }
        });
    }

    /**
     * On success the list is fetched again, so the consumed alert disappears according to the
     * server's state and not only the hidden row.
     */
    private void consumeNotification(TemplogNotification templogNotification) {
        Call<Void> call = apiService.consumeClientNotification(templogNotification.getId());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(ClientActivity.this, "Notification Off", Toast.LENGTH_SHORT).show();
                    fetchClientNotifications(selectedStation); // Refresh the notifications list
                } else {
                    Toast.makeText(ClientActivity.this, "Failed to consume notification", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(ClientActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Opens on today's date whatever the field currently holds, and writes the choice back in
     * dd/MM/yyyy.
     */
    private void showDatePickerDialog(final EditText dateField) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Format the selected date in dd/MM/yyyy format and display it
                String selectedDate = String.format("%02d/%02d/%d", dayOfMonth, month + 1, year);
                dateField.setText(selectedDate);
            }
        }, year, month, day);

        datePickerDialog.show();
    }
    /**
     * Reorders a dd/MM/yyyy string into yyyy-MM-dd and returns null when parsing fails. Parsing is
     * lenient by default, so a day of 32 rolls into the next month instead of failing.
     */
    public static String getTimestampFromDateString(String dateString) {
        String inputPattern = "dd/MM/yyyy";
        String outputPattern = "yyyy-MM-dd";
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputPattern);

        try {
            // Parse the date string using the input pattern
            Date date = inputDateFormat.parse(dateString);
            // Format the date using the output pattern
            return outputDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null; // Return null if parsing fails
        }
    }
    /**
     * Bound as a click handler. It clears every entry in LoginPrefs, then opens the login screen.
     * finish() triggers onDestroy, which stops the refresh loop.
     */
    public void logOut(View v){
        // Clear the SharedPreferences data
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        // Navigate back to the LoginActivity
        Intent intent = new Intent(ClientActivity.this, LoginActivity.class);
        startActivity(intent);
        finish(); // Close the current activity

    }
    /**
     * Replaces the placeholder adapter with the site names in server order, and the first site
     * becomes the selected item. An empty answer leaves the spinner with no items, so
     * getSelectedItem returns null, which applyPikForStation rejects.
     */
    public void  getAllStations(String client_id) {
        Call<List<ApiStationResponse>> call = apiService.getAllStations(client_id);

        // Make the request asynchronously
        call.enqueue(new Callback<List<ApiStationResponse>>() {
            @Override
            public void onResponse(Call<List<ApiStationResponse>> call, Response<List<ApiStationResponse>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Response body is a List<ApiStationResponse>
                    List<ApiStationResponse> stationsList = response.body();

                    // Extract the site names to display in the Spinner
                    List<String> stationNames = new ArrayList<>();
                    for (ApiStationResponse station : stationsList) {
                        stationNames.add(station.getSite());
                    }

                    // Create an ArrayAdapter with the list of station names and set it on the Spinner
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ClientActivity.this, android.R.layout.simple_spinner_item, stationNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Set the adapter to the station site Spinner
                    stationSpinner.setAdapter(adapter);
                } else {
                    // Handle response error (non-200 status code, etc.)
                    Toast.makeText(ClientActivity.this, "Failed to retrieve data", Toast.LENGTH_LONG).show();
                    Log.e("TemplogDebug", "Response unsuccessful or empty body");
                }
            }

            @Override
            public void onFailure(Call<List<ApiStationResponse>> call, Throwable t) {
                // Handle failure (e.g., no network, invalid server)
                Toast.makeText(ClientActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("TemplogDebug", "Error: " + t.getMessage());
            }
        });
    }
}
