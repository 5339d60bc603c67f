// Stand-in for Google Play services' Scope (served only as an Android AAR that needs Google Play
// services at run time): an OAuth scope, named by its URI.
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * Drops the URI, unlike Play services, which keeps it for getScopeUri.
     */
    public Scope(String scopeUri) {
    }
}
