/*
 * Mutable holder for a chat user's id, name, role and avatar. Role and avatar are marked
 * @Nullable, so callers of getUserRole() and getUserAvatar() should expect null; all four fields
 * stay null until their setters run.
 */
package com.bokecc.sdk.mobile.push.chat.model;

import android.support.annotation.Nullable;

/**
 *
 * 描述 用户model
 */

public class ChatUser {

    private String userId;
    private String userName;
    @Nullable
    private String userRole;
    @Nullable
    private String userAvatar;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
}
