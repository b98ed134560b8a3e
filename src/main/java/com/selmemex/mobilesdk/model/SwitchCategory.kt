/*
 * Category data for a switch, where only isTurned can change after construction.
 */
package com.selmemex.mobilesdk.model

data class SwitchCategory  (val id:Int,val name:String?, val iconResource:Int, var isTurned:Boolean, val showSwitch:Boolean, val type: Int,val isCustom:Boolean =false,val isLocked:Boolean = false)
