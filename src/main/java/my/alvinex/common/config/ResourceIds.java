/*
 * Looks up resource ids by name at runtime with Resources.getIdentifier in the app's own package.
 * The resource type is chosen by one of three int constants.
 */
package my.alvinex.common.config;

import android.content.Context;

public final class ResourceIds {

    /**
     * 资源类型枚举
     */
    public static final class ResourceKind {
        public static final int idType = 1;
        public static final int stringType = 2;
        public static final int layoutType = 3;
        /**
         * The constants are 1, 2 and 3. getResourceId maps them to the id, string and layout
         * types.
         */
        private static final int[] allTypes = new int[]{idType, stringType, layoutType};

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return allTypes.clone();
        }

        protected ResourceKind() {}
    }

    /**
     * An unknown kind returns 0, which is also what getIdentifier returns for a missing name, so
     * callers cannot tell the two cases apart. Example: kind 2 with "title" looks up the string
     * resource named title.
     */
    public static int getResourceId(Context context, String name, int kind) {
        if (kind == ResourceKind.idType) {
            return getIdResourceId(context, name);
        } else if (kind == ResourceKind.stringType) {
            return getStringResourceId(context, name);
        } else if (kind == ResourceKind.layoutType) {
            return getLayoutResourceId(context, name);
        }
        return 0;
    }

    private static int getIdResourceId(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "id", context.getPackageName());
    }

    private static int getStringResourceId(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "string", context.getPackageName());
    }

    private static int getLayoutResourceId(Context context, String name) {
        return context.getResources()
                .getIdentifier(name, "layout", context.getPackageName());
    }
}
