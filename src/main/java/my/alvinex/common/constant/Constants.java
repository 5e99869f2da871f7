/*
 * Integer codes in two groups, Modes and Flags; both groups use 1 and 3, so compare a code only
 * within its own group.
 */
package my.alvinex.common.constant;

public final class Constants {
    public static final class Modes {
        public static int COMPLETED = 1;
        public static int RESPONSE_ERROR = 2;
        public static int FAILED = 3;
    }

    public static final class Flags {
        public static int SUCCESS = 1;
        public static int FAILED = 3;

    }


}
