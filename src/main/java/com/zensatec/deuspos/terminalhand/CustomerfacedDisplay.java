/*
 * Shows a cover page on a second, customer-facing display: a Presentation bound to the Display it
 * is given, whose only view is a centred TextView with the app's name in large white text on the
 * primary colour.
 */
package com.zensatec.deuspos.terminalhand;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;

import com.zensatec.deusposmobilev5.R;

/**
 * Cover page on the customer-facing display: the app's name on a solid background.
 */
public class CustomerfacedDisplay extends Presentation {

    public CustomerfacedDisplay(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built with the presentation's own context, which belongs to the target
        // display, not the activity's.
        TextView cover = new TextView(getContext());
        cover.setText(R.string.app_name);
        cover.setGravity(Gravity.CENTER);
        cover.setTextSize(48);
        cover.setTextColor(Color.WHITE);
        cover.setBackgroundColor(getContext().getColor(R.color.colorPrimary));
        setContentView(cover);
    }
}
