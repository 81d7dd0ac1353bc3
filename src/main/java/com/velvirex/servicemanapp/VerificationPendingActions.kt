package com.velvirex.servicemanapp

import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.ui.navigation.Screen

/** Verification Pending's back arrow: the previous screen. */
internal class VerificationPendingBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}

/** Verification Pending's "Done": the documents are in; on to Home. */
internal class VerificationPendingDone(private val navController: NavHostController) : () -> Unit {
    override fun invoke() = navigateHomeAction(navController)()
}

/** Verification Pending's "Cancel Application": signs out and returns to the start. */
internal class VerificationPendingCancel(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        RiderAuthRepository(navController.context).logout(false)
        navController.navigate(Screen.Welcome.route) { popUpTo(0) }
    }
}
