// Stand-in for the unserved MPAndroidChart library: a View that draws the entries as plain pie slices with their
// values and labels, a hole with the centre text, and a one-row legend.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;
import java.util.Locale;

/**
 * Draws slices clockwise from the top, sized by their entry values and scaled by the animation
 * phase, with value and label text midway across the ring, a one-row legend, and the hole with its
 * centre text on top.
 */
public class PieChart extends View {

    /**
     * This is kept only so callers can configure it. Unlike MPAndroidChart, this stub never draws
     * the description.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float density;
    private PieData data;
    private CharSequence centerText = "";
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean usePercentValues;
    private float entryLabelTextSize = 13f;
    private int entryLabelColor = Color.WHITE;
    private float phase = 1f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    /** In dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** Grows the slices from nothing to their full angles over the given time. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float legendTextSize = 11 * density;
        float legendHeight = legendTextSize * 2;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        List<PieEntry> entries = data == null ? null : data.getDataSet().getEntries();
        if (entries != null && !entries.isEmpty()) {
            PieDataSet dataSet = data.getDataSet();
            // Only the legend's vertical alignment is read, and anything other than TOP puts the
            // legend below the pie. The legend is drawn whenever there are entries.
            float legendY = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? top : bottom - legendHeight;
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                top += legendHeight;
            } else {
                bottom -= legendHeight;
            }
            paint.setTextSize(legendTextSize);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = getPaddingLeft() + legendTextSize / 2;
            for (int i = 0; i < entries.size(); i++) {
                paint.setColor(dataSet.getColor(i));
                canvas.drawRect(x, legendY + legendTextSize / 2, x + legendTextSize, legendY + legendTextSize * 1.5f, paint);
                x += legendTextSize * 1.5f;
                paint.setColor(Color.BLACK);
                canvas.drawText(entries.get(i).getLabel(), x, legendY + legendTextSize * 1.4f, paint);
                x += paint.measureText(entries.get(i).getLabel()) + legendTextSize;
            }
            paint.setTextAlign(Paint.Align.CENTER);
        }

        float cx = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), bottom - top) / 2f - 4 * density;
        if (radius <= 0) {
            return;
        }
        float holeR = radius * holeRadius / 100f;

        // With no data the library shows its no-data text instead. This stub still draws the
        // translucent circle, the hole and the centre text.
        if (entries != null && !entries.isEmpty()) {
            PieDataSet dataSet = data.getDataSet();
            float total = 0;
            for (PieEntry entry : entries) {
                total += entry.getValue();
            }
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            float angle = 270f;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = total > 0 ? 360f * entries.get(i).getValue() / total * phase : 0;
                paint.setColor(dataSet.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, paint);

                PieEntry entry = entries.get(i);
                double mid = Math.toRadians(angle + sweep / 2);
                float labelR = (holeR + radius) / 2f;
                float lx = cx + (float) (labelR * Math.cos(mid));
                float ly = cy + (float) (labelR * Math.sin(mid));
                String value = usePercentValues
                        ? String.format(Locale.getDefault(), "%.1f %%", total > 0 ? entry.getValue() / total * 100 : 0)
                        : String.format(Locale.getDefault(), "%.1f", entry.getValue());
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(data.getValueTextSize() * density);
                canvas.drawText(value, lx, ly, paint);
                paint.setColor(entryLabelColor);
                paint.setTextSize(entryLabelTextSize * density);
                canvas.drawText(entry.getLabel(), lx, ly + paint.getTextSize() * 1.2f, paint);
                angle += sweep;
            }
        }

        paint.setColor(Color.argb(100, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, holeR, paint);
        if (centerText != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(12 * density);
            canvas.drawText(centerText.toString(), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
