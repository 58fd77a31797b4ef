/*
 * Gives file pages a typed reference to their host activity, taken once when the fragment
 * attaches.
 */
package app.datacenter.media;

import android.content.Context;

import com.valdavex.lanshare.activity.DataCenterActivity;

import app.base.BaseFragment;

/**
 * Base of the file pages that send their selection through the hosting DataCenterActivity.
 */
public class MediaFileFragment extends BaseFragment {

    /**
     * Null until onAttach runs. Nothing here clears it when the fragment detaches.
     */
    public DataCenterActivity activity;

    @Override
    public void onAttach(Context context) {
        // The host must be a DataCenterActivity, or this cast throws when the fragment attaches.
        activity = (DataCenterActivity) context;
        super.onAttach(context);
    }
}
