/*
 * Callbacks for an action mode's life, each given its ModeHandle: create, prepare, item clicks,
 * then destroy.
 */
package actionmode

import android.view.Menu
import android.view.MenuItem

interface ActionModeCallback {
    fun onCreateMode(mode: ModeHandle, menu: Menu): Boolean

    fun onPrepareMode(mode: ModeHandle, menu: Menu): Boolean

    fun onItemClicked(mode: ModeHandle, item: MenuItem): Boolean

    fun onDestroyMode(mode: ModeHandle)
}
