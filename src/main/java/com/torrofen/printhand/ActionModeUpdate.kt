/*
 * Keeps a contextual action mode in step with the page selection: each selection change starts the
 * mode if none is open, titles it with the selected count while anything is selected, and finishes
 * it once the selection is empty. Ending the mode drops the activity's reference and clears the
 * selection.
 */
package com.torrofen.printhand

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.selection.SelectionTracker
import res.ResourceIds

class ActionModeUpdate(private val activity: ScanActivity) : SelectionTracker.SelectionObserver<Long>(){
    override fun onSelectionChanged() {
        super.onSelectionChanged()
        // A change that leaves nothing selected still starts a mode here, and the else branch then
        // finishes it at once.
        if (activity.actionMode == null){
            activity.actionMode = activity.startSupportActionMode(createActionCallback(activity))
        }
        if (activity.selectionTracker.hasSelection()){
            activity.actionMode?.setTitle(activity.getString(ResourceIds.selectedCount, activity.selectionTracker.selection.size()))
        } else {
            activity.actionMode?.finish()
        }
    }
}

/** The action mode of the selected pages: no items of its own; ending it clears the selection. */
internal fun createActionCallback(activity: ScanActivity): ActionMode.Callback = object : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.actionMode = null
        activity.selectionTracker.clearSelection()
    }
}
