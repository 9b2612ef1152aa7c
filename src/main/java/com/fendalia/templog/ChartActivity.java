/*
 * Asks the server for the logged-in client's temperature readings over a period and plots them.
 * onCreate reads the username saved in preferences and the period and station from the intent
 * extras, sends one request, and hands a non-empty result to LineChartView. The view computes the
 * minimum and maximum once in setPoints and scales every point between them when drawing.
 */
package com.fendalia.templog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.entities.TemplogChartPoint;
import com.fendalia.templog.restapi.ApiService;
import com.fendalia.templog.tools.LenientConverterFactory;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ChartActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "LoginPrefs";
    private LineChartView lineChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        lineChart = findViewById(R.id.lineChart);
        // The client name is the one LoginActivity saved
        String username = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("username", null);

        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(LoginActivity.BaseUrl).addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson))).build();
        ApiService apiService = retrofit.create(ApiService.class);
        // fromDate, toDate and station come from the starting intent, so callers must put these
        // extras; missing ones are sent as null.
        Call<List<TemplogChartPoint>> call = apiService.getClientChart(username, getIntent().getStringExtra("fromDate"),
                getIntent().getStringExtra("toDate"), getIntent().getStringExtra("station"));
        call.enqueue(new Callback<List<TemplogChartPoint>>() {
            @Override
            public void onResponse(Call<List<TemplogChartPoint>> call, Response<List<TemplogChartPoint>> response) {
                List<TemplogChartPoint> points = response.body();
                // An empty or unparsed body shows a toast and leaves the chart blank; setPoints is
                // only reached with at least one point, which it needs.
                if (points == null || points.isEmpty()) {
                    Toast.makeText(ChartActivity.this, "Pas de données pour cette période", Toast.LENGTH_LONG).show();
                } else {
                    lineChart.setPoints(points);
                }
            }

            @Override
            public void onFailure(Call<List<TemplogChartPoint>> call, Throwable t) {
                Toast.makeText(ChartActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Draws the temperatures, oldest first, as a line, with the highest above it and the lowest
     * below it.
     */
    public static class LineChartView extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<TemplogChartPoint> points = new ArrayList<>();
        /**
         * Set together with points in setPoints and only read by onDraw.
         */
        private float min, max;

        public LineChartView(Context context, AttributeSet attrs) {
            super(context, attrs);
            line.setColor(Color.BLUE);
            line.setStrokeWidth(4);
            line.setStyle(Paint.Style.STROKE);
            label.setColor(Color.BLACK);
            label.setTextSize(32);
        }

        void setPoints(List<TemplogChartPoint> points) {
            this.points = points;
            // Seeds both bounds with the first reading; an empty list would throw here.
            min = max = points.get(0).getTemp();
            for (TemplogChartPoint point : points) {
                min = Math.min(min, point.getTemp());
                max = Math.max(max, point.getTemp());
            }
            // Asks for a redraw because the view may already be on screen with no data.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (points.isEmpty()) {
                return;
            }
            // Margins of 16 px on each side, 48 above for the Max label and 48 below for the Min
            // label, so the plot area is 32 px narrower and 96 px shorter than the view.
            float left = 16, top = 48, width = getWidth() - 32, height = getHeight() - 96;
            // A flat series would give a zero range; using 1 avoids dividing by zero and puts
            // every point on the top line.
            float range = max > min ? max - min : 1;
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                // Points are spread evenly by index, not by time: with 3 points and width 400, x
                // is 16, 216 and 416; a single point sits at the left edge.
                float x = left + (points.size() > 1 ? width * i / (points.size() - 1) : 0);
                // Higher temperatures sit higher: with max 5, min -5 and height 200, a reading of
                // 0 gives y = 48 + 200 * 5 / 10 = 148.
                float y = top + height * (max - points.get(i).getTemp()) / range;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, line);
            // Max sits 12 px above the plot area and Min 40 px below it, inside the margins
            // reserved earlier.
            canvas.drawText("Max : " + max + "°C", left, top - 12, label);
            canvas.drawText("Min : " + min + "°C", left, top + height + 40, label);
        }
    }
}
