/*
 * Collapses the group stored in activity.lastExpandedGroup whenever another group of the
 * activity's list expands, then stores the new position.
 */
package app.alarm

import android.widget.ExpandableListView

import com.pelmelio.brainwavealarmclock.MainActivity

class ExclusiveGroupExpandListener constructor(val activity: MainActivity) :
    ExpandableListView.OnGroupExpandListener {
    override fun onGroupExpand(groupPosition: Int) {
        // -1 means no group is stored yet.
        if (activity.lastExpandedGroup != -1 && groupPosition != activity.lastExpandedGroup) {
            activity.expandableListView.collapseGroup(activity.lastExpandedGroup)
        }
        activity.lastExpandedGroup = groupPosition
    }
}
