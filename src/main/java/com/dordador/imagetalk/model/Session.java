/*
 * Holds a user's id, name, icon, email, phone and enabled flag and exposes them through Pictured.
 * The email serves as the display id, the phone as the picture and a private token as the full
 * path. The constructor leaves the token null until setFullPath is called.
 */
package com.dordador.imagetalk.model;

public final class Session implements Pictured {
    public String id;
    public String name;
    public String icon;
    public String email;
    public String phone;
    public boolean enabled;
    /**
     * Reachable only through getFullPath and setFullPath; null after construction.
     */
    private String token;

    public Session(String id_, String name_, String icon_, String email_, String phone_, boolean enabled_) {
        this.id = id_;
        this.name = name_;
        this.icon = icon_;
        this.email = email_;
        this.phone = phone_;
        this.enabled = enabled_;
    }

    @Override
    public final String getFullPath() {
        return token;
    }

    @Override
    public final String getDisplayId() {
        return email;
    }

    @Override
    public final String getPicture() {
        return phone;
    }

    @Override
    public final void setFullPath(String token_) {
        this.token = token_;
    }

}
