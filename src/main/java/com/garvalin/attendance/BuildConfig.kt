package com.garvalin.attendance

// Android's Gradle plugin would generate this class; the Maven build has it as source.
object BuildConfig {
    const val DEBUG = false
}
