/*
 * True only for GateFragment instances; null or anything else gives false.
 */
package tv.vhx.home

import tv.vhx.ui.access.GateFragment

object HomeActivityIsGateFragment : (Any?) -> Boolean {
    override fun invoke(candidate: Any?): Boolean {
        return candidate is GateFragment
    }
}
