/*
 * Forwards a name chosen in the face name dialog to the fragment, which updates the top bar and
 * renames the album.
 */
package com.torletro.face;

final class AlbumNameSelectedListener implements FaceNameDialog.OnNameSelectedListener {
    final PhotoFragment fragment;
    AlbumNameSelectedListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNameSelected(String name) {
        fragment.setAlbumName(name);
    }
}
