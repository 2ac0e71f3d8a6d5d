/*
 * Holds the user registration flag, which default() turns off; toString includes the class name.
 */
package config

class UserRegistrationConfig(val isRegistrationEnabled: Boolean) {
    companion object {

        @JvmStatic
        fun default(): UserRegistrationConfig {
            return UserRegistrationConfig(isRegistrationEnabled = false)
        }
    }

    override fun toString(): String {
        return "UserRegistrationConfig(isRegistrationEnabled=$isRegistrationEnabled)"
    }
}
