/*
 * Builds a white footer tab holding one centered ImageView. Axis.scaleX sets both dimensions, so
 * its 360 by 155 proportion holds on any screen.
 */
package com.elrevex.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrevex.factory.Axis;

public class FooterTabView extends RelativeLayout {
    private ImageView icon;
    public FooterTabView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        super.setBackgroundColor(Color.WHITE);
        super.setLayoutParams(new LayoutParams(Axis.scaleX(360), Axis.scaleX(155)));

        icon = new ImageView(context);
        // The icon has no accessor; callers find it with findViewWithTag("icon") to set its image.
        icon.setTag("icon");
        LayoutParams icon_Params = new LayoutParams(
                Axis.scaleX(79),
                Axis.scaleX(120));
        icon_Params.addRule(CENTER_IN_PARENT,-1);
        super.addView(icon, icon_Params);


    }
}
