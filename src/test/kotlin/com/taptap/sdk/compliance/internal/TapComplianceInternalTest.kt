/*
 * Runs activities in Robolectric and advances its clock to check when play time accrues.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.core.TapTapSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TapComplianceInternalTest {

    private fun play(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    @Test
    fun playTimeCountsOnlyBetweenForegroundAndBackground() {
        TapTapSdk.init(RuntimeEnvironment.getApplication(), "http://localhost/")
        // Play time is process-wide, so only its rise counts.
        val before = TapComplianceInternal.playTime
        play(5)
        val first = Robolectric.buildActivity(Activity::class.java).create().start()
        play(30)
        val second = Robolectric.buildActivity(Activity::class.java).create().start()
        play(30)
        first.stop()
        // One activity is still started, and a running clock isn't counted yet.
        assertEquals(before, TapComplianceInternal.playTime)
        second.stop()
        play(100)
        // The total rises by 30 s plus 30 s between the first start and the last stop; the 5 s
        // before and the 100 s after add nothing.
        assertEquals(before + 60_000, TapComplianceInternal.playTime)
    }
}
