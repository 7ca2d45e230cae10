/*
 * Builds its content in code rather than from XML: both constructors run init, which adds an
 * ImageView and a TextView and draws the unselected frame. The selected state drives the look
 * through the setSelected override, which sets a new GradientDrawable background and recolors the
 * label each time.
 */
package com.elsavia.moduel.pay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavia.utils.ViewUtils;

/**
 * One pay type slot in the pay layouts (ch_dialog_pay_item_type_<i>): an icon and a label in a
 * framed box. The frame and label turn orange while the slot is selected and grey otherwise.
 */
public class PayItemView extends LinearLayout {

    public ImageView iconView;
    public TextView textView;

    public PayItemView(Context context) {
        super(context);
        init();
    }

    public PayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // One 8dp value serves as the padding on every side and as the gap between icon and label.
        int padding = ViewUtils.dpToPx(getContext(), 8);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(getContext());
        // The icon is a fixed 24dp square, whatever the drawable's own size.
        int size = ViewUtils.dpToPx(getContext(), 24);
        addView(iconView, new LayoutParams(size, size));

        textView = new TextView(getContext());
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding;
        addView(textView, textParams);

        // Called last, after textView exists, because showSelected sets its color.
        showSelected(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * name is the drawable's resource name; an unknown name clears the icon.
     */
    public void setIcon(String name) {
        // A null name maps to id 0, which setImageResource treats as no image.
        iconView.setImageResource(name == null ? 0 : ViewUtils.getDrawableId(getContext(), name));
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first, so the View's selected state matches the frame that is drawn.
        super.setSelected(selected);
        showSelected(selected);
    }

    private void showSelected(boolean selected) {
        int color = Color.parseColor(selected ? "#ff5f00" : "#ffb4b4b4");
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.parseColor(selected ? "#fff3eb" : "#ffffff"));
        // Selected gives a 2dp orange stroke on a pale fill; unselected gives a 1dp grey stroke on
        // white. Corners are 4dp either way.
        frame.setStroke(ViewUtils.dpToPx(getContext(), selected ? 2 : 1), color);
        frame.setCornerRadius(ViewUtils.dpToPx(getContext(), 4));
        ViewUtils.setBackgroundCompat(this, frame);
        // The label reuses the stroke color when selected and is dark grey otherwise.
        textView.setTextColor(selected ? color : Color.parseColor("#ff303030"));
    }
}
