/*
 * Envelope with one UserInfo whose values, numeric ones such as id and age included, are all kept
 * as strings; user_tel is the only field with a setter.
 */
package com.torvalix.xlapp.net.result;

/**
 * 用户信息（user_info）
 */
public class UserInfoResult extends BaseResult {

    private UserInfo retValue;

    public UserInfo getRetValue() {
        return retValue;
    }

    /**
     * 用户资料，字段名与接口的 JSON 一致
     */
    public static class UserInfo {
        /** 服务器上的用户id（数字） */
        private String id;
        private String user_tel;
        private String user_nicename;
        /** 头像编号，如 "07" */
        private String avatar;
        /** "1" 男，"2" 女，其他保密 */
        private String sex;
        private String age;
        /** 省 */
        private String city;
        /** 市 */
        private String area;
        private String user_sos_tel;

        /**
         * Returned as text; callers that need a number must parse it and handle null.
         */
        public String getId() {
            return id;
        }

        public String getUser_tel() {
            return user_tel;
        }

        /**
         * Only changes this object; nothing in this class sends the value anywhere.
         */
        public void setUser_tel(String user_tel) {
            this.user_tel = user_tel;
        }

        public String getUser_nicename() {
            return user_nicename;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getSex() {
            return sex;
        }

        /**
         * Also text, and may be null or non-numeric.
         */
        public String getAge() {
            return age;
        }

        public String getCity() {
            return city;
        }

        public String getArea() {
            return area;
        }

        public String getUser_sos_tel() {
            return user_sos_tel;
        }
    }
}
