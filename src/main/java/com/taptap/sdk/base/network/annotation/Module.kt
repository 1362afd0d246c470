package com.taptap.sdk.base.network.annotation

/**
 * Names the SDK module, and its version, that a network service belongs to.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Module(val name: String, val version: String)
