// Stand-in: williamchart 2.x (com.db.chart) is not served here in the version the app calls.
// Called members only; drawn in code.
package com.db.chart.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;

import java.util.ArrayList;

/**
 * A line chart: each added set's points spread evenly across the width, their labels along the
 * bottom, the values scaled between the lowest (or zero) and the highest. Nothing is drawn
 * until show, which raises the lines from the bottom over the animation's duration.
 */
public class LineChartView extends View {

    private final ArrayList<LineSet> data = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean xAxis = true;
    private boolean yAxis = true;
    private AxisRenderer.LabelPosition yLabels = AxisRenderer.LabelPosition.OUTSIDE;
    private float clickablePointRadius;
    /** 0 before show, then rising to 1 with the animation. */
    private float shown = 0;
    private ValueAnimator animator;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    /** Removes every set and hides the chart until the next show. */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        data.clear();
        shown = 0;
        invalidate();
    }

    public void addData(LineSet set) {
        data.add(set);
    }

    /** The room (in pixels) a point may take around itself; kept free at the chart's top edge. */
    public void setClickablePointRadius(float radius) {
        // This stub detects no clicks at all, while williamchart uses this radius as the touch
        // area around each point.
        clickablePointRadius = radius;
    }

    public void setXAxis(boolean visible) {
        xAxis = visible;
    }

    public void setYAxis(boolean visible) {
        yAxis = visible;
    }

    public void setYLabels(AxisRenderer.LabelPosition position) {
        yLabels = position;
    }

    /** The colour of the labels and of the axis lines. */
    public void setLabelsColor(int color) {
        labelPaint.setColor(color);
    }

    public void show(Animation animation) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(animation.getDuration());
        animator.setInterpolator(animation.getInterpolator());
        animator.addUpdateListener(a -> {
            shown = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown == 0 || data.isEmpty()) {
            return;
        }
        float min = 0;
        float max = 0;
        for (LineSet set : data) {
            for (int i = set.getBegin(); i < set.getEnd(); i++) {
                min = Math.min(min, set.getValue(i));
                max = Math.max(max, set.getValue(i));
            }
        }
        if (max == min) {
            max = min + 1;
        }
        float labelHeight = labelPaint.getTextSize() * 1.5f;
        float margin = Math.max(clickablePointRadius, labelPaint.getTextSize() / 2);
        float left = getPaddingLeft() + (yLabels == AxisRenderer.LabelPosition.NONE ? 0
                : labelPaint.measureText(String.valueOf((int) max)) + margin);
        float top = getPaddingTop() + margin;
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - labelHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, labelPaint);
        }
        if (yAxis) {
            canvas.drawLine(left, top, left, bottom, labelPaint);
        }
        if (yLabels != AxisRenderer.LabelPosition.NONE) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            // Only the highest and lowest values get a label here, one at each end of the axis,
            // while williamchart labels the y axis at regular steps.
            canvas.drawText(String.valueOf((int) max), left - margin / 2, top + labelPaint.getTextSize() / 2, labelPaint);
            canvas.drawText(String.valueOf((int) min), left - margin / 2, bottom, labelPaint);
            labelPaint.setTextAlign(Paint.Align.CENTER);
        }

        for (LineSet set : data) {
            int count = set.size();
            if (count == 0) {
                continue;
            }
            float step = (right - left) / count;
            Path path = new Path();
            float lastX = 0;
            float lastY = 0;
            for (int i = set.getBegin(); i < set.getEnd(); i++) {
                float x = left + step * (i + 0.5f);
                float y = bottom - (set.getValue(i) - min) / (max - min) * (bottom - top) * shown;
                if (i == set.getBegin()) {
                    path.moveTo(x, y);
                } else if (set.isSmooth()) {
                    path.cubicTo((lastX + x) / 2, lastY, (lastX + x) / 2, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getThickness());
            canvas.drawPath(path, linePaint);

            dotPaint.setColor(set.getDotsColor());
            for (int i = 0; i < count; i++) {
                float x = left + step * (i + 0.5f);
                if (i >= set.getBegin() && i < set.getEnd()) {
                    float y = bottom - (set.getValue(i) - min) / (max - min) * (bottom - top) * shown;
                    canvas.drawCircle(x, y, set.getDotsRadius(), dotPaint);
                }
                canvas.drawText(set.getLabel(i), x, getHeight() - getPaddingBottom() - labelHeight / 4, labelPaint);
            }
        }
    }
}
