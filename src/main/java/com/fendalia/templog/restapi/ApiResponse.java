/*
 * Generic server reply: a message the screens show or compare with fixed success texts, plus a
 * user and a station that stay null when the reply lacks them.
 */
package com.fendalia.templog.restapi;

import com.fendalia.templog.entities.Login;
import com.fendalia.templog.entities.Station;

public class ApiResponse {
    private String message;
    private Login user;
    private Station station;

    public String getMessage() {
        return message;
    }

    public Login getUser() {
        return user;
    }

    public Station getStation() {
        return station;
    }
}
