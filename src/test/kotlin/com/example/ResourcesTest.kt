/*
 * Checks under Robolectric that the resource table loads and that the app name and the Firestore
 * database id strings resolve to the expected committed values.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun resourceTableLoadsWithTheCommittedIds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("SoluHogar", context.getString(R.string.app_name))
        assertEquals("(default)", context.getString(R.string.firestore_database_id))
    }
}
