// Stand-in for react-android's JNI-backed WritableNativeMap, which cannot load off a device: a plain Java map.
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {}
