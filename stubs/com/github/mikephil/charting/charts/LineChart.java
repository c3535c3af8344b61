// Stand-in for the MPAndroidChart library, written from this app's callers only. A plain View that
// draws each data set as a line (colour, width, circles, optional fill, value texts) scaled to the
// view, left-axis labels and grid lines, and x labels from the x axis formatter. Description and
// legend are not drawn; the right axis is never drawn. Touch, drag and scale flags are only stored
// (no gestures). The y range starts at 0 (or the lowest value) and is split into 4 whole steps.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (xMax == xMin) {
            xMax = xMin + 1;
        }
        float yStep = Math.max(1f, (float) Math.ceil((yMax - yMin) / 4f));
        yMax = yMin + yStep * 4;

        float dp = getResources().getDisplayMetrics().density;
        float sp = getResources().getDisplayMetrics().scaledDensity;
        float axisTextSize = 10 * sp;
        paint.setTextSize(axisTextSize);
        boolean labelsTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float labelSpace = xAxis.isEnabled() ? axisTextSize + 8 * dp : 0;
        float left = 16 * dp + (axisLeft.isEnabled() ? paint.measureText(format(yMax)) + 6 * dp : 0);
        float right = getWidth() - 16 * dp;
        float top = 20 * dp + (labelsTop ? labelSpace : 0);
        float bottom = getHeight() - 8 * dp - (labelsTop ? 0 : labelSpace);
        float xScale = (right - left) / (xMax - xMin);
        float yScale = (bottom - top) / (yMax - yMin);

        if (axisLeft.isEnabled()) {
            for (int i = 0; i <= 4; i++) {
                float value = yMin + yStep * i;
                float y = bottom - (value - yMin) * yScale;
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(format(value), left - 6 * dp, y + axisTextSize / 3, paint);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    paint.setColor(0x40888888);
                    canvas.drawLine(left, y, right, y, paint);
                }
            }
        }
        if (xAxis.isEnabled()) {
            float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
            ValueFormatter formatter = xAxis.getValueFormatter();
            float labelY = labelsTop ? axisTextSize + 4 * dp : bottom + axisTextSize + 6 * dp;
            for (float value = xMin; value <= xMax + step / 1000; value += step) {
                float x = left + (value - xMin) * xScale;
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(xAxis.getTextColor());
                String label = formatter != null ? formatter.getFormattedValue(value) : format(value);
                canvas.drawText(label, x, labelY, paint);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    paint.setColor(0x40888888);
                    canvas.drawLine(x, top, x, bottom, paint);
                }
            }
        }

        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] xs = new float[count];
            float[] ys = new float[count];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = left + (e.getX() - xMin) * xScale;
                ys[i] = bottom - (e.getY() - yMin) * yScale;
            }
            if (set.isDrawFilledEnabled()) {
                path.reset();
                path.moveTo(xs[0], bottom);
                for (int i = 0; i < count; i++) {
                    path.lineTo(xs[i], ys[i]);
                }
                path.lineTo(xs[count - 1], bottom);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(path, paint);
            }
            path.reset();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < count; i++) {
                path.lineTo(xs[i], ys[i]);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);

            float radius = set.getCircleRadius() * dp;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(set.getValueTextSize() * sp);
            for (int i = 0; i < count; i++) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(xs[i], ys[i], radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(xs[i], ys[i], radius / 2, paint);
                }
                paint.setColor(set.getValueTextColor());
                canvas.drawText(format(set.getEntryForIndex(i).getY()), xs[i], ys[i] - radius - 4 * dp, paint);
            }
        }
    }

    private static String format(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }
}
