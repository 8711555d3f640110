/*
 * Android Activity base class with an overridable, empty init method.
 */
package com.lanririo;

import android.app.Activity;

public class BaseActivity extends  Activity {

    /**
     * No-op here; only overrides do any work.
     */
    public void init(){};

}
