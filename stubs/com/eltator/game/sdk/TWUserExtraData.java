package com.eltator.game.sdk;

/**
 * Stand-in for the game SDK's role data: it holds what the app sets.
 */
public class TWUserExtraData {
    public int dataType;
    public int userID;
    public String serverID;
    public String serverName;
    public String roleName;
    public String roleLevel;
    public String roleID;
    public String moneyNum;
    public String roleCreateTime;
    public String guildId;
    public String guildName;
    public String guildLevel;
    public String guildLeader;
    public String power;
    public String professionid;
    public String profession;
    public String gender;
    public int professionroleid;
    public String professionrolename;
    public String vip;
    public int guildroleid;
    public String guildrolename;
    public String roleGradeUTime;
    public String balance;

    public void setDataType(int dataType) { this.dataType = dataType; }
    public void setUserID(int userID) { this.userID = userID; }
    public void setServerID(String serverID) { this.serverID = serverID; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; }
    public void setRoleID(String roleID) { this.roleID = roleID; }
    public void setMoneyNum(String moneyNum) { this.moneyNum = moneyNum; }
    public void setRoleCreateTime(String roleCreateTime) { this.roleCreateTime = roleCreateTime; }
    public void setGuildId(String guildId) { this.guildId = guildId; }
    public void setGuildName(String guildName) { this.guildName = guildName; }
    public void setGuildLevel(String guildLevel) { this.guildLevel = guildLevel; }
    public void setGuildLeader(String guildLeader) { this.guildLeader = guildLeader; }
    public void setPower(String power) { this.power = power; }
    public void setProfessionid(String professionid) { this.professionid = professionid; }
    public void setProfession(String profession) { this.profession = profession; }
    public void setGender(String gender) { this.gender = gender; }
    public void setProfessionroleid(int professionroleid) { this.professionroleid = professionroleid; }
    public void setProfessionrolename(String professionrolename) { this.professionrolename = professionrolename; }
    public void setVip(String vip) { this.vip = vip; }
    public void setGuildroleid(int guildroleid) { this.guildroleid = guildroleid; }
    public void setGuildrolename(String guildrolename) { this.guildrolename = guildrolename; }
    public void setRoleGradeUTime(String roleGradeUTime) { this.roleGradeUTime = roleGradeUTime; }
    public void setBalance(String balance) { this.balance = balance; }
}
