/*
 * Takes the selected faces out of this album by starting DeleteSelectedTask. If every photo is
 * selected, the album would be left empty, so a toast refuses the action instead. With nothing
 * selected no task runs, and select mode ends in every case.
 */
package com.torletro.face;

import android.view.View;
import android.widget.Toast;

final class NotThisPersonListener implements View.OnClickListener {
    final PhotoFragment fragment;

    NotThisPersonListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.selectedIds.size() == fragment.photos.size()) {
            Toast.makeText(fragment.getActivity(), "At least one pic in this group.", Toast.LENGTH_LONG).show();
        }
        else if (fragment.selectedIds.size() > 0) {
            new DeleteSelectedTask(fragment).executeOnExecutor(PhotoFragment.executor);
        }
        fragment.setSelectMode(false);
    }
}
