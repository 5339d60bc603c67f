/*
 * Plain mutable player record made of public fields and no methods. Its snake_case names match the
 * keys that PlatformData sends and reads.
 */
package com.ixlerel.android.core;

public class Player {
    public String id;
    public int aid;
    public long sid;
    public long pid;
    public long user_id;
    public String name;
    public String platform;
    public String locale;
    public String device_unique_identifier;
    public String register_time;
    public String last_update_time;
    public int permission;
    public int app_permission;
    public long free_gem;
    public long purchase_gem;
    public long gold;
    public String picture;
    public boolean is_pay;
}
