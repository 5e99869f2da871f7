/*
 * Parses the order JSON into string fields the same way ExtendData does, so the payment code reads
 * fields instead of keys. A malformed string is logged with its text and yields an instance whose
 * fields are all "", so parse never throws.
 */
package my.alvinex.common.version;

import org.json.JSONObject;

import my.alvinex.common.util.Logger;

/**
 * An order as the game passes it to pay(json); each key is named as its field. Keys that are
 * missing read as "".
 */
public final class PayInfo {
    public String extension;
    public String price;
    public String productId;
    public String productName;
    public String roleId;
    public String roleLevel;
    public String roleName;
    public String serverId;
    public String serverName;
    public String vip;

    public static PayInfo parse(String json) {
        PayInfo info = new PayInfo();
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            Logger.error("支付参数解析失败 " + json, e);
            o = new JSONObject();
        }
        info.extension = o.optString("extension");
        // Kept as text: a numeric price such as 6 reads as "6", and no conversion to a number
        // happens here.
        info.price = o.optString("price");
        info.productId = o.optString("productId");
        info.productName = o.optString("productName");
        info.roleId = o.optString("roleId");
        info.roleLevel = o.optString("roleLevel");
        info.roleName = o.optString("roleName");
        info.serverId = o.optString("serverId");
        info.serverName = o.optString("serverName");
        info.vip = o.optString("vip");
        return info;
    }
}
