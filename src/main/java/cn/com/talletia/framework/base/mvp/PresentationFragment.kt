/*
 * Base fragment whose subclasses can claim the back press; by default they decline it.
 */
package cn.com.talletia.framework.base.mvp

import androidx.fragment.app.Fragment

/** Base of the app's page fragments: the page is offered the back press first. */
open class PresentationFragment : Fragment() {

    /**
     * The subclass's own simple class name, for log tags.
     */
    protected val TAG: String = javaClass.simpleName

    /** Returns true when the page handled the back press. */
    open fun onBackPressedSupport(): Boolean = false
}
