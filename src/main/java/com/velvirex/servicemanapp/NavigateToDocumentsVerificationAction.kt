/*
 * Returns a lambda that opens the documents_verification route.
 */
package com.velvirex.servicemanapp

import androidx.navigation.NavHostController

fun navigateToDocumentsVerificationAction(navController: NavHostController): () -> Unit =
    { navController.navigate("documents_verification") }
