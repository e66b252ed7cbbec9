/*
 * Picks the root screen from the auth session's state, keeps the navigation back stack in line
 * with it, hosts every app destination in one NavHost, and draws call UI above all of it. Each
 * change to the auth state re-runs three effects: one resets the stack to the root route, one
 * starts or stops chat realtime, and one opens a pending deep-link conversation once
 * authenticated. One CallViewModel is shared by the dialer destination and the incoming-call and
 * call-screen overlays. The unread total feeds both the home screen and the bottom bar.
 */
package com.fentato.phone.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fentato.phone.AppContainer
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.presentation.components.FentatoSplash
import com.fentato.phone.presentation.screens.CallScreen
import com.fentato.phone.presentation.screens.ChatScreen
import com.fentato.phone.presentation.screens.ConversationsScreen
import com.fentato.phone.presentation.screens.DevicesScreen
import com.fentato.phone.presentation.screens.DialerScreen
import com.fentato.phone.presentation.screens.HomeScreen
import com.fentato.phone.presentation.screens.IncomingCallOverlay
import com.fentato.phone.presentation.screens.LoginScreen
import com.fentato.phone.presentation.screens.NewChatScreen
import com.fentato.phone.presentation.screens.OfflineScreen
import com.fentato.phone.presentation.screens.ProfileScreen
import com.fentato.phone.presentation.screens.RegisterScreen

/** Maps the auth state to the root screen. */
private fun rootDestinationFor(state: AuthState): String = when (state) {
    // Loading still needs a concrete route for the NavHost start; the splash drawn further down
    // covers the login screen until the state settles.
    AuthState.Loading -> Routes.LOGIN
    AuthState.LoggedOut -> Routes.LOGIN
    AuthState.Offline -> Routes.OFFLINE
    is AuthState.Authenticated -> Routes.HOME
}

/**
 * FentatoNavHost - routing by auth state. The NavController only
 * lives in the composition, so the deep link's conversationId is captured
 * here and consumed once authenticated.
 */
@Composable
fun FentatoNavHost(container: AppContainer, modifier: Modifier = Modifier, initialConversationId: String? = null) {
    val nav = rememberNavController()
    val authState by container.authSession.state.collectAsState()

    // Created outside the NavHost, so it belongs to the enclosing ViewModel owner rather than to a
    // back stack entry, and the same instance reaches DialerScreen and both call overlays.
    val callViewModel: CallViewModel = viewModel { CallViewModel(container.linphoneManager, container.sipSession) }
    val callState by callViewModel.uiState.collectAsState()
    val incomingVisible by callViewModel.incomingVisible.collectAsState()
    val callScreenVisible by callViewModel.callScreenVisible.collectAsState()
    // Same scoping as the call model, so the unread total survives moving between destinations.
    val unread: FentatoUnreadViewModel = viewModel { FentatoUnreadViewModel(container) }
    val unreadTotal by unread.unreadTotal.collectAsState()

    // Saved with the screen, so a rotation that restores the back stack does not route it again.
    var routedTo by rememberSaveable { mutableStateOf<String?>(null) }
    // Trace: Loading gives LOGIN, routedTo goes from null to LOGIN, and since LOGIN is already the
    // start route nothing navigates; Authenticated then gives HOME, which differs from LOGIN, so
    // the stack is rebuilt at HOME.
    LaunchedEffect(authState) {
        val target = rootDestinationFor(authState)
        // Comparing with the last routed target rather than the current route means that a
        // re-emitted state with the same root leaves a user who has moved from HOME into a chat
        // where they are.
        if (routedTo == target) return@LaunchedEffect
        routedTo = target
        // Skips the navigate call when the NavHost already started on the target, as on first
        // launch.
        if (nav.currentDestination?.route != target) {
            nav.navigate(target) {
                // Popping up to the graph root inclusively clears every entry, so Back from the
                // new root cannot return to a screen from the previous auth state.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Chat realtime runs only while authenticated.
    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) container.chatRealtime.start()
        else container.chatRealtime.stop()
    }

    // Deep link: on an authenticated session with a pending id, route
    // to that chat. Unauthenticated sessions go through login first; the
    // pending id is consumed (only) once authenticated.
    var pendingChat by rememberSaveable { mutableStateOf(initialConversationId) }
    // Keyed on both values so it fires whether authentication arrives after the link or a new id
    // arrives while already authenticated.
    LaunchedEffect(authState, pendingChat) {
        val id = pendingChat
        if (id != null && authState is AuthState.Authenticated) {
            // Cleared before navigating; because the value is saveable, a restored composition
            // finds null and does not open the chat a second time.
            pendingChat = null
            // Clearing the whole stack makes the linked chat the only entry instead of stacking it
            // on whatever root was showing.
            nav.navigate(Routes.chat(id)) {
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // The route read here is the destination's route pattern, so every open chat reports
    // Routes.CHAT and not its filled-in path.
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    // Backgrounds fill behind the status bar, content pads statusBarsPadding().
    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.fillMaxSize().statusBarsPadding()) {
            // The start destination reflects the auth state when the host is composed; later state
            // changes reach the stack through the routing effect above.
            NavHost(navController = nav, startDestination = rootDestinationFor(authState)) {
                composable(Routes.LOGIN) {
                    LoginScreen(
                        loginUseCase = container.login,
                        onNavigateToRegister = { nav.navigate(Routes.REGISTER) },
                    )
                }
                composable(Routes.REGISTER) {
                    RegisterScreen(
                        registerUseCase = container.registerUser,
                        onBack = { nav.popBackStack() },
                        deviceName = container.deviceIdentity.name,
                    )
                }
                composable(Routes.HOME) {
                    HomeScreen(
                        container = container,
                        unreadCount = unreadTotal,
                        onDevicesClick = { nav.navigate(Routes.DEVICES) },
                        onChatsClick = { nav.navigate(Routes.CHATS) },
                        onDialerClick = { nav.navigate(Routes.DIALER) },
                        onProfileClick = { nav.navigate(Routes.PROFILE) },
                        onConversationClick = { id -> nav.navigate(Routes.chat(id)) },
                    )
                }
                composable(Routes.CHATS) {
                    ConversationsScreen(
                        container = container,
                        onConversationClick = { id ->
                            nav.navigate(Routes.chat(id)) {
                                // Non-inclusive popUpTo on home drops the conversation list, so
                                // Back from the opened chat lands on home.
                                popUpTo(Routes.HOME) { inclusive = false }
                            }
                        },
                        onNewChat = { nav.navigate(Routes.NEW_CHAT) },
                    )
                }
                composable(Routes.NEW_CHAT) {
                    NewChatScreen(
                        container = container,
                        onBack = { nav.popBackStack() },
                        onOpenConversation = { id ->
                            nav.navigate(Routes.chat(id)) {
                                // The new-chat picker is dropped the same way, so Back from the
                                // chat skips the picker and returns home.
                                popUpTo(Routes.HOME) { inclusive = false }
                            }
                        },
                    )
                }
                composable(
                    route = Routes.CHAT,
                    arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
                ) { backStackEntry ->
                    val conversationId = backStackEntry.arguments?.getString("conversationId").orEmpty()
                    if (conversationId.isNotBlank()) {
                        ChatScreen(
                            container = container,
                            conversationId = conversationId,
                            onBack = { nav.popBackStack() },
                            onInfo = { nav.navigate(Routes.DIALER) },
                        )
                    }
                }
                composable(Routes.DEVICES) {
                    DevicesScreen(container = container, onBack = { nav.popBackStack() })
                }
                composable(Routes.PROFILE) {
                    ProfileScreen(
                        container = container,
                        onBack = { nav.popBackStack() },
                        onDevicesClick = { nav.navigate(Routes.DEVICES) },
                    )
                }
                composable(Routes.OFFLINE) {
                    // Retry only restarts the auth session; any resulting state change is routed
                    // by the effect keyed on authState.
                    OfflineScreen(onRetry = { container.authSession.startup() })
                }
                composable(Routes.DIALER) {
                    DialerScreen(
                        callViewModel = callViewModel,
                        onBack = { nav.popBackStack() },
                    )
                }
            }
            // Bottom bar on the tab destinations only.
            if (currentRoute in Routes.TAB_ROUTES) {
                // Drawn after the NavHost in the same box and aligned to the bottom, so it sits
                // over the lower edge of the tab content.
                FentatoBottomBar(
                    currentRoute = currentRoute,
                    unreadBadge = unreadTotal,
                    onNavigate = { route ->
                        if (route != currentRoute) {
                            nav.navigate(route) {
                                // Non-inclusive popUpTo on home pops every tab above it, so
                                // switching tabs never builds up a history and Back returns home.
                                popUpTo(Routes.HOME) { inclusive = false }
                                launchSingleTop = true
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // Drawn last inside the padded box, so the opaque splash covers both the nav content
            // and the bottom bar while the session loads.
            if (authState is AuthState.Loading) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    FentatoSplash()
                }
            }
        }
        // The call overlays sit in the outer box, outside the status bar padding, so they cover
        // the whole screen; when both flags are true only the incoming overlay is shown.
        if (incomingVisible) {
            IncomingCallOverlay(callViewModel = callViewModel, callerName = callState.remote,
                onDone = { callViewModel.done() })
        } else if (callScreenVisible) {
            CallScreen(callViewModel = callViewModel, onDone = { callViewModel.done() })
        }
    }
}
