/*
 * Declares callbacks for a view holder being selected and cleared.
 */
package com.draronix.qrcode.ui.helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
