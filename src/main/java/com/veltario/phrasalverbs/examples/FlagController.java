/*
 * Drives one flag cell: bind fills its image and name from the language, and setSelected switches
 * both the view's selected state and its background colour.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.course.Language;

/**
 * One flag of the translation grid in the settings screen: the language's flag over its native
 * name, inflated from layout_flag. The selected flag gets a tinted background.
 */
public class FlagController {

    /**
     * The layout is inflated elsewhere and passed in; this class only fills it and sets its state.
     */
    private Context context;
    private LinearLayout flagLayout;
    private Language language;

    public FlagController(Context context, LinearLayout flagLayout, Language language) {
        this.context = context;
        this.flagLayout = flagLayout;
        this.language = language;
    }

    public void bind() {
        ImageView flagImage = flagLayout.findViewById(R.id.flag_image);
        TextView flagName = flagLayout.findViewById(R.id.flag_name);
        flagImage.setImageResource(language.getFlagResId());
        flagName.setText(language.getNativeName());
    }

    public void setSelected(boolean selected) {
        // Setting the selected state lets selector drawables inside the cell react, while the
        // colour below is set directly.
        flagLayout.setSelected(selected);
        if (selected) {
            // The older Resources.getColor(int), which does not take a theme.
            flagLayout.setBackgroundColor(context.getResources().getColor(R.color.color_flag_selected));
        } else {
            flagLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
