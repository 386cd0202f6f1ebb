/*
 * Tests how the loader manager registers its view model in a ViewModelStore, and that an extras
 * copy owns a separate map.
 */
package app.loader

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStore
import app.extras.Extras
import app.extras.ExtrasCopy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoaderExtrasTest {
    @Test
    fun loaderManagerKeepsItsViewModelInTheStore() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).get()
        val store = ViewModelStore()
        val manager = LoaderManagerImpl(activity, store)
        // A second manager on the same store adds no second key, so the store still holds one
        // entry.
        LoaderManagerImpl(activity, store)
        assertEquals(setOf("androidx.lifecycle.ViewModelProvider.DefaultKey:app.loader.LoaderViewModel"), store.keys())
        // toString names the manager and its activity, each by a hex identity.
        assertTrue(manager.toString().matches(Regex("LoaderManager\\{\\p{XDigit}+ in FragmentActivity\\{\\p{XDigit}+}}")))
        // No loaders were started, so clearing the empty map passes.
        store.clear()
    }

    @Test
    fun extrasCopyDoesNotShareItsMap() {
        val source = object : Extras() {}
        source.values["a"] = 1
        val copy = ExtrasCopy(source)
        // Writing to the copy leaves the source map unchanged.
        copy.values["b"] = 2
        assertEquals(mapOf("a" to 1, "b" to 2), copy.values)
        assertEquals(mapOf("a" to 1), source.values)
    }
}
