package app.alarm

import android.widget.ExpandableListView

import com.pelmelio.brainwavealarmclock.MainActivity

class GroupExpandListener(
    val activity: MainActivity
) : ExpandableListView.OnGroupExpandListener {
    /**
     * Keeps at most one group expanded; -1 means no group has been expanded yet.
     */
    override fun onGroupExpand(groupPosition: Int) {
        if (activity.lastExpandedGroup != -1 && groupPosition != activity.lastExpandedGroup) {
            activity.expandableListView.collapseGroup(activity.lastExpandedGroup)
        }
        activity.lastExpandedGroup = groupPosition
    }
}
