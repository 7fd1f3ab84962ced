/*
 * Where ToastActivity places the window: bottom, top or center.
 */
package com.telnenor.api.toast;

public enum ToastGravity {
    BOTTOM,
    TOP,
    CENTER
}
