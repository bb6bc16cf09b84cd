/*
 * Shows WEMXHMXListItem rows, each with a text label and a button, and reports taps as list
 * positions to two separate callbacks. getView stores the position as a tag on both the row and
 * its button. A row tap goes through mClickListener to the item callback, and a button tap goes
 * through the adapter's own onClick to the button callback. If a callback is null, taps of that
 * kind are ignored.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;

public class WEMXHMXListAdapter extends ArrayAdapter implements View.OnClickListener {

    private static final String TAG = "WEMXHMXListAdapter";

    /**
     * Layout inflated for each new row; it must contain hmx_list_item_text and
     * hmx_list_item_button.
     */
    int mResourceId;
    private ListClickListener mButtonListener;
    private ListClickListener mItemListener;

    WEMXHMXListAdapter (Context context, int resource, ArrayList<WEMXHMXListItem> objects,
                        ListClickListener onItemListener, ListClickListener onButtonListener){
        super(context, resource, objects);
        mResourceId = resource;
        mItemListener = onItemListener;
        mButtonListener = onButtonListener;
    }

    public interface ListClickListener {
        void onClick(int position);
    }

    /**
     * Reads the Integer tag that getView put on the row, so it reports that row's current
     * position.
     */
    private View.OnClickListener mClickListener =   new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mItemListener != null) {
                Integer pos = (Integer)v.getTag();
                mItemListener.onClick(pos);
            }
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();

        // Row views are recycled, so each row's text colour and enabled state are set on every bind.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(mResourceId, parent, false);
        }


        TextView textTextView = (TextView) convertView.findViewById(R.id.hmx_list_item_text);
        Button buttonView = (Button) convertView.findViewById(R.id.hmx_list_item_button);


        WEMXHMXListItem listViewItem = (WEMXHMXListItem) getItem(position);

        textTextView.setText(listViewItem.getTitle());

        // A disabled row uses the item's own title colour. If that colour was never set it is 0,
        // which as an ARGB colour is fully transparent.
        if(!listViewItem.getEnable()) {
            textTextView.setTextColor(listViewItem.getTitleColor());
            textTextView.setEnabled(false);
        } else {
            textTextView.setTextColor(context.getResources().getColor(R.color.popup_text));
            textTextView.setEnabled(true);
        }

        if(listViewItem.getRunning())
            textTextView.setTypeface(null, Typeface.BOLD);
        else
            textTextView.setTypeface(null, Typeface.NORMAL);

        buttonView.setText(listViewItem.getButton());

        // The tag is written on every bind because a recycled button may still hold an older row's
        // position.
        buttonView.setTag(position);
        // The button's enabled state is set separately, so a disabled row can still have a working
        // button and the other way round.
        buttonView.setEnabled(listViewItem.getBtnEnable());
        buttonView.setOnClickListener(WEMXHMXListAdapter.this);

        convertView.setTag(new Integer(position));
        convertView.setClickable(true);
        convertView.setOnClickListener(mClickListener);
        // Disabling the row view stops mClickListener from firing for that row.
        convertView.setEnabled(listViewItem.getEnable());

        return convertView;
    }

    /**
     * The ListView also asks this method, so rows whose enable flag is false cannot be selected
     * through the list itself.
     */
    public boolean isEnabled(int position) {
        WEMXHMXListItem listViewItem = (WEMXHMXListItem) getItem(position);
        return listViewItem.getEnable();
    }

    @Override
    public void onClick(View v) {
        if(mButtonListener != null) {
            Integer pos = (Integer)v.getTag();
            mButtonListener.onClick(pos);
        }
    }

}
