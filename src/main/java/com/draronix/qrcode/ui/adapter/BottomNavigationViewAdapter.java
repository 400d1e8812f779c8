/*
 * Pager adapter for four fixed pages: scan, history, create and settings at positions 0 to 3. Each
 * page view is built lazily the first time its position is requested. The view is then cached in
 * the caller's SparseArray, so a page the pager destroys is only detached and is reused on its
 * next visit. An optional listener hears about every attach.
 */
package com.draronix.qrcode.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.ui.view.CreatePageView;
import com.draronix.qrcode.ui.view.HistoryPageView;
import com.draronix.qrcode.ui.view.ScanPageView;
import com.draronix.qrcode.ui.view.SettingsPageView;

public class BottomNavigationViewAdapter extends PagerAdapter {
	private final String TAG = "BottomNavigationViewAdapter";

	private Context mContext;
	private SparseArray<View> mPages;
	private OnPageCreateListener mPageCreateListener;

	public BottomNavigationViewAdapter(@NonNull Context context, @NonNull SparseArray<View> pages) {
		mContext = context;
		mPages = pages;
	}

	public void setOnPageCreateListener(OnPageCreateListener pageCreateListener) {
		mPageCreateListener = pageCreateListener;
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
		// The page view itself is the key object returned by instantiateItem, so identity
		// comparison is enough.
		return view == obj;
	}

	@Override
	public int getCount() {
		return 4;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, final int position) {
		// The SparseArray comes from the caller, so views it already holds are used as they are
		// and views created here stay visible to the caller.
		View pageView = mPages.get(position);

		// new view
		if (pageView == null) {
			if (position == 0) {
				BDLog.i(TAG, "ScanPageView created");
				pageView = new ScanPageView(mContext);
			}
			else if (position == 1) {
				BDLog.i(TAG, "HistoryPageView created");
				pageView = new HistoryPageView(mContext);
			}
			else if (position == 2) {
				BDLog.i(TAG, "CreatePageView created");
				pageView = new CreatePageView(mContext);
			}
			else if (position == 3) {
				BDLog.i(TAG, "SettingsPageView created");
				pageView = new SettingsPageView(mContext);

			}

			mPages.put(position, pageView);
		}

		container.addView(pageView);

		// Fires on every attach, not just the first creation: scrolling page 1 away and back calls
		// the listener again with the same view.
		if (mPageCreateListener != null) {
			mPageCreateListener.onPageCreated(position, pageView);
		}

		return pageView;
	}

	@Override
	public void destroyItem(@NonNull final ViewGroup container, int position, @NonNull final Object object) {
		// Only detaches the view; it stays in mPages for reuse.
		container.removeView((View) object);
	}

	public interface OnPageCreateListener {
		void onPageCreated(int pageNumber, @NonNull View pageView);
	}
}
