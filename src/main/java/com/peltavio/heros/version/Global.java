/*
 * Static reference to the MainActivity, read by ResManager and CustomWebView.
 */
package com.peltavio.heros.version;

import com.peltavio.heros.MainActivity;

public class Global {
    public static MainActivity main;
}
