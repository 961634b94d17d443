// Stand-in for the mix-SDK host's game data: the role that the game reports.
package com.fast.mixsdk.model.user;

public class FastGameData {
  private final String roleID;
  private final String roleName;
  private final int roleLevel;
  private final String serverID;
  private final String serverName;

  public FastGameData(String roleID, String roleName, int roleLevel, String serverID,
      String serverName) {
    this.roleID = roleID;
    this.roleName = roleName;
    this.roleLevel = roleLevel;
    this.serverID = serverID;
    this.serverName = serverName;
  }

  @Override
  public String toString() {
    return "FastGameData{roleID=" + roleID + ", roleName=" + roleName + ", roleLevel=" + roleLevel
        + ", serverID=" + serverID + ", serverName=" + serverName + "}";
  }
}
