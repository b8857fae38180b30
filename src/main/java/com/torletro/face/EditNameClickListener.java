/*
 * Handles the menu's edit-name entry: it closes the menu popup and opens the face name dialog for
 * this album, and the chosen name goes to setAlbumName.
 */
package com.torletro.face;

import android.view.View;

final class EditNameClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    EditNameClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.menuPopup.dismiss();
        FaceNameDialog nameDialog = new FaceNameDialog(fragment.getActivity(), fragment.albumId,
                new AlbumNameSelectedListener(fragment));
        nameDialog.show();
    }

}
