/*
 * A Switch drawn entirely from code-built shapes. The thumb is a 24 dp white circle in both
 * states. The track is a 48 dp by 24 dp pill, dark blue when checked and dark gray otherwise. Only
 * the two-argument constructor applies this look; the one-argument constructor keeps the platform
 * default.
 */
package me.imid.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Switch;

import com.wangjie.wheelview.ABTextUtil;

public class SwitchButton extends Switch {
    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // size is the thumb radius; the thumb diameter and the track height are twice it, and the
        // track width is four times it.
        int size = ABTextUtil.dip2px(context, 12);
        int thumbStroke = ABTextUtil.dip2px(context, 4);

        int thumbColorOn = context.getResources().getColor(android.R.color.white);
        int thumbColorOff = context.getResources().getColor(android.R.color.white);
        int trackColorOn = context.getResources().getColor(android.R.color.holo_blue_dark);
        int trackColorOff = context.getResources().getColor(android.R.color.darker_gray);

        // setup thumbs
        GradientDrawable shapeDrawableOn = new GradientDrawable();
        shapeDrawableOn.setStroke(thumbStroke * 2, context.getResources().getColor(android.R.color.transparent));
        shapeDrawableOn.setSize(size * 2, size * 2);
        shapeDrawableOn.setCornerRadius(size);
        shapeDrawableOn.setColor(thumbColorOn);

        GradientDrawable shapeDrawableOff = new GradientDrawable();
        shapeDrawableOff.setStroke(thumbStroke * 2, context.getResources().getColor(android.R.color.transparent));
        shapeDrawableOff.setSize(size * 2, size * 2);
        shapeDrawableOff.setCornerRadius(size);
        shapeDrawableOff.setColor(thumbColorOff);

        StateListDrawable thumbStates = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the checked entry must precede
        // the empty set, which matches any state.
        thumbStates.addState(new int[]{android.R.attr.state_checked}, shapeDrawableOn);
        thumbStates.addState(new int[]{}, shapeDrawableOff);

        // setup tracks
        GradientDrawable shapeDrawable2On = new GradientDrawable();
        shapeDrawable2On.setSize(size * 4, size * 2);
        shapeDrawable2On.setCornerRadius(size);
        shapeDrawable2On.setColor(trackColorOn);

        GradientDrawable shapeDrawable2Off = new GradientDrawable();
        shapeDrawable2Off.setSize(size * 4, size * 2);
        shapeDrawable2Off.setCornerRadius(size);
        shapeDrawable2Off.setColor(trackColorOff);

        StateListDrawable trackStates = new StateListDrawable();
        trackStates.addState(new int[]{android.R.attr.state_checked}, shapeDrawable2On);
        trackStates.addState(new int[]{}, shapeDrawable2Off);

        setThumbDrawable(thumbStates);
        setTrackDrawable(trackStates);
        // Empty on and off text and a zero minimum width keep labels and the default minimum from
        // widening the switch.
        setTextOn("");
        setTextOff("");
        setSwitchMinWidth(0);
    }
}
