package com.torrofen.printhand

import res.ResourceIds
import v0.J_2

class ActionModeUpdate(private val activity: ScanActivity) : J_2.b_2(){
    override fun b() {
        super.b()
        // Create the action mode only once and reuse it on later calls.
        if (activity.actionMode == null){
            activity.actionMode = activity.startSupportActionMode(createActionCallback(activity))
        }
        if (activity.scanSelection.hasItems()){
            activity.actionMode?.setTitle(activity.getString(ResourceIds.selectedCount, activity.scanSelection.items().size))
        } else {
            // An empty selection ends the action mode instead of updating its title.
            activity.actionMode?.finish()
        }
    }
}
