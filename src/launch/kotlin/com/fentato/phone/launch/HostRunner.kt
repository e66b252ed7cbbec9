package com.fentato.phone.launch

import com.fentato.stubs.keystore.AndroidKeyStoreStub
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * The host's part of a Robolectric run: installs the Android Keystore stand-in inside the sandbox
 * before Robolectric creates the real FentatoApp (which opens its encrypted stores in onCreate).
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox.bootstrappedClass<Any>(AndroidKeyStoreStub::class.java).getMethod("install").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
