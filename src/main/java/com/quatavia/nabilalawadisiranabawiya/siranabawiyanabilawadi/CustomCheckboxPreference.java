/*
 * Displays a checkbox preference whose title can wrap onto several lines. After the standard
 * binding fills in the row, it looks up the title TextView and turns off single-line mode. The
 * four constructors only pass their arguments to the superclass.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * <p>
 * Checkbox preference with a multi line title
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * <p>
     * Constructor used by inflaters.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // let the title text span multiple lines
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // The row layout may have no view with this id; the title is then left unchanged.
        if (titleView != null)
            titleView.setSingleLine(false);
    }
}
