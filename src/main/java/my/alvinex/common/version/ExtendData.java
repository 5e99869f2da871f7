/*
 * Turns the role JSON string into an object of public fields, reading each key once with optInt or
 * optString. A malformed string is logged and treated like an empty object, so parse never throws
 * and never returns null. Every field is a String except type.
 */
package my.alvinex.common.version;

import org.json.JSONObject;

import my.alvinex.common.util.Logger;

/**
 * Role data as the game passes it to submitExtendData(json); each key is named as its field.
 * Keys that are missing read as "" (type as 0).
 */
public final class ExtendData {
    public int type;
    public String serverId;
    public String serverName;
    public String roleName;
    public String roleLevel;
    public String roleId;
    public String moneyNum;
    public String roleCreateTime;
    public String guildId;
    public String guildName;
    public String guildLevel;
    public String guildLeader;
    public String power;
    public String professionId;
    public String profession;
    public String gender;
    public String professionRoleId;
    public String professionRoleName;
    public String vip;
    public String roleGradeUTime;

    public static ExtendData parse(String json) {
        ExtendData d = new ExtendData();
        JSONObject o;
        try {
            // Any exception, not only JSONException, takes the fallback below.
            o = new JSONObject(json);
        } catch (Exception e) {
            Logger.error("角色数据解析失败 " + json, e);
            o = new JSONObject();
        }
        // optInt also converts numeric text, so "type":"3" gives 3, while a value that is not a
        // number gives 0.
        d.type = o.optInt("type");
        // optString turns non-string values into their text, so "serverId":101 reads as "101".
        // Fields such as roleLevel can therefore arrive as numbers or as strings alike.
        d.serverId = o.optString("serverId");
        d.serverName = o.optString("serverName");
        d.roleName = o.optString("roleName");
        d.roleLevel = o.optString("roleLevel");
        d.roleId = o.optString("roleId");
        d.moneyNum = o.optString("moneyNum");
        d.roleCreateTime = o.optString("roleCreateTime");
        d.guildId = o.optString("guildId");
        d.guildName = o.optString("guildName");
        d.guildLevel = o.optString("guildLevel");
        d.guildLeader = o.optString("guildLeader");
        d.power = o.optString("power");
        d.professionId = o.optString("professionId");
        d.profession = o.optString("profession");
        d.gender = o.optString("gender");
        d.professionRoleId = o.optString("professionRoleId");
        d.professionRoleName = o.optString("professionRoleName");
        d.vip = o.optString("vip");
        d.roleGradeUTime = o.optString("roleGradeUTime");
        return d;
    }
}
