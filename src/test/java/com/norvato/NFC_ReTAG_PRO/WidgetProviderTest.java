/*
 * Creates widgets through the AppWidgetManager shadow, stores a widget row with label, colour,
 * alpha and icon, runs the provider's onUpdate for that id and reads back the view it built.
 * Passing a null name to widget skips the row and the explicit update, returning the view from
 * creation alone, so the fallbacks show.
 */
package com.norvato.NFC_ReTAG_PRO;

import static com.norvato.NFC_ReTAG_PRO.TestSupport.app;
import static com.norvato.NFC_ReTAG_PRO.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget shows the label, colour, alpha and icon of its row.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app());

    private View widget(String name, String color, String alpha, String icon) {
        // With views recreated on every update, getViewFor returns the view onUpdate just built
        // rather than one left from creation.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        int next = shadowOf(widgets).createWidget(ReTag_WidgetProvider.class, R.layout.widget_homescreen);
        if (name == null) {
            return shadowOf(widgets).getViewFor(next);
        }
        db().insertWidget(next, "A1", name, color, alpha, icon);
        new ReTag_WidgetProvider().onUpdate(app(), widgets, new int[] { next });
        return shadowOf(widgets).getViewFor(next);
    }

    @Test
    public void theRowsLabelColourAlphaAndIcon() {
        // The colour string "FF0000" must become a filter of Color.RED, the alpha string "128" the
        // image alpha 128, and the icon string the resource id of the icon. imageView3 is visible
        // here but gone when the icon is the pro logo.
        View view = widget("Desk", "FF0000", "128", String.valueOf(android.R.drawable.star_on));
        assertEquals("Desk", ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        ImageView background = (ImageView) view.findViewById(R.id.imageView2);
        assertEquals(Color.RED, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
        assertEquals(128, background.getImageAlpha());
        ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
        assertEquals(android.R.drawable.star_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageView3).getVisibility());

        View pro = widget("Door", "00FF00", "255", String.valueOf(R.drawable.retag_logo_pro));
        assertEquals(View.GONE, pro.findViewById(R.id.imageView3).getVisibility());
    }

    @Test
    public void aWidgetWithoutARowShowsTheFallbacks() {
        // With no row the provider shows the label "Error", a white filter, alpha 0 and imageView3
        // gone.
        View view = widget(null, null, null, null);
        assertEquals("Error", ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        ImageView background = (ImageView) view.findViewById(R.id.imageView2);
        assertEquals(Color.WHITE, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
        assertEquals(0, background.getImageAlpha());
        assertEquals(View.GONE, view.findViewById(R.id.imageView3).getVisibility());
    }
}
