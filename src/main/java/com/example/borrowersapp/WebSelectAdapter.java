/*
 * Shapes the look of a Spinner and replaces its own dropdown with a ListPopupWindow anchored to a
 * separate field view. The closed view colours a leading placeholder grey. The dropdown rows hide
 * that placeholder as a 1×1 view and highlight whichever row the spinner has selected. openBelow
 * wires the spinner and field so that taps reach showPopup. showPopup reuses the adapter's
 * dropdown rows and writes the chosen position back to the spinner, which ignores the placeholder.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * A Spinner adapter that styles rows in both the closed field and the opened
 * list, and hides an optional placeholder row from the list.
 */
public class WebSelectAdapter extends ArrayAdapter<String> {

    private final Spinner spinner;
    /**
     * When true, position 0 is treated as a placeholder: grey when closed, hidden in the list, and
     * not selectable from the popup.
     */
    private final boolean placeholderFirst;

    public WebSelectAdapter(Context context,
                            Spinner spinner,
                            List<String> items,
                            boolean placeholderFirst) {
        this(context, spinner, items, placeholderFirst, R.layout.item_category_selected);
    }

    /**
     * selectedLayout inflates the closed-field row, and every dropdown row uses
     * item_category_dropdown.
     */
    public WebSelectAdapter(Context context,
                            Spinner spinner,
                            List<String> items,
                            boolean placeholderFirst,
                            int selectedLayout) {
        super(context, selectedLayout, items);
        this.spinner = spinner;
        this.placeholderFirst = placeholderFirst;
        setDropDownViewResource(R.layout.item_category_dropdown);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        boolean isPlaceholder = placeholderFirst && position == 0;
        tv.setTextColor(Color.parseColor(isPlaceholder ? "#64748B" : "#0F172A"));
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (placeholderFirst && position == 0) {
            View hidden = new View(getContext());
            hidden.setTag("placeholder");
            // A 1×1 size collapses the row so the placeholder is effectively invisible in the
            // list.
            hidden.setLayoutParams(new AbsListView.LayoutParams(1, 1));
            return hidden;
        }

        // A recycled placeholder is a plain View, not the TextView that super expects, so passing
        // null makes super inflate a fresh row.
        View reusable = convertView != null && "placeholder".equals(convertView.getTag())
                ? null
                : convertView;
        TextView tv = (TextView) super.getDropDownView(position, reusable, parent);
        // Highlight follows the spinner's current selection, which showPopup updates on each pick.
        boolean selected = spinner.getSelectedItemPosition() == position;
        tv.setBackgroundColor(selected ? Color.parseColor("#1A66D2") : Color.WHITE);
        tv.setTextColor(selected ? Color.WHITE : Color.parseColor("#0F172A"));
        return tv;
    }

    /** Makes taps on the spinner or the field open this adapter in a popup anchored below the field. */
    public static void openBelow(Spinner spinner, View field) {
        spinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) showPopup(spinner, field);
            // Returning true consumes every touch, so the spinner's built-in dropdown never opens
            // and only this popup appears.
            return true;
        });
        field.setOnClickListener(v -> showPopup(spinner, field));
    }

    private static void showPopup(Spinner spinner, View field) {
        // Spinners backed by any other adapter are left untouched.
        if (!(spinner.getAdapter() instanceof WebSelectAdapter)) return;
        WebSelectAdapter adapter = (WebSelectAdapter) spinner.getAdapter();
        Context context = spinner.getContext();
        ListPopupWindow popup = new ListPopupWindow(context);
        // The wrapper delegates rows to getDropDownView, so popup rows get the same styling and
        // placeholder hiding as the spinner's list.
        popup.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return adapter.getCount(); }
            @Override public Object getItem(int position) { return adapter.getItem(position); }
            @Override public long getItemId(int position) { return position; }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return adapter.getDropDownView(position, convertView, parent);
            }
        });
        popup.setAnchorView(field);
        popup.setWidth(field.getWidth());
        // Converts 4 dp to pixels; at density 2.75 this gives round(11.0) = 11 px below the field.
        popup.setVerticalOffset(Math.round(4 * context.getResources().getDisplayMetrics().density));
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_category_dropdown));
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            // A tap on the hidden placeholder only dismisses the popup and leaves the selection
            // unchanged.
            if (!adapter.placeholderFirst || position != 0) spinner.setSelection(position);
            popup.dismiss();
        });
        popup.show();
    }
}
