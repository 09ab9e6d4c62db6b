/*
 * Host stand-in (see host/TargetProcess.java) for the reason the launcher gives when it closes the
 * long-press shortcut menu.
 */
package com.miui.home.state.api;

public class CancelShortcutMenuReason {
}
