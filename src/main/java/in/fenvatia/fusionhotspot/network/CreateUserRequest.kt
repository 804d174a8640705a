/*
 * Request body for creating a user with a password and profile.
 */
package `in`.fenvatia.fusionhotspot.network

data class CreateUserRequest(
    val name: String,
    val password: String,
    val profile: String
)
