/*
 * Runs each test in a Robolectric sandbox whose class loader takes org.apache.http from the app's
 * class path, and closes the test's page once the test ends.
 */
package com.torletro.launch;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. The app brings its own Apache httpclient 4.5; android-all holds a
 * few legacy org.apache.http classes that would shadow it inside the sandbox, so that package comes
 * from the app's class path, as the legacy library the manifest asks for would on a device.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration, so only that one package changes and everything
        // else keeps Robolectric's instrumentation.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }

    /** The page the test started goes before the next test (Page.close, in the test's sandbox). */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Page is loaded through the test's sandbox loader; the runner lives outside the
            // sandbox, so a direct Page.close would reach a different copy of its static state.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Page.class.getName())
                    .getMethod("close").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Robolectric's own teardown runs even when closing the page fails.
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
