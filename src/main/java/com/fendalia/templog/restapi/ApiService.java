/*
 * Declares the HTTP endpoints of one server script as a Retrofit interface. Every method is a GET
 * to api.php, whose fixed action query picks the operation, and each @Query argument is appended
 * to the URL under the given name. Retrofit builds the implementation from an instance that
 * callers set up with a base URL and a converter. Each method returns an unstarted Call that the
 * caller enqueues; the converter turns the JSON body into the declared type, while Call<Void>
 * discards the body.
 */
package com.fendalia.templog.restapi;

import com.fendalia.templog.entities.Login;
import com.fendalia.templog.entities.Templog;
import com.fendalia.templog.entities.TemplogChartPoint;
import com.fendalia.templog.entities.TemplogNotification;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * Takes no arguments; the notification service reads only the message text of the reply,
     * looking for a count of created notifications.
     */
    @GET("api.php?action=getNonAliveStation_V2")
    Call<ApiResponse> getNonAliveStation_V2();

    @GET("api.php?action=consumeClientNotification")
    Call<Void> consumeClientNotification(@Query("notif_id") int notifId, @Query("consume_sms") int consumeSms);

    /**
     * Same action as the overload above but without consume_sms, so the server receives only
     * notif_id.
     */
    @GET("api.php?action=consumeClientNotification")
    Call<Void> consumeClientNotification(@Query("notif_id") int notifId);

    /**
     * Called by the notification tap receiver with consume_android set to 1.
     */
    @GET("api.php?action=consumeClientAndroidNotification")
    Call<Void> consumeClientAndroidNotification(@Query("notif_id") int notifId, @Query("consume_android") int consumeAndroid);

    @GET("api.php?action=changePassword")
    Call<ApiResponse> changePassword(@Query("user") String userName, @Query("oldPass") String oldPass, @Query("newPass") String newPass);

    @GET("api.php?action=updateClientPik")
    Call<ApiResponse> updateClientPik(
            @Query("clientid") String clientId,
            @Query("pik") String pik,
            @Query("borne") String borne,
            @Query("station") String station
    );

    @GET("api.php?action=updateLogin")
    Call<ApiResponse> updateLogin(
            @Query("clientid") String clientId,
            @Query("nom_client") String nomClient,
            @Query("pass") String pass,
            @Query("tel1") String tel1,
            @Query("tel2") String tel2,
            @Query("adr") String adr,
            @Query("pik") String pik,
            @Query("borne") String borne,
            @Query("isSmsActive") int isSmsActive,
            @Query("subscriptionDate") String subscriptionDate
    );

    /**
     * Unlike updateLogin, clientid is an int and isSmsActive a boolean, which Retrofit writes as
     * the text true or false rather than 1 or 0.
     */
    @GET("api.php?action=updateClientDetails")
    Call<ApiResponse> updateClientDetails(
            @Query("clientid") int clientId,
            @Query("isSmsActive") boolean isSmsActive,
            @Query("subscriptionDate") String subscriptionDate
    );

    @GET("api.php?action=delLogin")
    Call<ApiResponse> delLogin(@Query("clientid") String clientId);

    @GET("api.php?action=addLogin")
    Call<ApiResponse> addLogin(
            @Query("nom_client") String nomClient,
            @Query("pass") String pass,
            @Query("tel1") String tel1,
            @Query("tel2") String tel2,
            @Query("adr") String adr,
            @Query("pik") String pik,
            @Query("borne") String borne,
            @Query("isSmsActive") int isSmsActive,
            @Query("subscriptionDate") String subscriptionDate
    );

    @GET("api.php?action=getClientStationPikBorne")
    Call<ApiResponse> getClientStationPikBorne(@Query("clientid") String clientId, @Query("station") String station);

    @GET("api.php?action=getAllStations")
    Call<List<ApiStationResponse>> getAllStations(@Query("clientid") String clientId);

    @GET("api.php?action=canSendSms")
    Call<ApiResponse> canSendSms(@Query("clientid") String clientId, @Query("station") String station);

    @GET("api.php?action=login")
    Call<ApiResponse> login(@Query("user") String user, @Query("pass") String pass);

    @GET("api.php?action=getClientRoomState")
    Call<Templog> getClientRoomState(@Query("client_name") String clientName, @Query("station") String station);

    /**
     * Same login action keyed by clientid alone; the notification service uses it to load a client
     * record, expecting the message Login successful and the user in the reply.
     */
    @GET("api.php?action=login")
    Call<ApiResponse> login(@Query("clientid") int clientId);

    @GET("api.php?action=getAllClientNotification")
    Call<List<TemplogNotification>> getAllClientNotification(@Query("client_name") String clientName, @Query("station") String station);

    /**
     * The dates are sent as given, with no formatting here, so callers must pass the format the
     * server expects.
     */
    @GET("api.php?action=getClientChart")
    Call<List<TemplogChartPoint>> getClientChart(
            @Query("client_name") String clientName,
            @Query("fromDate") String fromDate,
            @Query("toDate") String toDate,
            @Query("station") String station
    );

    @GET("api.php?action=getAllLogins")
    Call<List<Login>> getAllLogins();
}
