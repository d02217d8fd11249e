// Stands in for AnyVersion's NotifyStyle: hand the published version to the callback, or show it in a dialog.
package com.github.yoojia.anyversion;

public enum NotifyStyle {
    Callback, Dialog
}
