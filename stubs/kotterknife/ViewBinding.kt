/*
 * Replacement for kotterknife's bindView (not served by any registry here), for androidx
 * Fragments: each read looks the view up by id in the fragment's current view.
 */
package kotterknife

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

/**
 * Unlike kotterknife's bindView, the found view is never cached.
 */
fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
    ReadOnlyProperty { fragment, property ->
        fragment.requireView().findViewById<V>(id)
            ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
    }
