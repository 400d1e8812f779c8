/*
 * Pages through every scan history row, one ScanResultView per position, in a ViewPager. Live page
 * views are kept in a SparseArray keyed by position so a shared MapView and ad view can be moved
 * onto the current page. The caller must report page changes through setCurrentItem, because every
 * "current", previous and next lookup is based on mPosition. Because getItemPosition returns
 * POSITION_NONE, updateAdapterList makes the pager rebuild every page from the reloaded rows. A
 * one-shot listener is told when the first page view is created.
 */
package com.draronix.qrcode.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.ScanResultView;
import com.google.android.gms.maps.MapView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ScanResultPagerAdapter extends PagerAdapter {
    private final String TAG = "ScanResultPagerAdapter";

    private ArrayList<ScanHistoryTable.ScanHistoryRow> mHistoryRows;
    /**
     * Starts at 0 until setCurrentItem is called. mPrevPosition is only written to crash reports.
     */
    private int mPosition;
    private int mPrevPosition;
    private OnFirstPageCreateListener mFirstPageCreateListener;
    /**
     * Holds only the pages that exist now: instantiateItem adds them and destroyItem removes them,
     * so other positions look up as null.
     */
    private SparseArray<View> mViews;

    public interface OnFirstPageCreateListener {
        void onFirstPageCreated();
    }

    public ScanResultPagerAdapter(Context context) {
        super();

        mHistoryRows = ScanHistoryTable.instance(context).getAllRows();
        mViews = new SparseArray<>();
    }

    public void setCurrentItem(int curPos) {
        mPrevPosition = mPosition;
        mPosition = curPos;
    }

    public void setMapViewOnCurrent(MapView map) {

        BDLog.i(TAG, "setMapViewOnCurrent");
        if (map == null) return;
        // A view can have only one parent, so it is detached from its previous page before being
        // attached to this one.
        if (map.getParent() != null) {
            BDLog.i(TAG, "setMapViewOnCurrent, removeView from parent");
            ((ViewGroup) map.getParent()).removeView(map);
        }
        // If the current page has not been created yet, nothing is attached and the map stays
        // detached.
        ScanResultView view = (ScanResultView) mViews.get(mPosition);
        if (view != null) {
            try {
                view.setMapView(map);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("history size", mHistoryRows.size());
                FirebaseCrashlytics.getInstance().setCustomKey("history current pos", mPosition);
                FirebaseCrashlytics.getInstance().setCustomKey("history prev pos", mPrevPosition);
                FirebaseCrashlytics.getInstance().recordException(e);

                BDLog.e(TAG, e);
            }
        }
    }

    public void removeMapViewOnCurrent() {
        BDLog.i(TAG, "removeMapViewOnCurrent");
        ScanResultView view = (ScanResultView) mViews.get(mPosition);
        if (view != null) {
            view.removeMapView();
        }
    }

    public void setAdViewOnCurrent(View adView, View backupAdView, boolean isAdmobView) {
        BDLog.i(TAG, "setAdViewOnCurrent, adView: " + adView + ", backupAdView: " + backupAdView);
        // Falls back to the backup view when the primary ad is null; with neither present it does
        // nothing.
        if (adView == null) {
            if (backupAdView == null) return;
            else adView = backupAdView;
        }
        if (adView.getParent() != null) {
            BDLog.i(TAG, "setAdViewOnCurrent, removeView from parent");
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        ScanResultView view = (ScanResultView) mViews.get(mPosition);
        if (view != null) {
            try {
                view.setAdView(adView, isAdmobView);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("history size", mHistoryRows.size());
                FirebaseCrashlytics.getInstance().setCustomKey("history current pos", mPosition);
                FirebaseCrashlytics.getInstance().setCustomKey("history prev pos", mPrevPosition);
                FirebaseCrashlytics.getInstance().recordException(e);
                BDLog.e(TAG, e);
            }
        }
    }

    public void removeAdViewOnCurrent() {
        BDLog.i(TAG, "removeAdViewOnCurrent");
        ScanResultView view = (ScanResultView) mViews.get(mPosition);
        if (view != null) {
            view.removeAdView();
        }
    }

    public void updateAdapterList(Context context) {
        mHistoryRows = ScanHistoryTable.instance(context).getAllRows();
        notifyDataSetChanged();
    }

    public ScanHistoryTable.ScanHistoryRow getCurrentScanHistoryRow() {
        // Returns null for an empty history; otherwise mPosition must be below the row count.
        if (mHistoryRows.size() == 0) return null;
        return mHistoryRows.get(mPosition);
    }

    public ScanResultView getCurrentPagerItemView() {
        return (ScanResultView) mViews.get(mPosition);
    }

    public ScanResultView getPrevPagerItemView() {
        // Out-of-range neighbours return null, and so do neighbours whose page is not
        // instantiated.
        if (mPosition - 1 < 0) return null;
        return (ScanResultView) mViews.get(mPosition - 1);
    }

    public ScanResultView getNextPagerItemView() {
        if (mPosition + 1 >= mHistoryRows.size()) return null;
        return (ScanResultView) mViews.get(mPosition + 1);
    }

    public void setOnFirstPageCreateListener(OnFirstPageCreateListener listener) {
        mFirstPageCreateListener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells ViewPager that no page keeps its position, so notifyDataSetChanged destroys and
        // recreates them all.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BDLog.i(TAG, "instantiateItem: " + position);
        ScanResultView view = new ScanResultView(container.getContext());
        view.setData(mHistoryRows.get(position));
        mViews.put(position, view);
        container.addView(view);
        // Cleared after the first call so only the first page created triggers it.
        if (mFirstPageCreateListener != null) {
            mFirstPageCreateListener.onFirstPageCreated();
            mFirstPageCreateListener = null;
        }
        return view;
    }

    @Override
    public int getCount() {
        return mHistoryRows.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        BDLog.i(TAG, "destroyItem: " + position);
        container.removeView((View) object);
        // Dropping the reference makes later lookups for this position return null instead of a
        // detached view.
        mViews.remove(position);
    }
}
