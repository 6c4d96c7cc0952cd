/*
 * Stand-in for the vendor's common library (com.bokecc.common), which is not in the tree and not
 * served: keeps the application context the players hand it.
 */
package com.bokecc.common.application;

import android.content.Context;

public class ApplicationData {

    private static final ApplicationData INSTANCE = new ApplicationData();
    private Context context;

    public static ApplicationData getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
