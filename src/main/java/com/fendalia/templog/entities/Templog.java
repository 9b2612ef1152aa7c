/*
 * Holds one temperature log reading for Gson to fill from JSON. Each field matches a JSON key of
 * the same name, except applianceTime, which reads "appliance_time". The no-argument constructor
 * lets Gson create empty instances, and the full constructor builds one by hand. The class does no
 * checks or conversions, so every value arrives exactly as the server sent it.
 */
package com.fendalia.templog.entities;

import com.google.gson.annotations.SerializedName;

public class Templog {
    private int id;
    private int clientId;
    /**
     * Kept as the raw server string; nothing here parses it.
     */
    private String logtime;
    private float temp;
    /**
     * Boxed, so a missing humidity stays null, whereas a missing temp leaves the primitive at 0.0
     * and cannot be told apart from a real zero reading.
     */
    private Float humidity;
    private String site;

    @SerializedName("appliance_time")
    private String applianceTime;

    /**
     * Both flags default to false when the JSON omits them.
     */
    private boolean pikTriggered;
    private boolean powerTriggered;

    public Templog() {

    }
    public Templog(int id, int clientId, String logtime, float temp, Float humidity, String site, String applianceTime, boolean pikTriggered, boolean powerTriggered) {
        this.id = id;
        this.clientId = clientId;
        this.logtime = logtime;
        this.temp = temp;
        this.humidity = humidity;
        this.site = site;
        this.applianceTime = applianceTime;
        this.pikTriggered = pikTriggered;
        this.powerTriggered = powerTriggered;
    }

    // Getters and setters

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getLogtime() {
        return logtime;
    }

    public void setLogtime(String logtime) {
        this.logtime = logtime;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public Float getHumidity() {
        return humidity;
    }

    public void setHumidity(Float humidity) {
        this.humidity = humidity;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getApplianceTime() {
        return applianceTime;
    }

    public void setApplianceTime(String applianceTime) {
        this.applianceTime = applianceTime;
    }

    public boolean isPikTriggered() {
        return pikTriggered;
    }

    public void setPikTriggered(boolean pikTriggered) {
        this.pikTriggered = pikTriggered;
    }

    public boolean isPowerTriggered() {
        return powerTriggered;
    }

    public void setPowerTriggered(boolean powerTriggered) {
        this.powerTriggered = powerTriggered;
    }

    /**
     * Text fields are quoted, and nulls print as null, e.g. humidity=null for a reading without
     * humidity.
     */
    @Override
    public String toString() {
        return "Templog{" +
                "id=" + id +
                ", clientId=" + clientId +
                ", logtime='" + logtime + '\'' +
                ", temp=" + temp +
                ", humidity=" + humidity +
                ", site='" + site + '\'' +
                ", applianceTime='" + applianceTime + '\'' +
                ", pikTriggered=" + pikTriggered +
                ", powerTriggered=" + powerTriggered +
                '}';
    }
}
