/*
 * Handles clicks on the layers sidebar's header buttons. Depending on kind, it either closes the
 * sidebar through the host activity or shows the add-layer popup anchored on the add-option
 * button. The popup's menu depends on whether the open project database reports itself locked.
 * Item choices go back to the sidebar fragment's onAddLayerMenuItem.
 */
package app.welvilix;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.MutableLiveData;

import app.callbacks.ActivityHolder;
import app.callbacks.LoadingDialogs;
import app.callbacks.LoadingDialogsKt;
import app.db.ProjectDatabase;
import app.ui.binding.AttributeEditorSheetBinding;

import np.com.softwel.swmaps.MainActivity;
import np.com.softwel.swmaps.R;

/**
 * One class serves two buttons, chosen by kind. 0 closes the sidebar; any other value opens the
 * add-layer popup.
 */
public final class LayerMenuClickListener implements View.OnClickListener {

    public final int kind;
    public final LayersSidebarFragment layersSidebar;

    public LayerMenuClickListener(LayersSidebarFragment layersSidebar, int kind) {
        this.kind = kind;
        this.layersSidebar = layersSidebar;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0:
                // With no listener attached the close request is dropped. A non-null listener is
                // cast to MainActivity, so any other ActivityHolder implementation would throw
                // ClassCastException here.
                ActivityHolder activityIFace = this.layersSidebar.getListener();
                if (activityIFace != null) {
                    MainActivity mainActivity = (MainActivity) activityIFace;
                    mainActivity.closeSidebarFragment(true);
                }
                return;
            default:
                AttributeEditorSheetBinding fragmentLayerTreeBinding = this.layersSidebar.getBinding();
                // Without a binding there is no anchor button, so no popup is shown.
                if (fragmentLayerTreeBinding != null) {
                    PopupMenu popupMenu = new PopupMenu(this.layersSidebar.requireContext(), fragmentLayerTreeBinding.btnAddOption);
                    MutableLiveData openProject = LoadingDialogs.openProject;
                    ProjectDatabase projectDatabase = (ProjectDatabase) openProject.getValue();
                    // requireValue throws when no project is open, since isLocked is called on it next.
                    if (projectDatabase == null) {
                        projectDatabase = (ProjectDatabase) LoadingDialogsKt.requireValue(openProject);
                    }
                    if (projectDatabase.isLocked()) {
                        popupMenu.getMenuInflater().inflate(R.menu.add_layer_readonly_menu, popupMenu.getMenu());
                    } else {
                        popupMenu.getMenuInflater().inflate(R.menu.add_layer_menu, popupMenu.getMenu());
                    }
                    // Each chosen item is forwarded to the sidebar, and its boolean result tells
                    // PopupMenu whether the click was handled.
                    popupMenu.setOnMenuItemClickListener(this.layersSidebar::onAddLayerMenuItem);
                    popupMenu.show();
                }
                return;
        }
    }
}
