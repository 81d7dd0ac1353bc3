/*
 * Hosts the withdraw screen: back pops the stack, and a submitted withdrawal goes to blockchain
 * verification or to the send confirmation route.
 */
package com.velvirex.servicemanapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velvirex.servicemanapp.ui.home.WithdrawScreen

internal class WithdrawDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        WithdrawScreen({
            navController.popBackStack()
        }, { amount, accountNumber, accountName, isCrypto ->
            if (isCrypto) {
                // Crypto withdrawals carry only the amount; account number and name are left out
                // of this route.
                navController.navigate("blockchain_verify/$amount")
            } else {
                navController.navigate("send_confirm/$amount/${Uri.encode(accountNumber)}/${Uri.encode(accountName)}")
            }
        })
    }
}
