/*
 * Holds a points count and a money amount in whole cents.
 */
package com.dordatro.allhands.data

data class Balance(val points: Int, val moneyCents: Int)
