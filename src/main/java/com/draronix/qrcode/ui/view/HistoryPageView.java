/*
 * Shows the scan history list, or an empty-state panel that jumps to the scan page, and runs a
 * multi-select action mode over it. Long-pressing a row starts the action mode and selects that
 * row; taps then toggle selection, and the title shows the count. The action bar can share or copy
 * the selected rows as newline-joined display text, delete them, or select all. After a deletion a
 * snackbar offers undo. mActionMode is null whenever no mode is active, and every starting path
 * checks it before creating a mode.
 */
package com.draronix.qrcode.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.prefs.SettingPref;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.adapter.HistoryParentViewAdapter;
import com.draronix.qrcode.ui.adapter.HistoryViewAdapter;
import com.draronix.qrcode.ui.adapter.MyLinearLayoutManager;
import com.draronix.qrcode.ui.view.base.BasePageView;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.bellatia.libjee.utils.Device;

public class HistoryPageView extends BasePageView {
    private static final String TAG = "HistoryPageView";

    private ViewGroup mEmptyLayout;
    private RecyclerView mRecyclerView;
    private HistoryViewAdapter mAdapter;

    /**
     * Reset to null in onDestroyActionMode, so the next start creates a fresh mode instead of
     * reusing a finished one.
     */
    private ActionMode mActionMode;
    private ActionModeCallback mActionModeCallback;

    public HistoryPageView(Context context) {
        super(context);
        init();
    }

    public HistoryPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HistoryPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.view_history_page, this);

        mEmptyLayout = findViewById(R.id.empty_layout);
        // Tapping the empty-state panel asks MainActivity to switch to the scan page, so the host
        // must be a MainActivity.
        mEmptyLayout.setOnClickListener(v -> ((MainActivity) getContext()).moveToScanPage());

        mRecyclerView = this.findViewById(R.id.recyclerView);

        mAdapter = new HistoryViewAdapter(context, new HistoryParentViewAdapter.SelectAdapterListener() {
            @Override
            public void onIconClicked(int parentPos, int pos) {
                // Icon clicks are only logged and do not change the selection.
                BDLog.i(TAG, "onIconClicked: " + parentPos + ", itemPos: " + pos);

            }

            @Override
            public void onRowLongClicked(int parentPos, int pos) {
                BDLog.i(TAG, "onRowLongClicked: " + parentPos + ", itemPos: " + pos);
                // A long press enters action mode and selects the pressed row at once.
                enableActionMode(parentPos, pos);
            }

            @Override
            public void onItemClicked(int parentPos, int pos) {
                // toggleSelection itself starts or ends the action mode as the selected count
                // leaves or reaches zero.
                toggleSelection(parentPos, pos);
            }
        });

        mAdapter.setOnItemRemoveListener((itemCount, value) -> {
            String deleteValue;
            // Several items are summed up as a count string, a single one by its value. For
            // example, three deletions produce the n_items text with 3, and the plural form is
            // then picked by that same count.
            if (itemCount > 1) {
                deleteValue = getContext().getString(R.string.n_items, itemCount);
            } else {
                deleteValue = value;
            }
            String message = getContext().getResources().getQuantityString(R.plurals.s_is_deleted,
                    itemCount, deleteValue);
            // The snackbar shows for 3000 ms. Undo restores rows in the table first, then in the
            // adapter, and calls updateList(true) 500 ms later.
            Snackbar.make(this, message, 3000)
                    .setAction(getContext().getString(R.string.menu_undo).toUpperCase(), view -> {
                        ScanHistoryTable.instance(getContext()).undo(getContext());
                        mAdapter.undoDeletion();
                        mRecyclerView.postDelayed(() -> updateList(true), 500);
                    })
                    .show();
            if (mActionMode != null) {
                mActionMode.setTag("delete"); // reload the list when the action mode ends
                mActionMode.finish();
            }
        });

        mAdLayout = findViewById(R.id.ad_layout);
        if (SettingPref.hasNoAdsTicket(getContext())) {
            mAdLayout.setVisibility(GONE);
        }

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(context));

        mActionModeCallback = new ActionModeCallback();

        // Called with false because the adapter was just built. It only chooses between the empty
        // panel and the list from the current count.
        updateList(false);
    }

    /**
     * With notify true, the adapter reloads its data and redraws every row before visibility is
     * chosen. Either way, the list shows only when getBasicItemCount is above zero; for example, 0
     * rows shows the empty panel.
     */
    public void updateList(boolean notify) {
        if (notify) {
            mAdapter.updateList();
            mAdapter.notifyDataSetChanged();
        }

        if (mAdapter.getBasicItemCount() > 0) {
            mEmptyLayout.setVisibility(GONE);
            mRecyclerView.setVisibility(VISIBLE);
        } else {
            mEmptyLayout.setVisibility(VISIBLE);
            mRecyclerView.setVisibility(GONE);
        }
    }

    /**
     * Starts selection mode with nothing selected, titled "0". It returns early on an empty
     * history, so an empty list never gets an action mode this way.
     */
    public void enableActionMode() {
        if (mAdapter.getBasicItemCount() == 0) {
            return;
        }

        if (mActionMode == null) {
            mActionMode = ((MainActivity) getContext()).startSupportActionMode(mActionModeCallback);
        }
        mActionMode.setTitle("0");
        mAdapter.setActionMode(true);
    }

    private void enableActionMode(int parentPos, int pos) {
        BDLog.i(TAG, "enableActionMode: " + parentPos + ", itemPos: " + pos);
        // Starting the mode before toggling means toggleSelection finds it running and only
        // updates its title and menu.
        if (mActionMode == null) {
            mActionMode = ((MainActivity) getContext()).startSupportActionMode(mActionModeCallback);
        }
        toggleSelection(parentPos, pos);
        mAdapter.setActionMode(true);
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Ties the action mode to the selection count. A count of 0 finishes the mode, and
     * onDestroyActionMode then clears selections. Any other count starts the mode if needed, shows
     * the count as the title and invalidates the mode so onPrepareActionMode re-runs.
     */
    private void toggleSelection(int parentPos, int pos) {
        mAdapter.toggleSelection(parentPos, pos);
        int count = mAdapter.getSelectedItemCount();

        if (count == 0) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            if (mActionMode == null) {
                mActionMode = ((MainActivity) getContext()).startSupportActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(String.valueOf(count));
            mActionMode.invalidate();
        }
    }

    private void shareSelectedItems() {
        // Hands the joined text to an app that accepts ACTION_SEND with text/plain; startActivity
        // is called directly, with no chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, convertSelectedItemsToString());
        getContext().startActivity(intent);
    }

    private void copySelectedItemsToClipboard() {
        Device.setClipboard(convertSelectedItemsToString());
        Toast.makeText(getContext(), R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Joins the selected rows with newlines and adds none before the first. Each stored raw value
     * is re-parsed by ZXing's ResultParser with its saved format, so the text is the display form,
     * not the raw payload. With nothing selected it returns an empty string.
     */
    private String convertSelectedItemsToString() {
        StringBuilder buf = new StringBuilder();
        for (ScanHistoryTable.ScanHistoryRow row : mAdapter.getSelectedRows()) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            String value = ResultParser.parseResult(new Result(row.value, null, null, row.format)).getDisplayResult();
            buf.append(value);
        }
        return buf.toString();
    }
    
    /**
     * Inflates the menu once, shows or hides actions by selection count, routes menu clicks, and
     * on teardown resets the selection and mActionMode.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_history_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Share, copy and delete are visible only while at least one row is selected; select
            // all is not touched here.
            menu.findItem(R.id.menu_share).setVisible(mAdapter.getSelectedItemCount() != 0);
            menu.findItem(R.id.menu_copy_to_clipboard).setVisible(mAdapter.getSelectedItemCount() != 0);
            menu.findItem(R.id.menu_delete).setVisible(mAdapter.getSelectedItemCount() != 0);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    shareSelectedItems();
                    return true;

                case R.id.menu_copy_to_clipboard:
                    copySelectedItemsToClipboard();
                    return true;

                case R.id.menu_delete:
                    mAdapter.deleteSelectedItems(null);
                    return true;

                case R.id.menu_select_all:
                    // Select all works as a toggle: when every row is already selected, it ends
                    // the mode, and ending the mode clears the selection.
                    if (mAdapter.isAllSelected()) {
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                    } else {
                        mAdapter.selectAllItems();
                        if (mActionMode == null) {
                            mActionMode = ((MainActivity) getContext()).startSupportActionMode(mActionModeCallback);
                        }
                        mActionMode.setTitle(String.valueOf(mAdapter.getSelectedItemCount()));
                        mActionMode.invalidate();
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            BDLog.i(TAG, "onDestroyActionMode tag: " + mode.getTag());
            mAdapter.clearSelections();
            // A null tag means no deletion ended the mode, so redrawing the current data is
            // enough. A tag, set by the removal listener, leads to updateList(true) after 500 ms
            // so the list and the empty panel reflect the deletion.
            if (mode.getTag() == null) {
                mAdapter.notifyDataSetChanged();
            } else {
                mRecyclerView.postDelayed(() -> updateList(true), 500);
            }
            // Without this reset, enableActionMode and toggleSelection would call setTitle on the
            // finished mode instead of starting a new one.
            mActionMode = null;
            // Posted, so the reset runs later on the view's thread rather than during this
            // teardown.
            mRecyclerView.post(() -> mAdapter.resetAnimationIndex());
            mAdapter.setActionMode(false);
        }
    }
}
