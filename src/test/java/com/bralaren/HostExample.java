/*
 * Runs one DeviceUtils bridge method from the command line under Robolectric. It builds the module
 * through DeviceUtilsPackage, turns the -Dargs JSON array into bridge arguments, appends a
 * printing promise, and reflectively invokes the matching @ReactMethod.
 */
package com.bralaren;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's example: does a host app's part, then calls the @ReactMethod named by -Dmethod
 * with the JSON array -Dargs, as the app's JavaScript would, and prints what its promise answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NativeModule module = new DeviceUtilsPackage().createNativeModules(context).get(0);
        List<Object> args = new ArrayList<>();
        for (Object arg : JSON.parseArray(System.getProperty("args", "[]"))) {
            // Nested JSON arrays become JavaOnlyArray so they fit ReadableArray parameters;
            // numbers and strings pass through as parsed.
            args.add(arg instanceof List ? JavaOnlyArray.from((List) arg) : arg);
        }
        // The promise goes last, where the module's methods take it, and it prints the outcome
        // instead of asserting on it.
        args.add(new PromiseImpl(
                answer -> System.out.println("resolved: " + Arrays.deepToString(answer)),
                error -> System.out.println("rejected: " + Arrays.deepToString(error))));
        for (Method method : module.getClass().getMethods()) {
            // Every public @ReactMethod with that name is invoked; if -Dmethod is unset, no name
            // matches and nothing runs.
            if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(System.getProperty("method"))) {
                method.invoke(module, args.toArray());
            }
        }
    }
}
