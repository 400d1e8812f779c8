/*
 * Shows the scan history from ScanHistoryTable as a RecyclerView list, with one item per row
 * showing an icon, the label and a formatted timestamp. Selection state (mSelectedItems,
 * mAnimationItemsIndex) comes from the parent adapter, and selected items are drawn with the
 * accent tint and a check icon. Outside action mode a tap opens ScanResultActivity through
 * MainActivity; inside action mode taps and long presses go to mAdapterListener. Deletion removes
 * rows from mList and the table and saves their positions in mSelectedPoses so undoDeletion can
 * reload the list and animate them back. mCount is the size reported to RecyclerView, so each
 * change to mList must refresh it.
 */
package com.draronix.qrcode.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.activity.MainActivity;
import com.draronix.qrcode.ui.activity.ScanResultActivity;
import com.draronix.qrcode.utils.Application;
import com.draronix.qrcode.utils.BarcodeHelper;
import com.draronix.qrcode.utils.StringHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class HistoryViewAdapter extends HistoryParentViewAdapter {

    private static final String TAG = "HistoryViewAdapter";

    /**
     * Snapshot of every table row. There is no header or footer, so an adapter position indexes
     * this list directly.
     */
    private ArrayList<ScanHistoryTable.ScanHistoryRow> mList;

    /**
     * Positions removed by the last delete, which undoDeletion reads. It stays null until a delete
     * has run, so undoDeletion needs a prior delete.
     */
    private int[] mSelectedPoses;
    /**
     * Item count returned by getBasicItemCount. It is reset to mList.size() after each load or
     * removal.
     */
    private int mCount = 0;
    /**
     * Set only through setActionMode and read when an item is tapped.
     */
    private boolean mIsActionModeOn = false;

    public HistoryViewAdapter(Context context, SelectAdapterListener listener) {
        super(context, listener);

        BDLog.i(TAG, "HistoryViewAdapter");

        // Loading here makes the count valid before the first layout pass.
        updateList();
    }

    public ArrayList<ScanHistoryTable.ScanHistoryRow> getList() {
        return mList;
    }

    @Override
    public void updateList() {
        // Replaces the list wholesale without notifying, so callers must send the matching notify
        // call.
        mList = ScanHistoryTable.instance(mApplContext).getAllRows();
        mCount = mList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history, parent, false);
        return new BasicViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        // useHeader and useFooter return false, so no header or footer holders are built here.
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindBasicItemView(final RecyclerView.ViewHolder holder, final int position) {
        final BasicViewHolder basicHolder = (BasicViewHolder) holder;

        final ScanHistoryTable.ScanHistoryRow row = mList.get(position);

        BDLog.i(TAG, "onBindBasicItemView, position: " + position + ", label: " + row.label);

        // A position missing from the selection map counts as not selected.
        if (mSelectedItems.get(position, false)) {

            // Resolves the theme's colorAccent attribute to a resource, then loads it as a colour
            // list for both the icon tint and the text.
            int attrId = Application.getRefAttrId(mContext, R.attr.colorAccent);
            ColorStateList color = AppCompatResources.getColorStateList(mContext, attrId);

            ImageViewCompat.setImageTintList(basicHolder.iconIv, color);
            basicHolder.titleTv.setTextColor(color);
            basicHolder.descTv.setTextColor(color);

            basicHolder.iconIv.setImageResource(R.drawable.baseline_check_circle_outline_black_24);
        } else {

            // Holders are recycled, so the tint and colours are reset here. Otherwise a holder
            // that last showed a selected row would keep the accent look.
            ImageViewCompat.setImageTintList(basicHolder.iconIv, null);
            basicHolder.titleTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.text_primary));
            basicHolder.descTv.setTextColor(ContextCompat.getColor(mApplContext, R.color.text_sub));

            // The QR icon is the default, one-dimensional formats switch to the barcode icon, and
            // the type switch then overrides both. For example, a URI read from a 1D format shows
            // the web icon, while a type not listed keeps the format-based icon.
            int resourceIconId = R.drawable.baseline_qrcode_black_24;

            if (BarcodeHelper.getBarcodeDimension(row.format) == 1) {
                resourceIconId = R.drawable.baseline_barcode_black_24;
            }

            switch (row.type) {
                case ADDRESSBOOK:
                    resourceIconId = R.drawable.baseline_account_box_black_24;
                    break;
                case EMAIL_ADDRESS:
                    resourceIconId = R.drawable.outline_email_black_24;
                    break;
                case URI:
                    resourceIconId = R.drawable.baseline_www_black_24;
                    break;
                case TEXT:
                    resourceIconId = R.drawable.baseline_notes_black_24;
                    break;
                case GEO:
                    resourceIconId = R.drawable.outline_room_black_24;
                    break;
                case TEL:
                    resourceIconId = R.drawable.baseline_call_black_24;
                    break;
                case SMS:
                    resourceIconId = R.drawable.baseline_sms_black_24;
                    break;
                case CALENDAR:
                    resourceIconId = R.drawable.baseline_calendar_today_black_24;
                    break;
                case WIFI:
                    resourceIconId = R.drawable.baseline_wifi_black_24;
                    break;
                case ISBN:
                    resourceIconId = R.drawable.baseline_book_black_24;
                    break;
                case VIN:
                    resourceIconId = R.drawable.baseline_directions_car_black_24;
                    break;
            }

            basicHolder.iconIv.setImageResource(resourceIconId);
        }

        // The label and time are set whatever the selection state.
        basicHolder.titleTv.setText(row.label);

        String timestamp = StringHelper.timeStampToFormatString(row.timestamp);
        basicHolder.descTv.setText(timestamp);

        // The listeners read the holder's position when they fire, because a removal above may
        // have moved the row since this bind; a row on its way out has none. It is passed as both
        // arguments.
        basicHolder.itemView.setOnClickListener(v -> {
            int pos = basicHolder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // In action mode a tap is handed to the listener instead of opening the result screen.
            if (mIsActionModeOn) {
                mAdapterListener.onItemClicked(pos, pos);
            } else {

                // The extras come from the row captured at bind time and are read by
                // ScanResultActivity under these keys.
                BDLog.i("HistoryViewAdapter", "onClick [startScanResultActivity], EXTRA_HISTORY_ID: " + row.id + "\nEXTRA_TEXT: " + row.value + "\nEXTRA_TYPE: " + row.type + "\nEXTRA_FORMAT: " + row.format + "\nEXTRA_TIMESTAMP: " + row.timestamp);
                Intent intent = new Intent(mContext, ScanResultActivity.class);
                intent.putExtra("extra_history_id", row.id);
                intent.putExtra("extra_text", row.value);
                intent.putExtra("extra_type", row.type);
                intent.putExtra("extra_format", row.format);
                intent.putExtra("extra_timestamp", row.timestamp);
                intent.putExtra("extra_viewtype", ScanResultActivity.ViewType.FROM_HISTORY);
                // mContext must be a MainActivity. The result returns there under request code
                // 1002.
                MainActivity ma = (MainActivity) mContext;
                ma.startActivityForResult(intent, 1002);
            }
        });

        // Returning true consumes the long press, so no click fires after it. A row already
        // leaving the list is ignored but still consumed.
        basicHolder.itemView.setOnLongClickListener(v -> {
            int pos = basicHolder.getBindingAdapterPosition();

            BDLog.i(TAG, "onLongClick, position: "+pos+", label: "+ row.label);
            if (pos == RecyclerView.NO_POSITION) {
                return true;
            }

            mAdapterListener.onRowLongClicked(pos, pos);
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        });

    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getBasicItemType(int position) {
        return 0;
    }

    @Override
    public int getBasicItemCount() {
        return mCount;
    }

    @Override
    public ArrayList<ScanHistoryTable.ScanHistoryRow> getSelectedRows() {
        // Builds the selected rows in ascending position order, since SparseBooleanArray keys are
        // kept sorted.
        ArrayList<ScanHistoryTable.ScanHistoryRow> rows = new ArrayList<>();
        int len = mSelectedItems.size();
        int pos;
        for (int i = 0; i < len; i++) {

            pos = mSelectedItems.keyAt(i);
            // A selected position past the end of mList is reported to Crashlytics with the count,
            // index and position, then skipped. The result can then hold fewer rows than the
            // selection.
            try {

                rows.add(mList.get(pos));

            } catch (IndexOutOfBoundsException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("mCount", mCount);
                FirebaseCrashlytics.getInstance().setCustomKey("i", i);
                FirebaseCrashlytics.getInstance().setCustomKey("pos", pos);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        return rows;
    }

    @Override
    public void selectAllItems() {
        // Marks each position not yet selected and flags it to animate; positions already selected
        // are left alone.
        for (int size = mList.size(), i = 0; i < size; i++) {
            if (!mSelectedItems.get(i)) {
                mSelectedItems.put(i, true);
                mAnimationItemsIndex.put(i, ANIM_ITEM_STATE_DO_ANIMATE);
            }
        }

        // Every item may have changed state, so the whole list is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void deleteSelectedItems(OnSelectedItemRemoveListener onSelectedItemRemoveListener) {
        // len counts every selection entry, including any skipped by the catch below. It is the
        // count passed to both listeners, and the id of a skipped entry stays 0.
        int len = mSelectedItems.size();
        int[] ids = new int[len];
        mSelectedPoses = new int[mSelectedItems.size()];
        String label = null;
        for (int i = 0, size = mSelectedItems.size(); i < size; i++) {
            int pos = mSelectedItems.keyAt(i);
            try {
                BDLog.i(TAG, "deleteSelectedItems, i: " + i + ", pos: " + pos + ", id: " + mList.get(pos).id);
                ids[i] = mList.get(pos).id;
                mSelectedPoses[i] = pos;
                // Keeps the label of the first selected row read, which is the lowest position.
                label = null == label ? mList.get(pos).label : label;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }

        // Removes from the highest position down so earlier removals do not shift the positions
        // still to come. For example, with 2 and 5 selected, 5 goes first and then 2; in ascending
        // order the old row 5 would already sit at 4.
        for (int i = mSelectedPoses.length - 1; i >= 0; i--) {
            int pos = mSelectedPoses[i];
            notifyItemRemoved(pos);
            mList.remove(pos);


        }
        // All ids are deleted in one table call after the in-memory list has been updated.
        ScanHistoryTable.instance(mApplContext).delete(mApplContext, ids);
        mCount = mList.size();

        // Both the caller's listener and the parent's mItemRemoveListener receive the count and
        // the first label.
        if (null != onSelectedItemRemoveListener) {
            onSelectedItemRemoveListener.onDeleted(len, label);
        }

        if (null != mItemRemoveListener) {
            mItemRemoveListener.onItemRemoved(len, label);
        }
    }

    public void undoDeletion() {
        // Reloads from the table, then sends an insertion notice at each position saved by the
        // last delete.
        updateList();

        for (int i = 0; i < mSelectedPoses.length; i++) {
            notifyItemInserted(mSelectedPoses[i]);
        }
    }

    @Override
    public boolean isAllSelected() {
        // Compares the number of selection entries with the list size.
        return (mSelectedItems.size() == mList.size());
    }

    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }


    /**
     * Looks up the views of list_item_history once per holder so binding does not search the
     * layout again.
     */
    private class BasicViewHolder extends RecyclerView.ViewHolder {

        final ImageView iconIv;
        final TextView titleTv;
        final TextView descTv;
        final ImageButton overflowBtn;

        BasicViewHolder(View itemView) {
            super(itemView);
            iconIv = itemView.findViewById(R.id.icon_imageview);
            titleTv = itemView.findViewById(R.id.title_textview);
            descTv = itemView.findViewById(R.id.desc_textview);
            overflowBtn = itemView.findViewById(R.id.overflow_btn);
        }
    }

    /**
     * Single-row delete: saves one position so undoDeletion works as it does after a multi-select
     * delete. Only mItemRemoveListener is told, with a count of 1.
     */
    private void deletePosition(int pos) {

        mSelectedPoses = new int[1];
        mSelectedPoses[0] = pos;

        ScanHistoryTable.ScanHistoryRow row = mList.remove(pos);
        BDLog.i("HistoryViewAdapter", "deleteSelectedItems, pos: " + pos + ", id: " + row.id);

        String label = row.label;

        notifyItemRemoved(pos);

        ScanHistoryTable.instance(mApplContext).delete(mApplContext, row.id);
        mCount = mList.size();

        if (null != mItemRemoveListener) {
            mItemRemoveListener.onItemRemoved(1, label);
        }
    }

    /**
     * Bound items are not refreshed here; the flag only changes how the next tap is handled.
     */
    public void setActionMode(boolean isActionModeOn) {
        mIsActionModeOn = isActionModeOn;
    }


}
