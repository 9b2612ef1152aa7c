/*
 * Holds two float values, du and au, read from a server reply.
 */
package com.fendalia.templog.entities;

public class Station {
    private float du;
    private float au;

    public float getDu() {
        return du;
    }

    public float getAu() {
        return au;
    }
}
