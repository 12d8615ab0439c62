// Stand-in: williamchart 2.x (com.db.chart) is not served here in the version the app calls.
// Only the label position the app passes is kept.
package com.db.chart.renderer;

public class AxisRenderer {

    /** Where an axis draws its value labels: beside the chart, or not at all. */
    public enum LabelPosition {
        /**
         * williamchart also has an INSIDE position, which this stub lacks.
         */
        NONE, OUTSIDE
    }
}
