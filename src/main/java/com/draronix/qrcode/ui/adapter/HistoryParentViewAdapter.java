package com.draronix.qrcode.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.draronix.qrcode.db.ScanHistoryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection and icon-animation state are keyed by adapter position, while row refreshes use list
 * position.
 */
public abstract class HistoryParentViewAdapter extends HeaderRecyclerViewAdapterV2 {
	private static final String TAG = "HistoryViewAdapter";


	protected SelectAdapterListener mAdapterListener;
	public interface SelectAdapterListener {
		void onItemClicked(int listPositionIn, int adapterPositionIn);
		void onRowLongClicked(int listPositionIn, int adapterPositionIn);
		void onIconClicked(int adapterPositionIn, int adapterPositionOut);
	}

	protected Context mContext;
	protected Context mApplContext;
	protected SparseBooleanArray mSelectedItems; //Contient les items sélectionnés (clic long)
	/**
	 * Static, so the value is shared by every instance of every subclass.
	 */
	protected static int mCurrentSelectedIndex = -1; //Utilisé pour faire l'animation du retournement d'icône
	protected boolean mReverseAllAnimations = false; //Si à true inverse l'animation de l'icône pour les items non sélectionnés (lors de la suppression, par exemple, de tous les icônes des items non sélectionnés reviennent se remettre sur les carrés de couleur)

	public static final int ANIM_ITEM_STATE_NO = 0; //Ne pas animer l'icône de l'item (item non sélectionné)
	public static final int ANIM_ITEM_STATE_DO_ANIMATE = 1; //Animer l'icône de l'item (icône en train de se retourner). Seulement utilisé pour la première animation d'un item.
	public static final int ANIM_ITEM_STATE_ANIMATED = 2; //Icône déjà retournée. Seulement utilisé pour la première animation de l'item
	protected SparseIntArray mAnimationItemsIndex; //Garde trace des items créés (évite une animation au scroll d'un item)

	public HistoryParentViewAdapter(Context context, SelectAdapterListener selectAdapterListener) {
		mContext = context;
		mApplContext = context.getApplicationContext();

		mAdapterListener = selectAdapterListener;

		mSelectedItems = new SparseBooleanArray();
		mAnimationItemsIndex = new SparseIntArray();
	}

	protected void updateNativeAdOnList() {
		//Surcharger dans la classe fille si besoin
	}

	public abstract void updateList();

	public void updateListExceptLoadList() {
		//Surcharger dans HistoryViewAdapter si besoin
	}

	/**
	 * A header shifts rows by one. For example, list position 2 is refreshed as item 3 when
	 * useHeader() is true.
	 */
	public void toggleSelection(int listPosition, int adapterPosition) {
		mCurrentSelectedIndex = adapterPosition;
		if (mSelectedItems.get(adapterPosition, false)) {
			mSelectedItems.delete(adapterPosition);
			mAnimationItemsIndex.delete(adapterPosition);
		} else {
			mSelectedItems.put(adapterPosition, true);
			mAnimationItemsIndex.put(adapterPosition, ANIM_ITEM_STATE_DO_ANIMATE);
		}
		notifyItemChanged(useHeader()? listPosition+1 : listPosition);
	}

	public void clearSelections() {
		clearSelections(true);
	}

	/**
	 * Keeps mAnimationItemsIndex. With the flag true, previously selected rows still hold a state,
	 * so applyIconAnimation handles them as reversed until resetAnimationIndex clears it.
	 */
	public void clearSelections(boolean reverseAllAnimationsIn) {
		mReverseAllAnimations = reverseAllAnimationsIn;
		mSelectedItems.clear();
	}

	public int getSelectedItemCount() {
		return mSelectedItems.size();
	}

	/**
	 * Entries are only ever stored as true, so every key is a selected position.
	 * SparseBooleanArray returns keys in ascending order.
	 */
	public List<Integer> getSelectedItems() {
		List<Integer> items = new ArrayList<>(mSelectedItems.size());
		for (int i = 0; i < mSelectedItems.size(); i++) {
			items.add(mSelectedItems.keyAt(i));
		}
		return items;
	}
	/**
	 * Selected rows show the back icon and unselected rows show the front icon, with any leftover
	 * Y rotation cleared. The first bind after selection moves DO_ANIMATE to ANIMATED, so a rebind
	 * on scroll is not treated as a first flip.
	 */
	protected void applyIconAnimation(ImageView imageViewFront, ImageView imageViewBack, int listPosition, int adapterPosition) {

		if (mSelectedItems.get(adapterPosition, false)) {
			imageViewFront.setVisibility(View.GONE);
			resetIconYAxis(imageViewBack);
			imageViewBack.setVisibility(View.VISIBLE);

			if (mAnimationItemsIndex.get(adapterPosition, ANIM_ITEM_STATE_NO) == ANIM_ITEM_STATE_DO_ANIMATE || mCurrentSelectedIndex == adapterPosition) {
				resetCurrentIndex();
				mAnimationItemsIndex.put(adapterPosition, ANIM_ITEM_STATE_ANIMATED);
			}
		} else {
			imageViewBack.setVisibility(View.GONE);
			resetIconYAxis(imageViewFront);
			imageViewFront.setVisibility(View.VISIBLE);

			// On an unselected row, the current index is cleared only for the row just toggled, or
			// during reversal for a row that still holds an animation state.
			if ((mReverseAllAnimations && mAnimationItemsIndex.get(adapterPosition, ANIM_ITEM_STATE_NO) != ANIM_ITEM_STATE_NO) || mCurrentSelectedIndex == adapterPosition) {
				resetCurrentIndex();
			}
		}
	}

	private void resetIconYAxis(View view) {
		if (view.getRotationY() != 0) {
			view.setRotationY(0);
		}
	}

	public void resetAnimationIndex() {
		mReverseAllAnimations = false;
		mAnimationItemsIndex.clear();
	}

	private void resetCurrentIndex() {
		mCurrentSelectedIndex = -1;
	}

	/**
	 * Retourne tous les rows des qrCode sélectionnés
	 *
	 */
	public ArrayList<ScanHistoryTable.ScanHistoryRow> getSelectedRows() {
		return null;		//A surcharger selon filleule !!!
	}


	/**
	 * Ids keep the order of the rows returned by getSelectedRows.
	 */
	private long[] getSelectedRowIds() {
		ArrayList<ScanHistoryTable.ScanHistoryRow> rows = getSelectedRows();
		long[] selectedIds = new long[rows.size()];

		for (int i = 0; i < rows.size(); i++) {
			selectedIds[i] = rows.get(i).id;
		}

		return selectedIds;
	}

	/**
	 * Retourne si tous les qrCode sont tous sélectionnés
	 * @return : Si tous les qrCode sont tous sélectionnés
	 */
	public boolean isAllSelected() {
		return false;		//A surcharger selon filleule !!!
	}


	/**
	 * Sélectionne tous les qrCode de la liste
	 *
	 */
	public void selectAllItems() {
		//A surcharger selon filleule !!!
	}


	/**
	 * Supprime les qrCodes sélectionnés de la liste
	 *
	 */
	public void deleteSelectedItems(OnSelectedItemRemoveListener listener) {
		//A surcharger selon filleule
	}


	protected OnItemRemoveListener mItemRemoveListener;
	public interface OnItemRemoveListener {
		void onItemRemoved(int itemCount, String description);
	}
	public void setOnItemRemoveListener(OnItemRemoveListener itemRemoveListener) {
		mItemRemoveListener = itemRemoveListener;
	}

	public interface OnSelectedItemRemoveListener {
		void onDeleted(int numberOfQrRemoved, String toastMess);
	}

}
