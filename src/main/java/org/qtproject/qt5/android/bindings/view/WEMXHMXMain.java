/*
 * Builds a single-row menu view that shows the current project name with an icon and a settings
 * button, and turns touches into listener calls. The constructor removes the name's extension,
 * inflates hmx_main, fills the list through loadItems and attaches a WEMXHMXMainAdapter. A touch
 * on the row calls onSelect(TYPE_HMX_LIST), the settings button calls onSelect(TYPE_SETTING), and
 * touching the background calls onHide. Either listener may be null, and then that kind of event
 * does nothing.
 */
package org.qtproject.qt5.android.bindings.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixmevex.wemxplayer2.R;

import java.util.ArrayList;

public class WEMXHMXMain {

    /**
     * Ids passed to WEMXEventListener.onSelect: 1 for a row touch and 2 for the settings button.
     */
    public static final int TYPE_HMX_LIST = 1;
    public static final int TYPE_SETTING = 2;

    private static final String TAG = "WEMXHMXMain";

    private String mHmxName;
    private Context mContext;
    private View mView = null;
    private ListView listview;
    private WEMXEventListener mEventListener = null;
    private WEMXHideListener mHideListener = null;
    private WEMXHMXMainAdapter mAdapter;

    public WEMXHMXMain(Context context, String hmxname, WEMXEventListener listen, WEMXHideListener hide) {
        mContext = context;
        mEventListener = listen;
        mHideListener = hide;

        mHmxName = WEMXViewUtil.removeHMXExtention(hmxname);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller gets the view from getView and attaches it.
        mView = inflater.inflate(R.layout.hmx_main, null);

        ArrayList<WEMXHMXMainListItem> listViewItemList = new ArrayList<WEMXHMXMainListItem>();

        // Must come after mHmxName and mContext are assigned, because loadItems reads both.
        loadItems(listViewItemList);

        // The two listener fields are set by their initializers before the constructor body runs,
        // so they are already non-null here.
        mAdapter = new WEMXHMXMainAdapter(mContext, R.layout.hmx_main_item, listViewItemList, mItemListener, mSettingListener);

        listview = (ListView) mView.findViewById(R.id.hmx_list_view);
        listview.setAdapter(mAdapter);

        View dummyView = mView.findViewById(R.id.hmx_main_view);
        // Hides the menu when the background is touched. It returns true for every event, and only
        // ACTION_DOWN calls onHide.
        dummyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(mHideListener != null) {
                            mHideListener.onHide();
                        }
                        break;
                }

                return true;
            }
        });
    }

    /**
     * The position is ignored because the list always holds a single row.
     */
    private WEMXHMXMainAdapter.ListClickListener mItemListener =  new WEMXHMXMainAdapter.ListClickListener() {

        @Override
        public void onClick(int position) {

            if(mEventListener != null)
                mEventListener.onSelect(TYPE_HMX_LIST);
        }
    };

    private WEMXHMXMainAdapter.ListClickListener mSettingListener =  new WEMXHMXMainAdapter.ListClickListener() {

        @Override
        public void onClick(int position) {

            if(mEventListener != null)
                mEventListener.onSelect(TYPE_SETTING);

        }
    };

    /**
     * Appends one item titled with the project name. The settings icon is left unset, so the row's
     * button gets a null drawable. It always returns true.
     */
    public boolean loadItems(ArrayList<WEMXHMXMainListItem> itemList) {

        if (itemList == null)
            itemList = new ArrayList<WEMXHMXMainListItem>();

        WEMXHMXMainListItem listItem = new WEMXHMXMainListItem();
        listItem.setMainIcon(mContext.getResources().getDrawable(R.drawable.hmx_main_icon));
        listItem.setTitle(WEMXViewUtil.getUnicode(mHmxName));
        itemList.add(listItem);

        return true;
    }

    public void setVisibility(int visibility) {
        if (mView != null)
            mView.setVisibility(visibility);
    }

    public int getVisibility() {
        // Reports VISIBLE when no view exists.
        return mView != null ? mView.getVisibility() : View.VISIBLE;
    }

    public void setPadding(int left, int top, int right, int bottom){
        if (mView != null)
            mView.setPadding(left, top, right, bottom);
    }

    /**
     * Returns the top of the hierarchy that the menu view is attached to, not the menu view
     * itself.
     */
    public View getRootView() {
        return mView.getRootView();
    }

    public View getView() {
        return mView;
    }
}
