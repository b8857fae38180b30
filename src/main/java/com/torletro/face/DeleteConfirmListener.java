/*
 * Deletes the photo shown on the current preview page once the user confirms. It maps the pager
 * page to a list index, deletes the file, removes the list entry, refreshes the grid and rebuilds
 * the pager. It then cleans the photo's face data on the shared executor and reports back to the
 * host through the fragment's handler and callback. The pager has one extra wrap-around page at
 * each end, so page 0 and page size+1 stand for the last and first photos.
 */
package com.torletro.face;

import android.media.MediaScannerConnection;
import android.view.View;

import com.torletro.face.service.FaceDetectService;

import java.io.File;

final class DeleteConfirmListener implements View.OnClickListener {
    final PhotoFragment fragment;

    DeleteConfirmListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final int idx = fragment.viewPager.getCurrentItem();
        int size = fragment.photos.size();
        int photoIndex;
        // Example with 3 photos, pages 0 to 4: page 0 is photo 2, page 4 is photo 0, and page 2 is
        // photo 1.
        if (idx == 0) {
            photoIndex = size - 1;
        } else if (idx == size + 1) {
            photoIndex = 0;
        } else {
            photoIndex = idx - 1;
        }
        PhotoFragment.PhotoItem deleted = fragment.photos.get(photoIndex);
        // Delete actual photo file
        deleteFile(deleted.filePath);
        fragment.photos.remove(photoIndex);
        fragment.adapter.notifyDataSetChanged();
        // size was read before the removal, so size <= 1 means the list is now empty and there is
        // nothing left to preview.
        if (size <= 1) {
            // Delete thumbnail for photo file
            deleteFile(deleted.thumbnailPath);
            fragment.hidePreview();
        } else {
            // A new adapter makes every page rebuild from the shortened list; the pager then
            // advances one page, wrapping from the last page to 0.
            fragment.pagerAdapter = fragment.new PreviewPagerAdapter();
            fragment.viewPager.setAdapter(fragment.pagerAdapter);
            int index = fragment.viewPager.getCurrentItem();
            if (index == fragment.pagerAdapter.getCount() - 1) {
                fragment.viewPager.setCurrentItem(0);
            } else {
                fragment.viewPager.setCurrentItem(index + 1);
            }
        }

        // Clean up face data of the deleted photo in background
        final String deletePath = deleted.filePath;
        fragment.executor.submit(new Runnable() {
            @Override
            public void run() {
                FaceDetectService.cleanPhoto(deletePath);

                // Notify fragment on UI thread that photos changed.
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after cleanPhoto has finished, on the handler's thread; an empty
                        // list asks the host to close the album instead of refreshing it.
                        if (fragment.callback != null) {
                            if (fragment.photos.size() == 0) {
                                fragment.callback.onCloseRequested();
                            } else {
                                fragment.callback.onPhotosChanged();
                            }
                        }
                    }
                });
            }
        });
        fragment.deletePopup.dismiss();
    }

    private void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            file.delete();
            // The path is rescanned after the delete so the media store can update its entry for
            // the removed file; a null path is skipped.
            MediaScannerConnection.scanFile(fragment.getActivity(), new String[]{path}, null, null);
        }
    }
}
