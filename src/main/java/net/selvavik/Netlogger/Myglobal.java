/*
 * Single eagerly created instance shared by the whole process, holding a context and the flag that
 * GpsService reads to decide whether gcmstart and gcmstop broadcast serverstart and serverstop.
 */
package net.selvavik.Netlogger;

import android.content.Context;

/**
 * アプリ全体で共有する状態(コンテキストとサーバ制御中かどうか)
 */
public class Myglobal {
    private static final Myglobal instance = new Myglobal();

    private Context context;
    private boolean serverContol = false;

    public static Myglobal getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setServerContol(boolean serverContol) {
        this.serverContol = serverContol;
    }

    public boolean getServerContol() {
        return serverContol;
    }
}
