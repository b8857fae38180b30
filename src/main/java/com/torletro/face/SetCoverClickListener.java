/*
 * Starts SetCoverTask for the face when exactly one is selected; with zero or several selected, no
 * cover is set. The id is read before the selection is cleared, and select mode ends in every
 * case.
 */
package com.torletro.face;

import android.view.View;

final class SetCoverClickListener implements View.OnClickListener {
    final PhotoFragment fragment;
    SetCoverClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectedIds.size() == 1) {
            new SetCoverTask(fragment, fragment.selectedIds.iterator().next())
                    .executeOnExecutor(PhotoFragment.executor);
        }
        fragment.selectedIds.clear();
        fragment.setSelectMode(false);
    }
}
