// Stand-in for Android's system media session service, which Robolectric lacks: each session gets an
// in-process controller that hands transport controls to the session's callback and passes the
// session's metadata and playback state to the controllers' callbacks. Registered in
// src/test/resources/robolectric.properties.
package com.obvizo.v2.stubs;

import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends org.robolectric.shadows.ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        Object[] last = new Object[2]; // the session's metadata and playback state
        List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        Binder controllerBinder = new Binder();
        ISessionController controller = proxy(ISessionController.class, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return controllerBinder;
                case "getMetadata": return last[0];
                case "getPlaybackState": return last[1];
                case "registerCallback": return listeners.add((ISessionControllerCallback) args[1]);
                case "unregisterCallback": return listeners.remove(args[0]);
                default: return toSession(callback, method, args);
            }
        });
        Binder sessionBinder = new Binder();
        return proxy(ISession.class, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return sessionBinder;
                case "getController": return controller;
                case "setMetadata":
                    last[0] = args[0];
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onMetadataChanged((android.media.MediaMetadata) args[0]);
                    }
                    return null;
                case "setPlaybackState":
                    last[1] = args[0];
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onPlaybackStateChanged((android.media.session.PlaybackState) args[0]);
                    }
                    return null;
                // Every other session call, such as setActive, has no effect here, whereas
                // Android's system service records it.
                default: return null;
            }
        });
    }

    /** A controller call such as pause(pkg) reaches the session as onPause(pkg, pid, uid). */
    private static Object toSession(ISessionCallback callback, Method method, Object[] args) throws Exception {
        String name = method.getName().replaceFirst("^send", "");
        name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method target : ISessionCallback.class.getMethods()) {
            if (target.getName().equals(name) && args != null && args[0] instanceof String) {
                Object[] targetArgs = new Object[args.length + 2];
                targetArgs[0] = args[0];
                // Calls arrive with this process's own pid and uid, whereas Android's system
                // service passes the calling controller's.
                targetArgs[1] = Process.myPid();
                targetArgs[2] = Process.myUid();
                System.arraycopy(args, 1, targetArgs, 3, args.length - 1);
                return target.invoke(callback, targetArgs);
            }
        }
        return null;
    }

    private static <T> T proxy(Class<T> type, InvocationHandler answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, answer));
    }
}
