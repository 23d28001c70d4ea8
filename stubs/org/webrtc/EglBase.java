package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): the EGL context that
 * the renderers share. Nothing is drawn through it; a renderer shows frames once it is
 * initialised with a context.
 */
public class EglBase {
    /** The shared context handed to renderers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
