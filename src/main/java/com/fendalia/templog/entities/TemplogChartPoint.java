/*
 * One chart reading from the server; only its temperature is read, by LineChartView.
 */
package com.fendalia.templog.entities;

public class TemplogChartPoint {
    private float temp;

    public float getTemp() {
        return temp;
    }
}
