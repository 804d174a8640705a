package `in`.fenvatia.fusionhotspot.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface BackendApi {
    /**
     * Wrapped in Response, so a non-2xx status is returned for checking, not thrown.
     */
    @POST("api/license/validate")
    suspend fun validateLicense(@Body licenseValidateRequest: LicenseValidateRequest): Response<LicenseValidateResponse>
}
