// Stand-in for the channel SDK (sign-in, pay, splash; not served): see Api.
package com.netease.yofun.external;

public enum GameEventType {
    ROLE_CREATE_SUCCESS,
    LOGIN_SUCCESS,
    ROLE_UPGRADE
}
