/*
 * Shows WEMXSettingItem rows in a ListView. getView sets each row's title colour and optional
 * toggle from its item. Taps on the row go to mItemListener and taps on the toggle go to
 * mButtonListener, each with the position taken from the tapped view's tag. isEnabled reports each
 * item's enable flag, so the ListView treats disabled rows as unselectable.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;

public class WEMXSettingAdapter extends ArrayAdapter implements View.OnClickListener
{
	private static final String TAG = "WEMXSettingAdapter";

	/**
	 * The layout used when no recycled row view is available.
	 */
	int mResourceId;

    private ListClickListener mItemListener = null;
    private ListClickListener mButtonListener = null;

    WEMXSettingAdapter(Context context, int resource, ArrayList<WEMXSettingItem> objects,
						ListClickListener onItemListener,
						ListClickListener onButtonListener)
    {
        super(context, resource, objects);

        mResourceId = resource;
        mItemListener = onItemListener;
		mButtonListener = onButtonListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Context context = parent.getContext();

        // A recycled view is reused as is, so every property below is reset on each call.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourceId, parent, false);
        }

        TextView textTextView = (TextView)convertView.findViewById(R.id.hmx_setting_item_text);

	    ToggleButton toggleView = (ToggleButton)convertView.findViewById(R.id.hmx_setting_item_toggleButton);

        WEMXSettingItem item = (WEMXSettingItem)getItem(position);

	    if(item.getEnable() == false) {	// grey out the text of disabled items
		    textTextView.setTextColor(context.getResources().getColor(R.color.popup_text_disable));
	    } else {
		    textTextView.setTextColor(context.getResources().getColor(R.color.popup_text));
	    }
        textTextView.setText(item.getTitle());

        if(item.isButton() == true) {
	        int value = item.getValue();

	        Log.d(TAG, "value : " + value + " , text : " + item.getTitle());

	        // A value of 0 or 1 shows the toggle off, and 2 or more shows it on, matching the 1/2
	        // convention in WEMXSetting.
	        if(value <= 1) {
		        toggleView.setChecked(false);
	        }
	        else {
		        toggleView.setChecked(true);
	        }

	        // The position is stored on the toggle so onClick can report it; it is reset each time
	        // because recycled views change position.
	        toggleView.setTag(position);
	        toggleView.setOnClickListener(this);
	        toggleView.setVisibility(View.VISIBLE);
	        toggleView.setEnabled(item.getEnable());
        }
        else {
	        toggleView.setVisibility(View.GONE);
        }

	    // Disabled rows get no row listener or tag here.
	    if(item.getEnable() == true) { // only enabled rows react to clicks
		    convertView.setTag(new Integer(position));
		    convertView.setClickable(true);
		    convertView.setOnClickListener(mClickListener);
	    }

	    convertView.setEnabled(item.getEnable());

        return convertView;
    }

    @Override
    public boolean isEnabled(int position){
        WEMXSettingItem listViewItem = (WEMXSettingItem)getItem(position);
        return listViewItem.getEnable();
    }

    /**
     * Row-tap listener that reads the Integer position tag set in getView.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mItemListener != null) {
                Integer pos = (Integer)v.getTag();
                mItemListener.onClick(pos.intValue());
            }
        }
    };

    // toggle button clicks
    @Override
    public void onClick(View v)
    {
        if(mButtonListener != null) {
            Integer pos = (Integer)v.getTag();
            mButtonListener.onClick(pos.intValue());
        }
    }

    /**
     * Callback that receives the list position of a tapped row or toggle.
     */
    public interface ListClickListener {
        public void onClick(int position);
    }
}
