/*
 * Models an announcement response. Beyond what BaseDataV2 carries, it holds a Data object with a
 * list of pop-up entries and an onKf string. Each PopInfo describes one pop-up with status, style,
 * title, body, icon, an aspect ratio and a list of Buttons; each Button's meaning string can be
 * compared with the MEANING_ constants. Fields marked with @SerializedName are filled from the
 * snake_case key it names, and the rest from a key spelled like the field. Data, PopInfo and
 * Button implement Serializable so their contents can go through Java serialization.
 * DeviceAuthConfig and Item are nested here, but no field in this file refers to them.
 */
package com.eltator.gamesdk.net.model;

import com.eltator.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AnnouncementBean extends BaseDataV2 implements Serializable {

    /**
     * Left null when the JSON has no data key, so getData() can return null.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data implements Serializable {

        /**
         * Mapped from the JSON key pop_list. It stays null, not an empty list, when the key is
         * absent.
         */
        @SerializedName("pop_list")
        private List<PopInfo> popList;

        /**
         * Has no annotation, so its JSON key is onKf as spelled. It is held as a string, not a
         * number or boolean.
         */
        private String onKf;

        public List<PopInfo> getPopList() {
            return popList;
        }

        public void setPopList(List<PopInfo> popList) {
            this.popList = popList;
        }

        public String getOnKf() {
            return onKf;
        }

        public void setOnKf(String onKf) {
            this.onKf = onKf;
        }

        /**
         * Not Serializable, unlike Data. Its fields are public, so they can be set directly as
         * well as through the setters.
         */
        public static class DeviceAuthConfig {
            public String authText;
            public String authType;
            public boolean isOpenAuthIMei;

            public String getAuthText() {
                return authText;
            }

            public String getAuthType() {
                return authType;
            }

            public boolean isOpenAuthIMei() {
                return isOpenAuthIMei;
            }

            public void setAuthText(String authText) {
                this.authText = authText;
            }

            public void setAuthType(String authType) {
                this.authType = authType;
            }

            public void setOpenAuthIMei(boolean isOpenAuthIMei) {
                this.isOpenAuthIMei = isOpenAuthIMei;
            }
        }

        public static class Item {
            /**
             * Holds a whole-number ratio. PopInfo maps the same aspect_ratio key to a float, so a
             * value such as 1.5 keeps its fraction only in PopInfo.
             */
            @SerializedName("aspect_ratio")
            public int aspectRatio;
            public String img;
            public int show;
            public String step;
            public int type;
            public String url;

            public int getAspectRatio() {
                return aspectRatio;
            }

            public String getImg() {
                return img;
            }

            public int getShow() {
                return show;
            }

            public String getStep() {
                return step;
            }

            public int getType() {
                return type;
            }

            public String getUrl() {
                return url;
            }

            public void setAspectRatio(int aspectRatio) {
                this.aspectRatio = aspectRatio;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public void setShow(int show) {
                this.show = show;
            }

            public void setStep(String step) {
                this.step = step;
            }

            public void setType(int type) {
                this.type = type;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }

        public static class PopInfo implements Serializable {
            /**
             * Named type codes 1, 3 and 6; the values 2, 4 and 5 have no constant in this class.
             */
            public final static int POP_TYPE_WEBVIEW = 1;
            public final static int POP_TYPE_EVENT = 3;
            public final static int POP_TYPE_TEXT = 6;

            private int status;
            @SerializedName("tc_style")
            private int tcStyle;
            @SerializedName("content_title")
            private String contentTitle;
            @SerializedName("content_body")
            private String contentBody;
            private String icon;
            @SerializedName("aspect_ratio")
            private float aspectRatio;
            /**
             * Has no annotation, so the name content_ul, underscore included, is itself the JSON
             * key, and its accessors keep that spelling.
             */
            private String content_ul;
            @SerializedName("content_buttons")
            private List<Button> contentButtons;

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public int getTcStyle() {
                return tcStyle;
            }

            public void setTcStyle(int tcStyle) {
                this.tcStyle = tcStyle;
            }

            public String getContentTitle() {
                return contentTitle;
            }

            public void setContentTitle(String contentTitle) {
                this.contentTitle = contentTitle;
            }

            public String getContentBody() {
                return contentBody;
            }

            public void setContentBody(String contentBody) {
                this.contentBody = contentBody;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public String getContent_ul() {
                return content_ul;
            }

            public void setContent_ul(String content_ul) {
                this.content_ul = content_ul;
            }

            public float getAspectRatio() {
                return aspectRatio;
            }

            public void setAspectRatio(float aspectRatio) {
                this.aspectRatio = aspectRatio;
            }

            public List<Button> getContentButtons() {
                return contentButtons;
            }

            public void setContentButtons(List<Button> contentButtons) {
                this.contentButtons = contentButtons;
            }

            /**
             * Serializable because it sits inside PopInfo's button list; a non-serializable
             * element would make serializing the enclosing PopInfo fail.
             */
            public static class Button implements Serializable {
                //取消
                public final static String MEANING_CANCEL = "userBack";
                /**
                 * Like the other MEANING_ constants, onFile and bindPhone are camelCase strings
                 * that a Button's meaning can equal.
                 */
                public final static String MEANING_ON_FILE = "onFile";
                public final static String MEANING_ON_BIND_PHONE = "bindPhone";
                //注销
                public final static String MEANING_LOGIN_OUT = "userLogout";
                public final static String MEANING_APP_LOGIN_OUT = "appLogout";
                //复制
                public final static String MEANING_COPY = "copy";

                /**
                 * The raw action code from the JSON. It is not limited to the MEANING_ constants,
                 * so any other string comes through unchanged.
                 */
                private String meaning;
                @SerializedName("meaning_ext")
                private String meaningExt;
                private String name;

                public String getMeaning() {
                    return meaning;
                }

                public void setMeaning(String meaning) {
                    this.meaning = meaning;
                }

                public String getMeaningExt() {
                    return meaningExt;
                }

                public void setMeaningExt(String meaningExt) {
                    this.meaningExt = meaningExt;
                }

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }
            }
        }
    }
}
