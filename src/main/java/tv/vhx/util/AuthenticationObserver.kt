package tv.vhx.util

/** Told by HomeActivity when the user signs in or out. */
interface AuthenticationObserver {
    /**
     * isAuthenticated is the new state: true after a sign-in.
     */
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
