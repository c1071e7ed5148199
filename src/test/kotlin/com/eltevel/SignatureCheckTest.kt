/*
 * The class does not extend AppTest, so the application keeps its lifecycle callbacks and a
 * freshly created MainActivity is expected to be finishing at once; stopKoin after each test
 * clears the global Koin context.
 */
package com.eltevel

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignatureCheckTest {

    @After
    fun stopApp() {
        stopKoin()
    }

    @Test
    fun activityOfAnAppNotSignedWithTheReleaseCertificateFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
    }
}
