/*
 * Outcome of a change: Ok carries a HouseholdFile, Err an error string.
 */
package com.dordatro.allhands.data

sealed class MutateResult {
    data class Ok(val file: HouseholdFile) : MutateResult()
    data class Err(val error: String) : MutateResult()
}
