/*
 * Names the six pages; declaration order fixes each constant's ordinal and values() order.
 */
package com.dordatro.allhands.ui

enum class Page { Today, Chores, People, Rewards, File, About }
