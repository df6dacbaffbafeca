/*
 * Turns a suspending subscription query into a suspend function of a CoroutineScope, whose Result
 * comes from passing that query to collectProductQueryOutcomesCapture.
 */
package io.github.tortetro.kmpiap

import kotlinx.coroutines.CoroutineScope

internal class QuerySubscriptionsOutcomeLambda(
    private val querySubscriptions: suspend () -> ProductQueryOutcome,
) : suspend (CoroutineScope) -> Result<ProductQueryOutcome> {
    override suspend fun invoke(scope: CoroutineScope): Result<ProductQueryOutcome> =
        collectProductQueryOutcomesCapture(querySubscriptions)
}
