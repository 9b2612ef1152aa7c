package com.fendalia.templog.entities;

public class TemplogChartPoint {
    private String logtime;
    private float temp;

    public String getLogtime() {
        return logtime;
    }

    public float getTemp() {
        return temp;
    }
}
