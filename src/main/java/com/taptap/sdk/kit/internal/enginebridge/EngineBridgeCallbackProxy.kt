package com.taptap.sdk.kit.internal.enginebridge

/**
 * Calls into the game engine's C++ side. The engine implements these methods through JNI and
 * loads its own library; the SDK loads none.
 */
object EngineBridgeCallbackProxy {

    /**
     * The engine's dynamic event properties as a JSON object string, at the moment of the call.
     */
    @JvmStatic
    external fun nativeGetDynamicProperties(): String?
}
