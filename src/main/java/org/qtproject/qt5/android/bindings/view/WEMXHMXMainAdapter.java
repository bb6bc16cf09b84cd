/*
 * Shows WEMXHMXMainListItem rows, each with an icon, a title and an image button, and reports taps
 * by position. A row responds to a touch listener that fires on ACTION_DOWN, while the button uses
 * a normal click through the adapter's onClick. Each view stores its position as a tag that the
 * listeners read back. A null callback makes the matching taps do nothing.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;

public class WEMXHMXMainAdapter extends ArrayAdapter implements View.OnClickListener {

    private static final String TAG = "WEMXHMXMainAdapter";

    int mResourceId;
    private ListClickListener mButtonListener;
    private ListClickListener mItemListener;

    WEMXHMXMainAdapter(Context context, int resource, ArrayList<WEMXHMXMainListItem> objects,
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
     * Fires as soon as the finger goes down, not on release. Because it returns true for every
     * event, the row's click handling never runs.
     */
    private View.OnTouchListener mTouchListener =  new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(mItemListener != null) {
                    Integer pos = (Integer)v.getTag();
                    mItemListener.onClick(pos);
                }
            }
            return true;
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(mResourceId, parent, false);
        }

        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.hmx_main_item_icon);
        TextView textTextView = (TextView) convertView.findViewById(R.id.hmx_main_item_text);

        ImageButton buttonView = (ImageButton) convertView.findViewById(R.id.hmx_main_item_button);


        WEMXHMXMainListItem listViewItem = (WEMXHMXMainListItem) getItem(position);

        iconImageView.setImageDrawable(listViewItem.getMainIcon());
        textTextView.setText(listViewItem.getTitle());
        // A null settings icon, which is what WEMXHMXMain supplies, leaves the button with no
        // image.
        buttonView.setImageDrawable(listViewItem.getSettingIcon());

        // The tag is rewritten on every bind because a recycled button may still hold an older
        // position.
        buttonView.setTag(position);
        buttonView.setOnClickListener(WEMXHMXMainAdapter.this);

        convertView.setTag(new Integer(position));
        convertView.setClickable(true);
        convertView.setOnTouchListener(mTouchListener);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if(mButtonListener != null) {
            Integer pos = (Integer)v.getTag();
            mButtonListener.onClick(pos);
        }
    }

}
