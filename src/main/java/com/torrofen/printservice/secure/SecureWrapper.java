/*
 * Tracks whether the app may run while the secure library mode is on, and drives that library only
 * through reflection. The mode is fixed at class load from PrintersManager.getSecureMode, and
 * authorized starts true only in unsecured mode. initGd registers a proxy state listener and then
 * initializes the library for the given activity. The listener's authorization, lock and wipe
 * calls update the authorized flag and are forwarded to the caller's SecurityCallback.
 */
package com.torrofen.printservice.secure;

import android.app.Activity;

import com.torrofen.printservice.PrintersManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SecureWrapper {
	public interface SecurityCallback {
		void onAuthorized();

		void onLocked();

		void onWiped();
	}

	private static Object gdInstance;

	enum Wrapper {
		UNSECURED, GOOD_DYNAMICS
	}

	private static final Wrapper mode = PrintersManager.getSecureMode().equals("gd") ? Wrapper.GOOD_DYNAMICS : Wrapper.UNSECURED;

	/**
	 * In secure mode this stays false until the listener receives onAuthorized.
	 */
	private static boolean authorized = mode.equals(Wrapper.UNSECURED);

	public static void initGd(final Activity activity, final SecurityCallback callback) {
		// A one-element array lets the anonymous handler record that onAuthorized was already
		// delivered, which stops the later checks from calling it a second time.
		final boolean[] notified = { false };

		try {
			InvocationHandler controlHandler = new InvocationHandler() {

				@Override
				public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable {
					// Object methods are answered here with identity hash and identity equality,
					// so the proxy behaves consistently when the library stores or compares it.
					if (method.getName().equals("hashCode")) {
						return new Integer(System.identityHashCode(proxy));
					} else if (method.getName().equals("equals")) {
						return (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);
					} else if (method.getName().equals("toString")) {
						return proxy.getClass().getName() + "@" + Integer.toHexString(proxy.hashCode());
					} else if (method.getName().equals("onAuthorized")) {
						authorized = true;
						notified[0] = true;
						if (callback != null) {
							callback.onAuthorized();
						}
						return null;
					} else if (method.getName().equals("onLocked")) {
						authorized = false;
						if (callback != null) {
							callback.onLocked();
						}
						return null;
					} else if (method.getName().equals("onUpdateConfig")) {
						return null;
					} else if (method.getName().equals("onUpdatePolicy")) {
						return null;
					} else if (method.getName().equals("onUpdateServices")) {
						return null;
					} else if (method.getName().equals("onWiped")) {
						authorized = false;
						if (callback != null) {
							callback.onWiped();
						}
						return null;
					}

					return null;
				}
			};

			Class<?> cGDAndroid = Class.forName("com.good.gd.GDAndroid");
			Method m = cGDAndroid.getMethod("getInstance");
			Class<?> cGDStateListener = Class.forName("com.good.gd.GDStateListener");

			Object listener = Proxy.newProxyInstance(cGDStateListener.getClassLoader(), // loader
					new Class[] { cGDStateListener }, // interfaces
					controlHandler); // handler

			gdInstance = m.invoke(null);
			Method m2 = cGDAndroid.getMethod("setGDStateListener", cGDStateListener);
			m2.invoke(gdInstance, listener);

			Method m3 = cGDAndroid.getMethod("activityInit", Activity.class);
			m3.invoke(gdInstance, activity);

			// Covers the case where authorized is already true but the listener did not fire
			// during activityInit.
			if (authorized && (callback != null) && !notified[0]) {
				notified[0] = true;
				callback.onAuthorized();
			}
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}

		// Also reached after a reflection failure. In unsecured mode, where authorized starts
		// true, the callback still receives onAuthorized even when the library classes are absent.
		if (authorized && (callback != null) && !notified[0]) {
			callback.onAuthorized();
		}
	}

	public static boolean isGoodDynamics() {
		return mode.equals(Wrapper.GOOD_DYNAMICS);
	}
}
