package app.palm

import kotlin.jvm.internal.Ref

/**
 * Runs a block exactly once. Subsequent invocations are no-ops.
 */
class RunOnceAction(
    private val flag: Ref.BooleanRef,
    private val block: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the block runs, so a block that throws or re-enters is not run
        // again.
        if (!flag.element) {
            flag.element = true
            block()
        }
    }
}
