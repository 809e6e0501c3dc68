/*
 * Application subclass with no members, so it keeps the platform's default application behaviour.
 */
package com.privirex.game;

import android.app.Application;

public final class PriviRexApplication extends Application {
}
