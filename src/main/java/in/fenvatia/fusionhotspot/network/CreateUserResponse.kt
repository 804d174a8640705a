/*
 * Gson reads the id from the JSON key ".id", alongside the user name.
 */
package `in`.fenvatia.fusionhotspot.network

import com.google.gson.annotations.SerializedName

data class CreateUserResponse(
    @SerializedName(".id")
    val id: String,
    val name: String
)
