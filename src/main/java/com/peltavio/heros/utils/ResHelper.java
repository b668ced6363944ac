/*
 * Looks a resource id up by name in the app's package, with the type limited to the enum's id and
 * drawable; unknown names give 0.
 */
package com.peltavio.heros.utils;

import android.content.Context;

public class ResHelper {

    public enum ResourceType {
        ID("id"), DRAWABLE("drawable");

        private final String mType;

        ResourceType(String type) {
            mType = type;
        }
    }

    public static int getRes(Context context, ResourceType type, String name) {
        return context.getResources().getIdentifier(name, type.mType, context.getPackageName());
    }
}
