package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the host activity's
 * events that EntryProxy.onActivityExecute hands on to the running apps.
 */
public interface ISysEventListener {
    enum SysEventType { onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult }
}
