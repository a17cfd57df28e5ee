/*
 * Handles taps in a popup menu for the serial camera: one item shows or hides an overlay view, one
 * toggles mirroring on the service's serial controller, and one opens a resolution picker. Each
 * action reaches the service through listener.activity.cameraService, which may be null, so it is
 * checked before use. The picker hands the chosen row to a ResolutionDialogListener, which applies
 * the matching VideoSize.
 */
package com.gallalio.android.fuav;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.gallalio.android.c.VideoSize;

import java.util.ArrayList;

final class CameraMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final MenuClickListener listener;
    final View overlayContainer;

    CameraMenuItemListener(MenuClickListener listener, View view) {
        this.listener = listener;
        this.overlayContainer = view;
    }

    /**
     * Returns false on every path, including the ones that handled the item.
     */
    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.uart_pip: {
                // An INVISIBLE overlay counts as not visible and becomes VISIBLE.
                if (overlayContainer.getVisibility() == View.VISIBLE) {
                    overlayContainer.setVisibility(View.GONE);
                } else {
                    overlayContainer.setVisibility(View.VISIBLE);
                }
                break;
            }

            // Despite the id, this item toggles mirroring; if the service or its serial controller
            // is null, nothing happens.
            case R.id.start_uart_rec: {
                if (listener.activity.cameraService != null) {
                    if (listener.activity.cameraService.getUartController() != null) {
                        listener.activity.cameraService.getUartController().toggleMirror();
                    }
                }
                break;
            }
            case R.id.uart_resolution: {
                if (listener.activity.cameraService == null) {
                    return false;
                }

                // The resolution cannot change while the serial link records, so the picker is
                // refused with a long toast.
                if (listener.activity.cameraService.isUartRecording()) {
                    Toast.makeText(listener.activity, "请先停止录像", Toast.LENGTH_LONG).show();
                    return false;
                }

                @SuppressWarnings("unchecked")
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(listener.activity, android.R.layout.select_dialog_item);
                adapter.add(listener.activity.getString(R.string.resolution1));
                adapter.add(listener.activity.getString(R.string.resolution2));
                adapter.add(listener.activity.getString(R.string.resolution3));
                // Adapter rows and items must stay in the same order, since the tapped row index
                // picks from items: the second row gives index 1 and Size_640x480.
                final ArrayList<VideoSize> items = new ArrayList<>();
                items.add(VideoSize.Size_320x240);
                items.add(VideoSize.Size_640x480);
                items.add(VideoSize.Size_640x480_900k);

                AlertDialog.Builder dialog = new AlertDialog.Builder(listener.activity);
                dialog.setTitle("分辨率");
                dialog.setAdapter(adapter, new ResolutionDialogListener(this, items));
                dialog.setPositiveButton(android.R.string.cancel, null);
                dialog.create().show();
                break;
            }
        }

        return false;
    }
}
