/*
 * Holds a reply made of six named string lists, grouped in one nested ListsDTO that sits next to
 * whatever BaseData carries. Each list is set and read whole through its own accessor pair. A
 * group the data leaves out stays null rather than becoming an empty list.
 */
package com.eltator.gamesdk.net.model;

import java.util.List;

/**
 * 备用域名解析
 */
public class BackupDomainUrlBean extends BaseData {

    /**
     * Null until setLists is called, so a caller reading one group must check both this object and
     * the chosen list for null.
     */
    private ListsDTO lists;

    public ListsDTO getLists() {
        return lists;
    }

    public void setLists(ListsDTO lists) {
        this.lists = lists;
    }

    public static class ListsDTO {
        private List<String> apisdk;//sdk域名
        private List<String> pay;//支付域名
        private List<String> gdtapi;//GDT域名
        private List<String> www;//官网域名
        private List<String> msdk;
        private List<String> userlg;

        public List<String> getApisdk() {
            return apisdk;
        }

        public void setApisdk(List<String> apisdk) {
            this.apisdk = apisdk;
        }

        public List<String> getPay() {
            return pay;
        }

        public void setPay(List<String> pay) {
            this.pay = pay;
        }

        public List<String> getGdtapi() {
            return gdtapi;
        }

        public void setGdtapi(List<String> gdtapi) {
            this.gdtapi = gdtapi;
        }

        public List<String> getWww() {
            return www;
        }

        public void setWww(List<String> www) {
            this.www = www;
        }

        public List<String> getMsdk() {
            return msdk;
        }

        public void setMsdk(List<String> msdk) {
            this.msdk = msdk;
        }

        public List<String> getUserlg() {
            return userlg;
        }

        public void setUserlg(List<String> userlg) {
            this.userlg = userlg;
        }
    }
}
