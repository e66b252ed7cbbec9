/*
 * Drives MainActivity through the Compose test rule against a backend started before each test,
 * carrying out account tasks the way a user would. These tasks are register, sign in, relaunch,
 * token refresh, home tiles, bottom bar, devices and profile. Small helpers find nodes by their
 * visible text and wait for text to appear. Rest prepares accounts, devices and messages directly
 * on the server, so the UI performs only the step under test. Some assertions also read the app's
 * container, such as the token store and the device identity, to check what the UI left behind.
 */
package com.fentato.phone

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.fentato.phone.launch.HostRunner
import com.fentato.phone.presentation.FentatoUnreadViewModel
import com.fentato.phone.testing.Backend
import com.fentato.phone.testing.Outage
import com.fentato.phone.testing.Rest
import com.fentato.phone.testing.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The account jobs, driven through MainActivity on the real FentatoApp as a user would. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountJobsTest {
    /**
     * Launches MainActivity for each test; every helper below queries this rule's semantics tree.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter that goes through rule.activity on each read, so it needs a live activity.
     * The relaunch test copies it into a local before closing the scenario.
     */
    private val app get() = rule.activity.application as FentatoApp
    /**
     * Matches only nodes with the Tab role. This lets tab() pick the bottom-bar item instead of a
     * screen title with the same text, such as "Dialer".
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * Runs before every test. One test calls Backend.start again with its own arguments.
     */
    @Before
    fun backend() = Backend.start()

    /**
     * Polls for up to 20 000 ms until at least one node matches. With substring true, a fragment
     * such as "Good " is enough.
     */
    private fun see(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first clickable node whose whole text matches, so a label shown on several
     * clickable nodes does not make the lookup fail.
     */
    private fun tap(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    private fun tab(text: String) = rule.onNode(hasText(text) and isTab).performClick()

    /**
     * performTextReplacement replaces the whole content, so a repeated submit overwrites the
     * previous attempt instead of appending to it.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /**
     * Signs in with Rest.PW, which the tests use for accounts made with Rest.register.
     */
    private fun signIn(email: String) {
        see("Sign in"); type("Email", email); type("Password", Rest.PW); tap("Sign in")
    }

    @Test
    fun registerShowsEachRuleThenLandsOnHome() {
        // This address is registered on the server beforehand, so it passes every local check and
        // is rejected only by the server.
        val taken = Rest.email("taken").also { Rest.register(it) }
        see("Create account"); tap("Create account")
        fun submit(email: String, pw: String, confirm: String) {
            type("Email", email); type("Password", pw); type("Confirm password", confirm); tap("Create account")
        }
        // Each submit changes exactly one input from valid, so each step shows one message. The
        // order is format, length, match, and then the server's conflict.
        submit("not-an-email", "password1", "password1"); see("Enter a valid email address.")
        submit("a@example.com", "short", "short"); see("Password must be at least 8 characters.")
        submit("a@example.com", "password1", "password2"); see("Passwords do not match.")
        submit(taken, "password1", "password1"); see("This already exists.")
        val email = Rest.email("j2")
        // A fresh address passes every rule and lands on home, which shows the new account's
        // email.
        submit(email, "password1", "password1"); see("Signed in as"); see(email)
    }

    @Test
    fun signInShowsEachMessageThenLandsOnHome() {
        val email = Rest.email("j3").also { Rest.register(it) }
        // An empty form reports the email first. The password message appears only once an email
        // is present.
        see("Sign in"); tap("Sign in"); see("Enter your email.")
        type("Email", email); tap("Sign in"); see("Enter your password.")
        type("Password", "wrong-password"); tap("Sign in"); see("Invalid email or password.")
        // The address has surrounding spaces and is upper-cased, yet sign-in succeeds and home
        // shows the normal form.
        signIn("  ${email.uppercase()} "); see("Signed in as"); see(email)
    }

    @Test
    fun relaunchRestoresTheSessionAndRecoversFromAnOutage() {
        // The finally block closes Outage even when an assertion fails midway.
        Outage.start()
        try {
            val app = app
            var scenario = rule.activityRule.scenario
            // What a new process runs: FentatoApp.onCreate builds a new container over the tokens
            // the first run stored, and MainActivity starts again.
            fun relaunch() {
                // The order matters. The old activity closes first, app.onCreate then rebuilds the
                // container from stored tokens, and only then does a new activity start.
                scenario.close(); app.onCreate(); scenario = ActivityScenario.launch(MainActivity::class.java)
            }
            val email = Rest.email("j4").also { Rest.register(it) }
            signIn(email); see("Signed in as")
            // Both keysets and both tokens lie in the store's own file.
            assertEquals(4, app.getSharedPreferences("fentato_auth_tokens", 0).all.size)
            relaunch(); see("Signed in as"); see(email)
            // With the backend unreachable, the startup check fails on the network. The tokens are
            // kept, and the screen offers "Try again" instead of sign-in.
            Outage.down()
            relaunch(); see("Server unreachable")
            Outage.up()
            // The retry lands on home without a new sign-in, which shows the tokens survived the
            // outage.
            tap("Try again"); see("Signed in as"); see(email)
            scenario.close()
        } finally {
            Outage.close()
        }
    }

    @Test
    fun staleTokenIsRefreshedUnseenAndAFailedRefreshSignsOut() {
        // A short access-token lifetime makes tokens go stale within the test's waits. The finally
        // block stops this backend.
        Backend.start(accessTtl = 3)
        try {
            val email = Rest.email("j5").also { Rest.register(it) }
            signIn(email); see("2 · 2 active")
            val store = app.container.tokenStore
            // Reads the current access token first, then polls the server for up to 10 000 ms
            // until that token is refused with a 401.
            fun expire(): String? = store.accessToken().also { t ->
                rule.waitUntil(10_000) { Rest.call("GET", "api/v1/users/me", null, t).first == 401 }
            }
            val stale = expire()
            // Opening the devices screen makes an authenticated call. The refresh happens unseen,
            // so the screen loads and the stored access token changes.
            tap("My devices"); see("This device")
            assertNotEquals(stale, store.accessToken())
            assertEquals(200, Rest.call("GET", "api/v1/users/me", null, store.accessToken()).first)
            // The stored refresh token is used up elsewhere, so the next refresh fails.
            expire()
            Rest.call("POST", "api/v1/auth/refresh", """{"refresh_token":"${store.refreshToken()}","device_identifier":"x"}""", null)
            // Switching tab triggers a call whose refresh now fails. The app returns to sign-in
            // with an empty token store.
            tab("Chats"); see("Sign in")
            assertFalse(store.hasTokens())
        } finally {
            Backend.stop()
        }
    }

    @Test
    fun homeShowsTheAccountAndItsTilesOpenTheirScreens() {
        val email = Rest.email("j6")
        val user = Rest.register(email)
        // Logging in as "spare" creates a second device row, and its id is found by its
        // identifier.
        val spare = Rest.login(email, "spare").devices().first { it.s("device_identifier") == "spare" }.s("id")
        // The home tile later reads "3 · 2 active", so the deleted row still counts as linked but
        // no longer as active.
        user.call("DELETE", "api/v1/devices/$spare")
        val peerEmail = Rest.email("peer")
        // The peer sends two messages, which produce "2 unread" and the peer's tile on home.
        Rest.register(peerEmail).message(user, 2)
        signIn(email)
        see("Signed in as"); see(email); see("Good ", substring = true); see("SIP online")
        see("3 · 2 active"); see("2 unread"); see(peerEmail)
        // Each tile is opened from home, its screen is confirmed, and back must return to home
        // before the next tile.
        fun opens(tile: String, text: String) { tap(tile); see(text); Espresso.pressBack(); see("Signed in as") }
        opens("Dial a number", "Dialer")
        opens("Messages", "New chat")
        opens("My devices", "This device")
        opens("Profile", "App version")
        opens(peerEmail, "Message")
        // Signing out must both show sign-in and empty the token store.
        tap("Sign out"); see("Sign in")
        assertFalse(app.container.tokenStore.hasTokens())
    }

    @Test
    fun bottomBarSwitchesTabsWithoutHistoryAndShowsTheUnreadBadge() {
        val email = Rest.email("j7")
        // The peer sends three messages, so home reports "3 unread".
        Rest.register(Rest.email("peer")).message(Rest.register(email), 3)
        signIn(email); see("3 unread")
        // The badge draws the total the bar is handed: material3 clears a labelled tab icon's
        // semantics, so the badge's text can't be found; the home tile shows the same total.
        assertEquals(3, ViewModelProvider(rule.activity)[FentatoUnreadViewModel::class.java].unreadTotal.value)
        tab("Dialer"); see("Dialer")
        tab("Chats"); see("New chat")
        tab("Devices"); see("This device")
        tab("Home"); see("Signed in as")
        // The dialer's own Back control also returns home.
        tab("Dialer"); rule.onNodeWithContentDescription("Back").performClick(); see("Signed in as")
        tab("Chats"); tab("Devices"); see("This device")
        // Two tab switches were made, but one back lands on home, not on Chats, so tab switches
        // add no history.
        Espresso.pressBack(); see("Signed in as")
        // On home, back leaves the app. pressBackUnconditionally does not throw when that happens,
        // and the wait confirms the activity finishes.
        Espresso.pressBackUnconditionally()
        rule.waitUntil(5_000) { rule.activity.isFinishing }
    }

    @Test
    fun devicesMarksThisOneAndRevokesOthersThenItself() {
        val email = Rest.email("j8").also { Rest.register(it) }
        signIn(email); see("Signed in as")
        // Two rows exist: the one Rest.register made and this phone's.
        tap("My devices"); see("This device"); see("2 linked · 2 active")
        // The first Disable button belongs to the other device. Confirming it drops the active
        // count from 2 to 1.
        rule.onAllNodesWithContentDescription("Disable")[0].performClick()
        see("Are you sure?"); see("“Pixel 9” stops working", substring = true)
        tap("Disable"); see("2 linked · 1 active")
        // onNodeWithContentDescription fails if more than one node matches, so exactly one Disable
        // remains: this device's.
        rule.onNodeWithContentDescription("Disable").performClick()
        see("This will disable this device and sign you out.", substring = true)
        tap("Disable"); see("Sign in")
        assertFalse(app.container.tokenStore.hasTokens())
        // A new login from another device lists the rows, and this phone's row is found by the
        // container's device identifier.
        val mine = Rest.login(email, "other").devices().first { it.s("device_identifier") == app.container.deviceIdentity.id }
        assertEquals("false", mine.s("is_active"))
    }

    @Test
    fun profileShowsTheAccountAndThisDevice() {
        val email = Rest.email("j9").also { Rest.register(it) }
        signIn(email); see("Signed in as")
        tap("Profile"); see("App version"); see(email); see("2 linked"); see("· online", substring = true)
        val id = app.container.deviceIdentity.id
        // The profile shows the identifier shortened to its first 8 characters, an ellipsis, and
        // its last 4.
        see("${id.take(8)}…${id.takeLast(4)}")
        tap("My devices"); see("This device")
        Espresso.pressBack(); see("App version")
        tap("Sign out"); see("Sign in")
        assertFalse(app.container.tokenStore.hasTokens())
        // Another user signing in on this phone gets SIP through this phone's row of their account.
        val other = Rest.email("j9b").also { Rest.register(it) }
        // After sign-out, a different account signs in on the same phone and reaches SIP online.
        signIn(other); see(other); see("SIP online")
    }
}
