/*
 * Click handler for the menu button. If the overlay container is showing, a click hides it;
 * otherwise it opens the action menu anchored on the clicked view. Item clicks go to a
 * CameraMenuItemListener, which receives this listener and the overlay container.
 */
package com.gallalio.android.fuav;

import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

final class MenuClickListener implements View.OnClickListener {
    final MainActivity activity;

    MenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        View overlayContainer = activity.findViewById(R.id.overlaycontainer);
        if (overlayContainer.getVisibility() == View.VISIBLE) {
            overlayContainer.setVisibility(View.GONE);
        } else {
            PopupMenu popup = new PopupMenu(activity, view);

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_actions, popup.getMenu());

            popup.setOnMenuItemClickListener(new CameraMenuItemListener(this, overlayContainer));

            popup.show();
        }
    }
}
