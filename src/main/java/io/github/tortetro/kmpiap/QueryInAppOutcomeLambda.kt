/*
 * Turns a suspending in-app product query into a suspend function of a CoroutineScope, whose
 * Result comes from passing the query to collectProductQueryOutcomesCapture.
 */
package io.github.tortetro.kmpiap

import kotlinx.coroutines.CoroutineScope

internal class QueryInAppOutcomeLambda(
    private val queryInApp: suspend () -> ProductQueryOutcome,
) : suspend (CoroutineScope) -> Result<ProductQueryOutcome> {
    override suspend fun invoke(scope: CoroutineScope): Result<ProductQueryOutcome> =
        collectProductQueryOutcomesCapture(queryInApp)
}
