package my.alvinex.common.constant;

public final class Constants2 {
    public static final class Modes {
        public static int MODE_ONE = 1;
        public static int MODE_TWO = 2;
        public static int MODE_THREE = 3;
    }

    public static final class Flags {
        public static int FLAG_ONE = 1;
        public static int FLAG_THREE = 3;

    }


}
