/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's dragged-item type.
 */
package com.miui.home.dragdrop;

public interface IDragObject {
}
