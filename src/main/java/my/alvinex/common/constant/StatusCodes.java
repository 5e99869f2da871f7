/*
 * Defines integer status codes in LoadStatus for stages of version, resource, so, dex and
 * hot-update loading, unpacking, installation and Unity screens. The constants are listed once
 * more in a private array, and values() hands out copies of it, so all codes can be iterated
 * without exposing shared state.
 */
package my.alvinex.common.constant;

/**状态识别码。*/
public final class StatusCodes {
    public static final class LoadStatus{
        /**
         * The class is final and its constructor protected, so outside its package it can be
         * neither instantiated nor extended.
         */
        protected LoadStatus(){}
        /**
         * Codes run from 1 to 24 without gaps, one per constant. A new code needs both a constant
         * and an entry in CODES, or values() will not include it.
         */
        public static final int Version_Loading = 1;                //版本加载中
        public static final int Version_Load_Success = 2;           //版本加载成功
        public static final int Versoin_Download_Failed = 3;        //版本下载失败
        public static final int Versoin_Parse_Failed = 4;           //版本解析失败
        public static final int NecessaryRes_Load_Success = 5;      //必要资源加载成功
        public static final int NecessaryRes_Load_Failed = 6;       //必要资源加载失败
        public static final int androidAssest_Success = 7;         //安卓资源获取成功
        public static final int androidAssest_failed = 8;           //安卓资源获取失败
        public static final int sourceAPK_Unzip_Success = 9;        //源包解压成功
        public static final int sourceAPK_Unzip_Failed = 10;        //源包解压失败

        public static final int so_Loading = 11;                //so资源加载...
        public static final int so_Load_Success = 12;           //so资源加载成功
        public static final int so_Load_Failed = 13;            //so资源加载失败

        public static final int hotRes_Load_Success = 14;       //热更新包加载成功
        public static final int hotRes_Load_Failed = 15;        //热更新包加载失败

        public static final int dex_Loading = 16;
        public static final int dex_Load_Success = 17;
        public static final int dex_Load_Failed = 18;

        public static final int md5_File_Load_Suc = 19;

        public static final int apkInstallFailed = 20;      //安装失败

        public static final int unzip_reszip_failed = 21;   //解压缩资源包失败

        public static final int Normal = 22;
        public static final int UnitySplash = 23;// 显示unity 闪屏
        public static final int UnityUpdate = 24;   //显示升级的代码;

        private static final int[] CODES;

        static{
            // Lists every constant in declaration order, so values()[i] equals i + 1. For example,
            // values()[0] is Version_Loading (1) and values()[23] is UnityUpdate (24).
            CODES = new int[]{
                    Version_Loading,
                    Version_Load_Success,
                    Versoin_Download_Failed,
                    Versoin_Parse_Failed,
                    NecessaryRes_Load_Success,
                    NecessaryRes_Load_Failed,
                    androidAssest_Success,
                    androidAssest_failed,
                    sourceAPK_Unzip_Success,
                    sourceAPK_Unzip_Failed,

                    so_Loading,
                    so_Load_Success,
                    so_Load_Failed,

                    hotRes_Load_Success,
                    hotRes_Load_Failed,

                    dex_Loading,
                    dex_Load_Success,
                    dex_Load_Failed,

                    md5_File_Load_Suc,
                    apkInstallFailed,
                    unzip_reszip_failed,
                    Normal,
                    UnitySplash,
                    UnityUpdate,
            };
        }

        /**返回全部状态码的副本*/
        public static int[] values() {
            // Returns a fresh copy on each call, so a caller changing its array cannot alter CODES
            // or what later callers see.
            return CODES.clone();
        }
    };
}
