/*
 * Names the visual variants that AppButton accepts as its kind parameter.
 */
package com.dordatro.allhands.ui

enum class ButtonKind { Primary, Secondary, Danger, Ghost }
