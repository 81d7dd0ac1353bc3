/*
 * Builds the serviceman wallet screen in Compose. It has a white top bar, the bottom navigation,
 * an auto-advancing pager of virtual cards with indicator dots, an eight-action grid and a
 * horizontal row of loan offers. Card and loan data come from the view model's cards and
 * loanOffers flows, collected as Compose state, so any new emission recomposes the matching
 * section. Action taps only hand a route string to onNavigate, and the caller decides where to go.
 * Each card page keeps its own toggle for showing the full number and CVV.
 */
package com.velvirex.servicemanapp.ui.home

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.models.LoanOffer
import com.velvirex.servicemanapp.models.VirtualCard
import com.velvirex.servicemanapp.ui.components.ServiceManProfileAvatar
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange
import com.velvirex.servicemanapp.ui.theme.PrimaryOrangeDark
import com.velvirex.servicemanapp.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Entry composable for the wallet. The three navigation callbacks are passed to the bottom bar,
 * and onBackClick to the top bar's back button. The view model defaults to the one scoped to the
 * current ViewModelStoreOwner.
 */
@Composable
fun ServiceManWalletScreen(
    onBackClick: () -> Unit,
    onHomeClick: () -> Unit = {},
    onOrdersClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onNavigate: (String) -> Unit = {},
    viewModel: WalletViewModel = viewModel()
) {
    // collectAsState subscribes for as long as this composable is in composition, and each emitted
    // list triggers recomposition of the readers below.
    val cards by viewModel.cards.collectAsState()
    // Keyed on Unit, so loadData runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadData() } // the balance may have changed on the screens it opened
    val loans by viewModel.loanOffers.collectAsState()

    // In preview/edit mode no real window exists, so the status bar code is skipped there.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the white status bar with dark
        // icons is applied again after each recomposition.
        SideEffect {
            // view.context may be a ContextWrapper around the Activity, so the chain of base
            // contexts is unwrapped to reach the window owner.
            val activity = view.context.let { context ->
                var currentContext: Context? = context
                // The loop stops at the first Activity or at the first context that is not a
                // wrapper. In the second case the safe cast yields null and the window is left
                // untouched.
                while (currentContext is ContextWrapper && currentContext !is Activity) {
                    currentContext = currentContext.baseContext
                }
                currentContext as? Activity
            }
            activity?.window?.let { window ->
                window.statusBarColor = Color.White.toArgb()
                // Light status bar appearance switches the system icons to dark so they stay
                // visible on the white bar.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
            }
        }
    }

    // The Scaffold's inner padding is applied to the scrolling column, so content never sits under
    // the top bar or the bottom navigation.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(75.dp)
                    .background(Color.White)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and label sit together inside one TextButton, so the whole pair shares one
                // click target.
                TextButton(onClick = onBackClick) {
                    BackArrowIcon(modifier = Modifier, tint = Color.Black)
                    Text("Back", color = Color.Black)
                }
                // weight(1f) gives the title all width between the back button and the avatar, so
                // it is centred in that gap rather than on the screen.
                Text(
                    text = "My Wallet",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1E293B),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center
                )
                ServiceManProfileAvatar(size = 32.dp, borderWidth = 1.dp)
            }
        },
        bottomBar = {
            ServiceManBottomNav(
                selected = "Wallet",
                onHomeClick = onHomeClick,
                onOrdersClick = onOrdersClick,
                onWalletClick = {},
                onSettingsClick = onSettingsClick
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Merchant Card Display (Pager)
            if (cards.isNotEmpty()) {
                // pageCount is a lambda that reads cards.size when called, so the pager follows
                // changes in the list length. This state exists only while the list is non-empty.
                val pagerState = rememberPagerState(pageCount = { cards.size })

                // Auto-scroll logic
                LaunchedEffect(Unit) {
                    // The loop never ends by itself. It is cancelled, at the suspended delay or
                    // animation, when this effect leaves composition, for example when cards
                    // becomes empty.
                    while (true) {
                        delay(3000)
                        // Wraps around at the end. With 3 cards the pages go 0 → 1 → 2 → 0, and
                        // with a single card the target is always 0.
                        val nextPage = if (pagerState.currentPage < cards.size - 1) {
                            pagerState.currentPage + 1
                        } else {
                            0
                        }
                        // animateScrollToPage suspends until the scroll finishes, so the next
                        // 3-second wait starts only after the page has settled.
                        pagerState.animateScrollToPage(nextPage)
                    }
                }

                // Horizontal content padding of 24dp leaves the edges of the neighbouring cards
                // visible beside the current one.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .height(230.dp)
                        .padding(top = 10.dp),
                    contentPadding = PaddingValues(horizontal = 24.dp),
                    pageSpacing = 16.dp
                ) { page ->
                    val card = cards[page]
                    // The card composable detects taps only, so horizontal drags still reach the
                    // pager.
                    MerchantVirtualCardItem(card = card)
                }

                // Indicator Dots
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One dot per card. currentPage is observable state, so the highlighted dot
                    // moves when the pager settles on a new page, whether by auto-scroll or by
                    // swipe.
                    repeat(cards.size) { iteration ->
                        val isSelected = pagerState.currentPage == iteration
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(if (isSelected) PrimaryOrange else Color.LightGray)
                        )
                    }
                }
            }

            // Not inside the cards check, so this gap and everything below render even with no
            // cards.
            Spacer(modifier = Modifier.height(16.dp))

            // Actions Grid
            WalletActionsGrid(onNavigate)

            // Loan Module
            Text(
                "Loan Module",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 15.dp),
                color = Color(0xFF1F2937)
            )
            // A fixed height gives the loan cards, which use fillMaxHeight, a bounded height
            // inside the vertically scrolling column.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.height(140.dp)
            ) {
                // An empty loans list leaves a blank 140dp strip under the heading.
                items(loans) { loan ->
                    MerchantLoanOfferCard(loan = loan)
                }
            }

            // Bottom gap so the last row can scroll clear of the navigation bar area.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

/**
 * Draws one card page. The gradient is picked from the card name, and a tap toggles between masked
 * and full details. showDetails lives only as long as this page's composition.
 */
@Composable
private fun MerchantVirtualCardItem(card: VirtualCard) {
    // Shared state for the whole card zone
    var showDetails by remember { mutableStateOf(false) }

    // Gradient Logic based on card name
    val cardGradient = when (card.name) {
        "DIAMOND" -> Brush.linearGradient(
            colors = listOf(
                Color(0xFFB9F2FF),
                Color(0xFF89CFF0),
                Color(0xFF0096FF)
            )
        )
        "PLATINUM" -> Brush.linearGradient(
            colors = listOf(
                Color(0xFF1A1A1A),
                Color(0xFF333333),
                Color(0xFF000000)
            )
        )
        "TITANIUM" -> Brush.linearGradient(
            colors = listOf(
                Color(0xFF71797E),
                Color(0xFF4A4A4A),
                Color(0xFF1C1C1C)
            )
        )
        "GOLD" -> Brush.linearGradient(
            colors = listOf(
                Color(0xFFFFD700),
                Color(0xFFFFA500),
                Color(0xFFB8860B)
            )
        )
        "COPPER" -> Brush.linearGradient(
            colors = listOf(
                Color(0xFFB87333),
                Color(0xFFCD7F32),
                Color(0xFF8B4513)
            )
        )
        else -> Brush.linearGradient(
            colors = listOf(
                PrimaryOrange,
                PrimaryOrangeDark,
                Color(0xFF8B4513)
            )
        )
    }

    // pointerInput is keyed on Unit, so the tap detector is installed once and keeps working
    // across recompositions because it only flips remembered state.
    Card(
        modifier = Modifier.fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { showDetails = !showDetails } // a tap, not the start of a swipe
                )
            },
        shape = RoundedCornerShape(24.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        // The gradient fills the whole card behind the text column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cardGradient),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.padding(24.dp).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A null name falls back to the bare prefix. The gradient above likewise uses its
                // default branch for null or unlisted names, since the match is exact and
                // case-sensitive.
                Text(
                    text = if (card.name != null) "MERCHANT ${card.name}" else "MERCHANT",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // balance is shown exactly as supplied. Only null falls back to the fixed zero
                // text.
                Text(
                    text = card.balance ?: "৳ 0.00",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold
                )

                // The weighted spacer takes the leftover height, pushing the number and validity
                // row to the bottom of the card.
                Spacer(modifier = Modifier.weight(1f))

                // Unmasked, the number is split into groups of four. For example, 1234567812345678
                // becomes "1234 5678 1234 5678", and a length not divisible by 4 leaves a shorter
                // last group. Masked, only the last four digits show, as "**** **** **** 5678". A
                // null number gives an empty string unmasked and a trailing blank after the stars
                // masked.
                val number = if (showDetails) {
                    card.cardNumber?.chunked(4)?.joinToString(" ") ?: ""
                } else {
                    "**** **** **** ${card.cardNumber?.takeLast(4) ?: ""}"
                }

                Text(
                    text = number,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 2.5.sp
                )

                Spacer(modifier = Modifier.height(4.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "VALID THRU: ${card.validThru ?: ""}",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // The right label shares the same toggle. It shows the CVV while details are
                    // visible, and the fixed "EARNINGS" caption otherwise.
                    Text(
                        text = if (showDetails) "CVV: ${card.cvv ?: ""}" else "EARNINGS",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Draws the quick-action grid. Each Triple holds the label, the icon resource and the route string
 * handed to onNavigate.
 */
@Composable
private fun WalletActionsGrid(onNavigate: (String) -> Unit) {
    val actions = listOf(
        Triple("Send", R.drawable.ic_send, "send_money"),
        Triple("Withdraw", R.drawable.ic_withdraw, "withdraw"),
        Triple("Pay", R.drawable.ic_nav_wallet, "payment"),
        Triple("Add money", R.drawable.ic_top_up_plus, "top_up_wallet"),
        Triple("Statement", R.drawable.ic_history_circle_arrow, "statement"),
        Triple("Limit", R.drawable.ic_check_rates, "limit"),
        Triple("Loan", R.drawable.ic_loan, "loan"),
        Triple("Scan", R.drawable.ic_qr_scanner, "qr_scan")
    )
    // At most four items per row, so the eight actions form two rows of four.
    FlowRow(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalArrangement = Arrangement.Top,
        maxItemsInEachRow = 4
    ) {
        // clickable comes before padding in the modifier chain, so the vertical padding is part of
        // the tap area.
        actions.forEach { action ->
            Column(
                modifier = Modifier.fillMaxWidth(0.25f) // 25% for 4 items
                    .clickable { onNavigate(action.third)
                                }
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF3F4F6)),
                    contentAlignment = Alignment.Center
                ) {
                    // contentDescription is null because the label Text below names the action.
                    Icon(
                        painterResource(id = action.second),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = PrimaryOrange
                    )
                }
                Text(
                    action.first,
                    fontSize = 11.sp,
                    color = Color(0xFF4B5563),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

/**
 * Draws one loan offer at a fixed 240dp width and the full height given by its parent, which is
 * 140dp in the wallet's LazyRow. Null fields show as empty text.
 */
@Composable
internal fun MerchantLoanOfferCard(loan: LoanOffer) {
    Card(
        modifier = Modifier.width(240.dp).fillMaxHeight(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF6F6)),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(loan.title ?: "", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1F2937))
                // The back icon is rotated 180° so it points forward as a chevron.
                Icon(
                    painterResource(id = R.drawable.ic_back),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = 180f },
                    tint = Color(0xFF9CA3AF)
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The three detail rows are stacked with 1dp between them.
            Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
                LoanInfoRow("EMI: ", loan.emi ?: "")
                LoanInfoRow("Interest: ", loan.interest ?: "")
                LoanInfoRow("Due: ", loan.dueDate ?: "")
            }
            // The weighted spacer pushes the Apply Now pill to the bottom of the card.
            Spacer(modifier = Modifier.weight(1f))
            // align(Alignment.End) is the Column scope's horizontal alignment, which puts the pill
            // in the bottom-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(15.dp))
                    .background(PrimaryOrange)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("Apply Now", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws a label and value side by side. The value is bold and darker so it stands out from the
 * secondary-coloured label.
 */
@Composable
private fun LoanInfoRow(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, fontSize = 12.sp, color = TextSecondary)
        Text(value, fontSize = 12.sp, color = Color(0xFF1F2937), fontWeight = FontWeight.Bold)
    }
}

/**
 * Shared back arrow with a "Back" description for accessibility. The caller supplies the tint and
 * optional modifier.
 */
@Composable
fun BackArrowIcon(modifier: Modifier = Modifier, tint: Color) {
    Icon(painterResource(R.drawable.ic_back), contentDescription = "Back", modifier = modifier, tint = tint)
}
