/*
 * Login record read from the server's JSON, with field names matching its keys, plus a check of
 * whether the SMS subscription is still running.
 */
package com.fendalia.templog.entities;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public class Login {
    private int id;
    private String name;
    private String password;
    private String type;
    private String tel1;
    private String tel2;
    private String adr;
    private String pik;
    private String borne;
    /**
     * 1 means SMS on and any other value off, as AdminActivity shows it; it also serves directly
     * as a spinner position.
     */
    private int active_sms;
    private String subscription_date;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public String getTel1() {
        return tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public String getAdr() {
        return adr;
    }

    public String getPik() {
        return pik;
    }

    public String getBorne() {
        return borne;
    }

    public int getActive_sms() {
        return active_sms;
    }

    public String getSubscription_date() {
        return subscription_date;
    }

    // The SMS subscription runs up to and including its date (yyyy-MM-dd)
    public boolean hasActiveSubscription() {
        try {
            // Today still counts: a date equal to today is not before today, so the result is
            // true; a null date gives false without parsing.
            return subscription_date != null && !LocalDate.parse(subscription_date).isBefore(LocalDate.now());
        } catch (DateTimeParseException e) {
            // Any text not in yyyy-MM-dd form counts as no subscription rather than throwing.
            return false;
        }
    }
}
