package com.huawei.camera2.api.uicontroller;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * contains some common util methods provided to help fill in
 * getUiElementLists.
 *
 */
public class UiControllerUtil {
    /**
     * Combines all the UiElement objects in a list to a map. Used for the
     * getUiElementMap of UiController
     * @param list a UiElement list.
     * @return The map which the UiElement objects combine to.
     */
    public static Map<Location, List<UiElement>> uiElementListToMap(List<UiElement> list) {
        // LinkedHashMap keeps locations in the order first seen; a null or empty list gives an
        // empty map, never null.
        Map<Location, List<UiElement>> map = new LinkedHashMap<Location, List<UiElement>>();
        if (list == null || list.size() <= 0) {
            return map;
        }

        for (UiElement element : list) {
            // Elements are grouped by location and keep their list order within it; getRank is not
            // consulted.
            List<UiElement> elements = map.get(element.getLocation());
            if (elements == null) {
                elements = new LinkedList<UiElement>();
                map.put(element.getLocation(), elements);
            }
            elements.add(element);
        }
        return map;
    }

    /**
     * Removes all the UiElement objects in a list from a map. Used for the
     * getUiElementMap of UiController
     * @param uiElementMap a UiElement map.
     * @param uiElementList a UiElement list.
     */
    public static void removeUiElementListFromMap(
            Map<Location, List<UiElement>> uiElementMap, List<UiElement> uiElementList) {
        // A null or empty list does nothing; otherwise uiElementMap must not be null.
        if (uiElementList == null || uiElementList.size() <= 0) {
            return;
        }
        for (UiElement e : uiElementList) {
            List<UiElement> elements = uiElementMap.get(e.getLocation());
            if (elements == null) {
                continue;
            }
            // List.remove matches by equals; when nothing matches, fall back to the first element
            // that has the same non-null root view instance.
            if (!elements.remove(e)) {// instances are not the same
                for (UiElement element : elements) {
                    if (element.getView() != null
                            && e.getView() != null && element.getView() == e.getView()) {
                        // Removing inside the for-each works only because the loop breaks at once;
                        // going on would throw ConcurrentModificationException.
                        elements.remove(element);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds all the UiElement objects in a list to a map. Used for the
     * getUiElementMap of UiController
     * @param uiElementMap a UiElement map.
     * @param uiElementList a UiElement list.
     */
    public static void addUiElementListToMap(
            Map<Location, List<UiElement>> uiElementMap, List<UiElement> uiElementList) {
        if (uiElementList == null || uiElementList.size() <= 0) {
            return;
        }
        for (UiElement e : uiElementList) {
            List<UiElement> elements = uiElementMap.get(e.getLocation());
            // No duplicate check is made, so adding the same element twice lists it twice.
            if (elements == null) {
                elements = new LinkedList<UiElement>();
                uiElementMap.put(e.getLocation(), elements);
            }
            elements.add(e);
        }
    }

    /**
     * Transforms a list of UiElements to the list of associated root views. If the root view
     * is null and it is not added to the list.
     * @param elements a UiElement list.
     * @return a View list.
     */
    public static List<View> getViewsFromUiElements(List<UiElement> elements) {
        List<View> views = new ArrayList<>();
        // elements must not be null; elements whose root view is null are skipped.
        for (UiElement uiElement : elements) {
            View view = uiElement.getView();
            if (view != null) {
                views.add(view);
            }
        }
        return views;
    }
}
