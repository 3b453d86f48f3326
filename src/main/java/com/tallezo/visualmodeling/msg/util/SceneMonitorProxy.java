/*
 * Exposes an optional scene monitor through static methods that do nothing when it is missing. The
 * static initializer finds the monitor's singleton and its Method handles by reflection once. Each
 * public method then forwards through invokeMethod, which returns null when the monitor or method
 * is absent or the call throws. Callers therefore never see reflection errors, and isVisible
 * reports false.
 */
package com.tallezo.visualmodeling.msg.util;

import com.jme.renderer.Renderer;
import com.jme.scene.Node;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the SceneMonitor methods to display the current scene which MSG is displaying.
 * The SceneMonitor is accessed using reflection; if it is not available on the
 * classpath, all calls do nothing.
 *
 */
public class SceneMonitorProxy {

	/**
	 * Stays null if the class is not on the classpath or getMonitor fails. invokeMethod checks it,
	 * so every forwarded call becomes a no-op.
	 */
	private static Object monitor = null;
	// The Method objects are looked up once and stored so they are not rebuilt on every call
	private static Method mIsVisible;
	private static Method mRegisterNode_Node;
	private static Method mRegisterNode_ObjectString;
	private static Method mRenderViewer_Renderer;
	private static Method mSelectSceneObject_Object;
	private static Method mShowViewer_boolean;
	private static Method mUpdateViewer_float;
	
	static {
		// Initialize the methods and classes
		try {
			Class cSceneMonitor = Class.forName("com.acarter.scenemonitor.SceneMonitor");
			Method getMonitor = cSceneMonitor.getDeclaredMethod("getMonitor", (Class[]) null);
			// The instance is fetched before the method lookups. If a later lookup throws, that
			// field and every one after it stay null, and only calls through those fields are
			// skipped.
			monitor = getMonitor.invoke(null, (Object[]) null);
			mIsVisible = cSceneMonitor.getDeclaredMethod("isVisible", (Class[]) null);
			// getDeclaredMethod matches exact parameter types, so the two registerNode overloads
			// resolve to separate handles.
			mRegisterNode_Node = cSceneMonitor.getDeclaredMethod("registerNode", Node.class);
			mRegisterNode_ObjectString = cSceneMonitor.getDeclaredMethod("registerNode", Object.class, String.class);
			mRenderViewer_Renderer = cSceneMonitor.getDeclaredMethod("renderViewer", Renderer.class);
			mSelectSceneObject_Object = cSceneMonitor.getDeclaredMethod("selectSceneObject", Object.class);
			mShowViewer_boolean = cSceneMonitor.getDeclaredMethod("showViewer", boolean.class);
			mUpdateViewer_float = cSceneMonitor.getDeclaredMethod("updateViewer", float.class);
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	/**
	 * Exceptions from the target or from argument mismatch are swallowed and give a null result,
	 * as does a void target.
	 */
	private static Object invokeMethod(Method m, Object... args) {
		Object result = null;
		if (monitor != null) {
			if (m != null) {
				try {
					result = m.invoke(monitor, args);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
		return result;
	}
	
	public static boolean isVisible() {
		boolean result = false;
		// The null array passes no arguments, which matches the zero-parameter isVisible.
		Boolean resultObject = (Boolean)invokeMethod(mIsVisible, (Object[])null);
		if (resultObject != null) {
			result = resultObject.booleanValue();
		}
		return result;
	}
	
	public static void registerNode(Node node) {
		invokeMethod(mRegisterNode_Node, node);
	}
	
	public static void registerNode(Object object, String name) {
		invokeMethod(mRegisterNode_ObjectString, object, name);
	}
	
	public static void renderViewer(Renderer renderer) {
		invokeMethod(mRenderViewer_Renderer, renderer);
	}
	
	public static void selectSceneObject(Object object) {
		invokeMethod(mSelectSceneObject_Object, object);
	}
	
	public static void updateViewer(float tpf) {
		// tpf is boxed to Float, and Method.invoke unboxes it for the float parameter.
		invokeMethod(mUpdateViewer_float, tpf);
	}
	
	public static void showViewer(boolean state) {
		invokeMethod(mShowViewer_boolean, state);		
	}
}
