/*
 * Server reply holding a single site name.
 */
package com.fendalia.templog.restapi;

public class ApiStationResponse {
    private String site;

    public String getSite() {
        return site;
    }
}
