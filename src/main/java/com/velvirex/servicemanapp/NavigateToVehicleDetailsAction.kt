/*
 * Returns a lambda that opens the vehicle_details route.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavHostController

fun navigateToVehicleDetailsAction(navController: NavHostController): () -> Unit =
    { navController.navigate("vehicle_details") }
