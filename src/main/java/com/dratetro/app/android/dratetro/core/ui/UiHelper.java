/*
 * Final, memberless class that declares no behaviour.
 */
package com.dratetro.app.android.dratetro.core.ui;

public final class UiHelper {
}
