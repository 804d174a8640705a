package `in`.fenvatia.fusionhotspot.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Each method is a Kotlin suspend function, which Retrofit runs as a suspend call. List
 * endpoints decode records as string maps, so numbers and flags arrive as text and callers must
 * parse them.
 */
interface MikroTikApi {
    /**
     * Paths have no leading slash, so they resolve under the base URL's path. That base must end
     * with "/" or its last segment is dropped.
     */
    @GET("rest/ip/hotspot")
    suspend fun getHotspots(): List<Map<String, String>>

    @GET("rest/ip/hotspot/user")
    suspend fun getHotspotUsers(): List<Map<String, String>>

    /**
     * Single-record menus such as DNS, clock, NTP client, routerboard and resource answer with one
     * object rather than a list.
     */
    @GET("rest/ip/dns")
    suspend fun getDnsSettings(): ResponseBody

    @GET("rest/ip/dns/static")
    suspend fun getDnsStaticEntries(): List<Map<String, String>>

    @GET("rest/ip/address")
    suspend fun getIpAddresses(): List<Map<String, String>>

    @GET("rest/interface/list")
    suspend fun getInterfaceLists(): List<Map<String, String>>

    @GET("rest/system/script")
    suspend fun getScripts(): List<Map<String, String>>

    @GET("rest/interface")
    suspend fun getInterfaces(): List<Map<String, String>>

    @GET("rest/system/clock")
    suspend fun getSystemClock(): ResponseBody

    @GET("rest/system/ntp/client")
    suspend fun getNtpClient(): ResponseBody

    @GET("rest/system/routerboard")
    suspend fun getRouterboardInfo(): ResponseBody

    @GET("rest/system/resource")
    suspend fun getSystemResource(): ResponseBody

    @GET("rest/ip/service")
    suspend fun getIpServices(): List<Map<String, String>>

    /**
     * Active sessions and DHCP leases decode into typed classes instead of maps, so a changed
     * field needs those classes updated too.
     */
    @GET("rest/ip/hotspot/active")
    suspend fun getActiveSessions(): List<HotspotActiveResponse>

    @GET("rest/ip/dhcp-server/lease")
    suspend fun getDhcpLeases(): List<DhcpLeaseResponse>

    @GET("rest/ip/arp")
    suspend fun getArpEntries(): List<Map<String, String>>

    @GET("rest/ip/hotspot/host")
    suspend fun getHotspotHosts(): List<Map<String, String>>

    @GET("rest/ip/hotspot/ip-binding")
    suspend fun getIpBindings(): List<Map<String, String>>

    @GET("rest/ip/firewall/nat")
    suspend fun getFirewallNatRules(): List<Map<String, String>>

    @GET("rest/ip/firewall/filter")
    suspend fun getFirewallFilters(): List<Map<String, String>>

    @GET("rest/ip/firewall/mangle")
    suspend fun getFirewallMangles(): List<Map<String, String>>

    @GET("rest/system/scheduler")
    suspend fun getSchedulers(): List<Map<String, String>>

    @GET("rest/ip/hotspot/walled-garden")
    suspend fun getWalledGardenHosts(): List<Map<String, String>>

    @GET("rest/ip/hotspot/walled-garden/ip")
    suspend fun getWalledGardenIps(): List<Map<String, String>>

    @GET("rest/ip/hotspot/profile")
    suspend fun getHotspotProfiles(): List<Map<String, String>>

    @GET("rest/ip/hotspot/user/profile")
    suspend fun getHotspotUserProfiles(): List<Map<String, String>>

    @GET("rest/queue/simple")
    suspend fun getSimpleQueues(): List<Map<String, String>>

    @GET("rest/queue/type")
    suspend fun getQueueTypes(): List<Map<String, String>>

    /**
     * With encoded = true the id is inserted verbatim and Retrofit escapes nothing. A "/" in it
     * adds path segments, and reserved characters must be percent-encoded by the caller. The
     * Response wrapper hands back a non-2xx status rather than throwing.
     */
    @PATCH("rest/ip/hotspot/{id}")
    suspend fun updateHotspot(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/ip/hotspot/profile/{id}")
    suspend fun updateHotspotProfile(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/ip/hotspot/user/profile/{id}")
    suspend fun updateHotspotUserProfile(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/ip/dns")
    suspend fun updateDnsSettings(@Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/system/ntp/client")
    suspend fun updateNtpClient(@Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/system/clock")
    suspend fun updateSystemClock(@Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/ip/service/{id}")
    suspend fun updateIpService(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    /**
     * PUT on the menu path adds a record, while PATCH on its /{id} path edits one in place.
     */
    @PUT("rest/ip/dns/static")
    suspend fun addDnsStaticEntry(@Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/ip/dns/static/{id}")
    suspend fun updateDnsStaticEntry(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    /**
     * DELETE takes the record id and sends no body.
     */
    @DELETE("rest/ip/dns/static/{id}")
    suspend fun removeDnsStaticEntry(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    /**
     * Scripts are run by the value in {name}, while update uses {id}; both go in unescaped. The
     * result is not wrapped, so an error status throws HttpException.
     */
    @POST("rest/system/script/{name}/run")
    suspend fun runScript(@Path(encoded = true, value = "name") name: String): Map<String, String>

    @PATCH("rest/system/script/{id}")
    suspend fun updateScript(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Removes by the {name} segment, unlike the other deletes here, which use {id}.
     */
    @DELETE("rest/system/script/{name}")
    suspend fun removeScript(@Path(encoded = true, value = "name") name: String): Response<ResponseBody>

    @PUT("rest/system/script")
    suspend fun createScript(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Unlike most writes here, the result is not wrapped in Response, so a non-2xx status throws
     * HttpException instead of returning.
     */
    @PUT("rest/ip/hotspot/user")
    suspend fun createHotspotUser(@Body createUserRequest: CreateUserRequest): CreateUserResponse

    @DELETE("rest/ip/hotspot/user/{id}")
    suspend fun removeHotspotUser(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @DELETE("rest/ip/hotspot/active/{id}")
    suspend fun removeActiveSession(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @DELETE("rest/ip/hotspot/host/{id}")
    suspend fun removeHotspotHost(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    /**
     * Returns the decoded body map directly, so an error status throws rather than returning a
     * Response.
     */
    @PUT("rest/ip/hotspot/ip-binding")
    suspend fun addIpBinding(@Body body: Map<String, String>): Map<String, String>

    @DELETE("rest/ip/hotspot/ip-binding/{id}")
    suspend fun removeIpBinding(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/ip/firewall/nat")
    suspend fun addFirewallNatRule(@Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/ip/firewall/nat/{id}")
    suspend fun updateFirewallNatRule(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/ip/firewall/nat/{id}")
    suspend fun removeFirewallNatRule(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/ip/firewall/filter")
    suspend fun addFirewallFilter(@Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/ip/firewall/filter/{id}")
    suspend fun removeFirewallFilter(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/ip/firewall/mangle")
    suspend fun addFirewallMangle(@Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/ip/firewall/mangle/{id}")
    suspend fun removeFirewallMangle(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/system/scheduler")
    suspend fun addScheduler(@Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/system/scheduler/{id}")
    suspend fun updateScheduler(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/system/scheduler/{id}")
    suspend fun removeScheduler(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/ip/hotspot/walled-garden")
    suspend fun addWalledGardenHost(@Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/ip/hotspot/walled-garden/{id}")
    suspend fun removeWalledGardenHost(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/ip/hotspot/walled-garden/ip")
    suspend fun addWalledGardenIp(@Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/ip/hotspot/walled-garden/ip/{id}")
    suspend fun removeWalledGardenIp(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PATCH("rest/queue/type/{id}")
    suspend fun updateQueueType(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @PATCH("rest/queue/simple/{id}")
    suspend fun updateSimpleQueue(@Path(encoded = true, value = "id") id: String, @Body body: Map<String, String>): Response<ResponseBody>

    @PUT("rest/queue/type")
    suspend fun addQueueType(@Body body: Map<String, String>): Response<ResponseBody>

    @PUT("rest/queue/simple")
    suspend fun addSimpleQueue(@Body body: Map<String, String>): Response<ResponseBody>

    @DELETE("rest/queue/simple/{id}")
    suspend fun removeSimpleQueue(@Path(encoded = true, value = "id") id: String): Response<ResponseBody>

    @PUT("rest/ip/hotspot/user/profile")
    suspend fun addHotspotUserProfile(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Returns Unit, so any response body is discarded and only failure, through a thrown
     * exception, is visible.
     */
    @POST("rest/ip/hotspot/active/login")
    suspend fun loginHotspotUser(@Body body: Map<String, String>)
}
