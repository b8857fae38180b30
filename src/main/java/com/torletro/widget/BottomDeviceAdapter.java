/*
 * Lists device names from a string list and shows the row at mSelectedPosition in bold when its
 * text also equals mSelectedText.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;

import java.util.ArrayList;

public class BottomDeviceAdapter extends ArrayAdapter<String> {

    public BottomDeviceAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.bottomdevice_item, values);
    }

    private static final String TAG = "a";

    public int mSelectedPosition = -1;
    public String mSelectedText = "";

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing null instead of convertView builds a fresh row on every call, so the typeface is
        // set anew each time. Both checks must match, so position 2 showing a different text stays
        // normal.
        View view = super.getView(position, null, parent);

        if(view instanceof TextView){
            TextView textView = (TextView) view;

            Typeface currentTypeface = textView.getTypeface();

            if(mSelectedPosition == position && mSelectedText.equals(textView.getText())) {
                textView.setTypeface(currentTypeface, Typeface.BOLD);
            } else {
                textView.setTypeface(currentTypeface, Typeface.NORMAL);
            }
        }
        return view;
    }
}
