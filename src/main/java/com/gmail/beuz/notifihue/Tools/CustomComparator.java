/*
 * Each getter builds a new anonymous Comparator on every call. Both read only getPosition, so a
 * null element in the sorted list would throw when compared.
 */
package com.gmail.beuz.notifihue.Tools;

import com.gmail.beuz.notifihue.Model.Group;
import com.gmail.beuz.notifihue.Model.SceneAction;

import java.util.Comparator;

/**
 * Orders rooms and scene actions by their stored position, lowest first.
 */
public class CustomComparator {

    public static Comparator<Group> getRoomComparator() {
        return new Comparator<Group>() {
            @Override
            public int compare(Group g1, Group g2) {
                // Integer.compare gives the sign without subtracting, so extreme positions cannot
                // overflow; equal positions give 0.
                return Integer.compare(g1.getPosition(), g2.getPosition());
            }
        };
    }

    public static Comparator<SceneAction> getSceneComparator() {
        return new Comparator<SceneAction>() {
            @Override
            public int compare(SceneAction s1, SceneAction s2) {
                return Integer.compare(s1.getPosition(), s2.getPosition());
            }
        };
    }
}
