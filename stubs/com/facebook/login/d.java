// Stand-in for the Facebook SDK's LoginManager under its obfuscated name d (d.c() = getInstance, d() = logOut).
package com.facebook.login;

public class d extends LoginManager {

    private d() {
    }
}
