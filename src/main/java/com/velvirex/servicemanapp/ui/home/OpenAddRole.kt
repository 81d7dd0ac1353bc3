/*
 * Starts AddMultipleRoleActivity with a bare intent, with no extras and no new-task flag, so the
 * context must be an Activity.
 */
package com.velvirex.servicemanapp.ui.home

import android.content.Context
import android.content.Intent

import com.velvirex.servicemanapp.activities.AddMultipleRoleActivity

internal class OpenAddRole(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, AddMultipleRoleActivity::class.java))
    }
}
