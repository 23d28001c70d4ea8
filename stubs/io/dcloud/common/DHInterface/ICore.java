package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud H5 runtime (a host program that cannot be had here): the runtime's core,
 * and the listener that hears it come up (onCoreReady, then onCoreInitEnd) and stop.
 */
public interface ICore {
    interface ICoreStatusListener {
        void onCoreInitEnd(ICore core);

        void onCoreReady(ICore core);

        boolean onCoreStop();
    }
}
