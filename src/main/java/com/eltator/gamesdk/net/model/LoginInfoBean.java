/*
 * Models a login response. Beyond what BaseDataV2 carries, a Data object holds the account's uid,
 * uname, pwd, phone and openid. It also holds flags for age, adult status, phone binding, upgrade,
 * reactivation and a reset-login notice. A nested Dialog holds a message, flags for phone and
 * ID-card binding, and its own phone value. Keys marked with @SerializedName come from the
 * snake_case name given, and every other field reads the key spelled like the field. Primitive
 * fields stay 0 or false when their key is missing, while strings and the dialog stay null.
 */
package com.eltator.gamesdk.net.model;

import com.eltator.gson.annotations.SerializedName;

public class LoginInfoBean extends BaseDataV2 {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private int age;
        /**
         * An int here, while Dialog's is_bind_phone is a boolean, so the two binding values are
         * read with different types.
         */
        private int bindPhone;
        /**
         * An int code, not a boolean; it is 0 when cancel_reset_login is absent, and its text
         * comes separately in cancel_reset_msg.
         */
        @SerializedName("cancel_reset_login")
        private int cancelResetLogin;
        @SerializedName("cancel_reset_msg")
        private String cancelResetMsg;
        /**
         * Null when the response has no dialog object, so getDialog() can return null.
         */
        private Dialog dialog;
        private boolean fcm;
        /**
         * The accessors are named isAdult and setAdult, so the annotation alone ties this field to
         * the is_adult key; isUpgrade below works the same way.
         */
        @SerializedName("is_adult")
        private boolean isAdult;
        private String pwd;
        private int uid;
        private String uname;
        private int reg;
        private String whiteListFlag;
        private String phone;
        @SerializedName("is_upgrade")
        private boolean isUpgrade;
        @SerializedName("reactive_user_day")
        private int reactiveUserDay;
        /**
         * An int despite the is prefix, unlike is_adult and is_upgrade, which are booleans.
         * reactive_user_day is a separate int read through getReactiveUserDay.
         */
        @SerializedName("is_reactive_user")
        private int isReactiveUser;
        private String openid;

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public int getReg() {
            return reg;
        }

        public void setReg(int reg) {
            this.reg = reg;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public int getBindPhone() {
            return bindPhone;
        }

        public void setBindPhone(int bindPhone) {
            this.bindPhone = bindPhone;
        }

        public int getCancelResetLogin() {
            return cancelResetLogin;
        }

        public void setCancelResetLogin(int cancelResetLogin) {
            this.cancelResetLogin = cancelResetLogin;
        }

        public String getCancelResetMsg() {
            return cancelResetMsg;
        }

        public void setCancelResetMsg(String cancelResetMsg) {
            this.cancelResetMsg = cancelResetMsg;
        }

        public boolean isFcm() {
            return fcm;
        }

        public void setFcm(boolean fcm) {
            this.fcm = fcm;
        }

        public boolean isAdult() {
            return isAdult;
        }

        public void setAdult(boolean adult) {
            isAdult = adult;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }

        public String getUname() {
            return uname;
        }

        public void setUname(String uname) {
            this.uname = uname;
        }

        public String getWhiteListFlag() {
            return whiteListFlag;
        }

        public void setWhiteListFlag(String whiteListFlag) {
            this.whiteListFlag = whiteListFlag;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public boolean isUpgrade() {
            return isUpgrade;
        }

        public void setUpgrade(boolean upgrade) {
            isUpgrade = upgrade;
        }

        public int getReactiveUserDay() {
            return reactiveUserDay;
        }

        public void setReactiveUserDay(int reactiveUserDay) {
            this.reactiveUserDay = reactiveUserDay;
        }

        public int getIsReactiveUser() {
            return isReactiveUser;
        }

        public void setIsReactiveUser(int isReactiveUser) {
            this.isReactiveUser = isReactiveUser;
        }

        public String getOpenid() {
            return openid;
        }

        public void setOpenid(String openid) {
            this.openid = openid;
        }

        public static class Dialog {

            /**
             * A boolean that stays false when is_bind_phone is absent; the same holds for
             * is_bind_idcard below.
             */
            @SerializedName("is_bind_phone")
            private boolean isBindPhone;
            @SerializedName("is_bind_idcard")
            private boolean isBindIdCard;
            private String message;
            /**
             * Separate from Data's phone, so the two values can differ. Each is read through its
             * own getter.
             */
            private String phone;

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

            public boolean isBindPhone() {
                return isBindPhone;
            }

            public void setBindPhone(boolean bindPhone) {
                isBindPhone = bindPhone;
            }

            public boolean isBindIdCard() {
                return isBindIdCard;
            }

            public void setBindIdCard(boolean bindIdCard) {
                isBindIdCard = bindIdCard;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }
        }


    }


}
