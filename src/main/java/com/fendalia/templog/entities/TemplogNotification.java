/*
 * Holds one alert record that Gson fills from JSON, using snake_case keys given by SerializedName
 * or field names such as sms_sent. It renders the record two ways. toString builds a multi-line
 * French message with emoji, ending in the raw site and time. toSMS builds a shorter message
 * without emoji, trims the site to ten characters, reformats the time through formatTime, and
 * passes the result to SmsUtil.adjustForSms. Both switch on notifAbout, so it must be non-null,
 * and both read the trigger flags as ints where 1 selects the first wording.
 */
package com.fendalia.templog.entities;

import com.google.gson.annotations.SerializedName;
import com.fendalia.templog.tools.SmsUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public  class TemplogNotification {
    private int id;

    @SerializedName("client_id")
    private int clientId;

    /**
     * The measured temperature that every message prints.
     */
    private float templog;
    /**
     * Must follow the "yyyy-MM-dd HH:mm:ss" pattern for toSMS, while toString prints it unchanged.
     */
    private String time;
    private String site;
    private int sms_sent;

    @SerializedName("power_triggered")
    private int powerTriggered;

    @SerializedName("pik_triggered")
    private int pikTriggered;

    @SerializedName("notif_about")
    private String notifAbout;

    private int consumed;

    private int android_consumed;


    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public int getSms_sent() {
        return sms_sent;
    }

    public void setSms_sent(int sms_sent) {
        this.sms_sent = sms_sent;
    }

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

    public float getTemplog() {
        return templog;
    }

    public void setTemplog(float templog) {
        this.templog = templog;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns an int despite the "is" prefix; callers compare it with 1.
     */
    public int isPikTriggered() {
        return pikTriggered;
    }

    public void setPikTriggered(int pikTriggered) {
        this.pikTriggered = pikTriggered;
    }

    public int isPowerTriggered() {
        return powerTriggered;
    }

    public void setPowerTriggered(int powerTriggered) {
        this.powerTriggered = powerTriggered;
    }

    public String getNotifAbout() {
        return notifAbout;
    }

    public void setNotifAbout(String notifAbout) {
        this.notifAbout = notifAbout;
    }

    public int getConsumed() {
        return consumed;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public int getAndroid_consumed() {
        return android_consumed;
    }

    public void setAndroid_consumed(int android_consumed) {
        this.android_consumed = android_consumed;
    }

    @Override
    public String toString() {
        StringBuilder notificationMessage = new StringBuilder();
        // A switch on a null String throws NullPointerException, and any value other than the four
        // cases falls to the generic line.
        switch (notifAbout) {
            case "PIK":
                if (pikTriggered == 1) {
                    notificationMessage.append("⚠️ Hard Limite température atteinte: ").append(templog).append("°C\n");
                } else {
                    notificationMessage.append("✅ Hard Limite température rétablie: ").append(templog).append("°C\n");
                }
                break;
            case "POWER":
                // For POWER a flag of 1 gives the restored wording and any other value gives the
                // cut wording, whereas for PIK a flag of 1 gives the limit-reached wording.
                if (powerTriggered == 1) {
                    notificationMessage.append("⚡ Électricité rétablie!\n");
                } else {
                    notificationMessage.append("🔌 Électricité coupée!\n");
                }
                break;
            case "TEMPERATURE":
                // Readings outside -100..70 count as a probe fault, e.g. 85.0 gives "Défaut de
                // Sonde" and 25.0 gives the temperature alert; -100 and 70 themselves still count
                // as alerts.
                if(getTemplog() < -100 || getTemplog() > 70) {
                    notificationMessage.append("🔔 Défaut de Sonde : ").append(templog).append("°C\n");
                }
                else{
                    notificationMessage.append("🌡️ Alerte Température: ").append(templog).append("°C\n");
                }
                break;
            case "DEAD STATION":
                // The DEAD STATION message shows the time here and again in the closing line.
                notificationMessage.append("🚨 Station ne répond pas: ").append(templog).append("°C ")
                        .append("Depuis :").append(time + "\n");
                break;
            default:
                notificationMessage.append("🔔 Notification type non reconnu\n");
                break;
        }

        // A null site prints as "Site : null" here, unlike toSMS, which calls methods on site.
        notificationMessage.append("Site : " + site).append("\n");
        notificationMessage.append("à : ").append(time).append("\n");

        return notificationMessage.toString();
    }

    /**
     * Needs non-null notifAbout, site and time, because the switch, site.length() and the time
     * parsing all dereference them.
     */
    public String toSMS(){
        String notificationMessage = "";
        switch (notifAbout) {
            case "PIK":
                if (pikTriggered == 1) {
                    notificationMessage += "Limite de température atteinte: " + templog + "°C\n";
                } else {
                    notificationMessage += "Limite de température rétablie: " + templog + "°C\n";
                }
                break;
            case "POWER":
                if (powerTriggered == 1) {
                    notificationMessage += "Électricité rétablie !\n";
                } else {
                    notificationMessage += "Coupure d'électricité !\n";
                }
                break;
            case "TEMPERATURE":
                if(getTemplog() < -100 || getTemplog() > 70) {
                    notificationMessage += "Défaut de sonde : " + templog + "°C\n";
                }
                else{
                    notificationMessage += "Alerte Temp. : " + templog + "°C\n";
                }
                break;
            case "DEAD STATION":
                // Unlike toString, this line leaves out the temperature and the time, because the
                // time is appended once at the end.
                notificationMessage += "Station ne répond pas.\n";
                break;
            default:
                notificationMessage += "Type de notification non reconnu\n";
                break;
        }

        // ** Trim Site to 10 characters **
        notificationMessage += "Site : " + site.substring(0, Math.min(10, site.length())) + (site.length() > 10 ? "..." : "") + "\n";

        // ** Reduce time format (dd/MM/yy HH:mm) **
        String adjustedTime = formatTime(time);

        // ** Append only one time field **
        notificationMessage += "À : " + adjustedTime;

        // Before this step the site is cut to its first 10 characters plus "..." when longer, e.g.
        // "Warehouse North" (15 characters) becomes "Warehouse ...".
        return SmsUtil.adjustForSms(notificationMessage);
    }

    /**
     * Builds both formatters on each call and keeps no state.
     */
    public String formatTime(String originalDateTime) {
        // Parse the original date-time string
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Throws DateTimeParseException if the text does not match the pattern exactly, e.g. a
        // value without seconds.
        LocalDateTime dateTime = LocalDateTime.parse(originalDateTime, inputFormatter);

        // Reformat to keep only dd/MM/yy HH:mm
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");
        // Drops the seconds and shortens the year to two digits, e.g. a time of 14:07:09 comes out
        // as 14:07.
        return dateTime.format(outputFormatter);
    }
}
