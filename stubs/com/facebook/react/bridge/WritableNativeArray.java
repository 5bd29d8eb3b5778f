// Stand-in for react-android's JNI-backed WritableNativeArray, which cannot load off a device: a plain Java list.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {}
