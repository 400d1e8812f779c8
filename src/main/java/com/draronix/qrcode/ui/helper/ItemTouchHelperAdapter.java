/*
 * Declares callbacks for moving an item between parent positions and dismissing one.
 */
package com.draronix.qrcode.ui.helper;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int parentPos, int toParentPos);

    void onItemDismiss(int parentPos);
}
