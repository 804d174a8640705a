package `in`.fenvatia.fusionhotspot.network

/**
 * Both fields are required, unlike the defaulted response classes in this package.
 */
data class CreateUserResponse(
    val id: String,
    val name: String
)
