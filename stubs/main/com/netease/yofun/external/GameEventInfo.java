// Stand-in for the channel SDK (sign-in, pay, splash; not served): see Api.
package com.netease.yofun.external;

/**
 * A game event for the SDK's records, made through its builder.
 */
public class GameEventInfo {
    private final GameEventInfoBuilder mValues;

    private GameEventInfo(GameEventInfoBuilder values) {
        mValues = values;
    }

    @Override
    public String toString() {
        return mValues.eventType + " role=" + mValues.roleId + "/" + mValues.roleName + " level=" + mValues.roleLevel
                + " server=" + mValues.serverId + "/" + mValues.serverName + " roleType=" + mValues.roleType
                + " party=" + mValues.partyName + " power=" + mValues.powerNum + " vip=" + mValues.gameVipLevel
                + " money=" + mValues.gameMoney;
    }

    public static class GameEventInfoBuilder {
        private GameEventType eventType;
        private String roleId;
        private String roleName;
        private int roleLevel;
        private String serverId;
        private String serverName;
        private String roleType;
        private String partyName;
        private long powerNum;
        private int gameVipLevel;
        private long gameMoney;

        public GameEventInfoBuilder eventType(GameEventType value) {
            eventType = value;
            return this;
        }

        public GameEventInfoBuilder roleId(String value) {
            roleId = value;
            return this;
        }

        public GameEventInfoBuilder roleName(String value) {
            roleName = value;
            return this;
        }

        public GameEventInfoBuilder roleLevel(int value) {
            roleLevel = value;
            return this;
        }

        public GameEventInfoBuilder serverId(String value) {
            serverId = value;
            return this;
        }

        public GameEventInfoBuilder serverName(String value) {
            serverName = value;
            return this;
        }

        public GameEventInfoBuilder roleType(String value) {
            roleType = value;
            return this;
        }

        public GameEventInfoBuilder partyName(String value) {
            partyName = value;
            return this;
        }

        public GameEventInfoBuilder powerNum(long value) {
            powerNum = value;
            return this;
        }

        public GameEventInfoBuilder gameVipLevel(int value) {
            gameVipLevel = value;
            return this;
        }

        public GameEventInfoBuilder gameMoney(long value) {
            gameMoney = value;
            return this;
        }

        public GameEventInfo build() {
            return new GameEventInfo(this);
        }
    }
}
