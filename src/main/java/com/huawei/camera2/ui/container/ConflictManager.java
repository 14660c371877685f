/*
 * Decides which registered Conflictable elements are shown: only those that ask to be shown and
 * share the lowest priority number. Registering an element makes this manager its refresher, so
 * the element can start a refresh itself. Adding or removing an element also runs refresh. Each
 * refresh hides every other element and reports the shown ones to all listeners.
 */
package com.huawei.camera2.ui.container;

import android.util.Log;

import com.huawei.camera2.ui.element.Conflictable;

import java.util.ArrayList;
import java.util.List;

public class ConflictManager implements Conflictable.Refresher{
    private final static String TAG = "osgi NCAM_" + ConflictManager.class.getSimpleName();
    private List<Conflictable> conflictableList = new ArrayList<>();
    private List<ContentVisibilityChangeListener> contentVisibilityChangeListeners = new ArrayList<>();


    @Override
    public void refresh() {
        // If no element needs showing, this stays MAX_VALUE, every element is hidden and listeners
        // get an empty list.
        int topPriority = Integer.MAX_VALUE;

        int size = conflictableList.size();

        // First find the highest priority
        for (int i = 0; i < size; i++) {
            Conflictable conflictable = conflictableList.get(i);
            if (conflictable.needShow()) {
                int priority = conflictable.getPriority();
                // A lower number wins. For example, with priorities 2, 1 and 1 all needing to be
                // shown, both priority-1 elements are shown and the priority-2 element is hidden.
                if (priority < topPriority) {
                    topPriority = priority;
                }
            }
        }

        List<Conflictable> visibleViewList = new ArrayList<>();
        // Then show only the views with the highest priority and hide the rest
        for (int i = 0; i < size; i++) {
            Conflictable conflictable = conflictableList.get(i);
            // needShow is checked again so that an element sharing the top priority but not asking
            // to be shown stays hidden.
            if (conflictable.getPriority() == topPriority && conflictable.needShow()) {
                Log.d(TAG, "show view: " + conflictable.getClass().getSimpleName() + "@"
                        + Integer.toHexString(conflictable.toString().hashCode()) + " in list: "
                        + Integer.toHexString(conflictableList.hashCode()) + " size: " + size);
                conflictable.setVisible(true);
                visibleViewList.add(conflictable);
            } else {
                conflictable.setVisible(false);
            }
        }
        // Listeners are told on every refresh, even when the visible set has not changed.
        for (ContentVisibilityChangeListener listener : contentVisibilityChangeListeners) {
            listener.onContentVisibilityChanged(visibleViewList);
        }
    }

    public void remove(Conflictable conflictable) {
        // The removed element is no longer in the list, so this refresh leaves its visibility as
        // it was.
        conflictableList.remove(conflictable);
        refresh();
    }

    public void addChildConflictable(Conflictable conflictable) {
        // A duplicate is ignored without a refresh.
        if (conflictableList.contains(conflictable)) {
            return;
        }
        conflictableList.add(conflictable);
        conflictable.setRefresher(this);
        refresh();
    }

    public void addContentVisibilityChangeListener(ContentVisibilityChangeListener listener) {
        if (!contentVisibilityChangeListeners.contains(listener)) {
            contentVisibilityChangeListeners.add(listener);
        }
    }

    interface ContentVisibilityChangeListener {
        void onContentVisibilityChanged(List<Conflictable> visibleConflictableList);
    }
}
