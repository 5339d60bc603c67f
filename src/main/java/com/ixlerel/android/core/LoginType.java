/*
 * Login types; PlatformData stores a constant's upper-cased name as its platform string.
 */
package com.ixlerel.android.core;

public enum LoginType {
    None,
    Google,
    Facebook,
    Guest
}
