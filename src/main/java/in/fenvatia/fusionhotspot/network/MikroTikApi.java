package in.fenvatia.fusionhotspot.network;

import java.util.List;
import java.util.Map;

import r5.Unit;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import v5.Continuation;

import v6.e0_2;

/**
 * Each method takes a trailing Continuation, so Retrofit runs it as a Kotlin suspend call. List
 * endpoints decode records as string maps, so numbers and flags arrive as text and callers must
 * parse them.
 */
public interface MikroTikApi {
    /**
     * Paths have no leading slash, so they resolve under the base URL's path. That base must end
     * with "/" or its last segment is dropped.
     */
    @GET("rest/ip/hotspot")
    Object getHotspots(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/user")
    Object getHotspotUsers(Continuation<? super List<? extends Map<String, String>>> continuation);

    /**
     * Single-record menus such as DNS, clock, NTP client, routerboard and resource answer with one
     * object rather than a list.
     */
    @GET("rest/ip/dns")
    Object getDnsSettings(Continuation<? super e0_2> continuation);

    @GET("rest/ip/dns/static")
    Object getDnsStaticEntries(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/address")
    Object getIpAddresses(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/interface/list")
    Object getInterfaceLists(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/system/script")
    Object getScripts(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/interface")
    Object getInterfaces(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/system/clock")
    Object getSystemClock(Continuation<? super e0_2> continuation);

    @GET("rest/system/ntp/client")
    Object getNtpClient(Continuation<? super e0_2> continuation);

    @GET("rest/system/routerboard")
    Object getRouterboardInfo(Continuation<? super e0_2> continuation);

    @GET("rest/system/resource")
    Object getSystemResource(Continuation<? super e0_2> continuation);

    @GET("rest/ip/service")
    Object getIpServices(Continuation<? super List<? extends Map<String, String>>> continuation);

    /**
     * Active sessions and DHCP leases decode into typed classes instead of maps, so a changed
     * field needs those classes updated too.
     */
    @GET("rest/ip/hotspot/active")
    Object getActiveSessions(Continuation<? super List<HotspotActiveResponse>> continuation);

    @GET("rest/ip/dhcp-server/lease")
    Object getDhcpLeases(Continuation<? super List<DhcpLeaseResponse>> continuation);

    @GET("rest/ip/arp")
    Object getArpEntries(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/host")
    Object getHotspotHosts(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/ip-binding")
    Object getIpBindings(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/firewall/nat")
    Object getFirewallNatRules(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/firewall/filter")
    Object getFirewallFilters(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/firewall/mangle")
    Object getFirewallMangles(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/system/scheduler")
    Object getSchedulers(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/walled-garden")
    Object getWalledGardenHosts(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/walled-garden/ip")
    Object getWalledGardenIps(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/profile")
    Object getHotspotProfiles(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/ip/hotspot/user/profile")
    Object getHotspotUserProfiles(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/queue/simple")
    Object getSimpleQueues(Continuation<? super List<? extends Map<String, String>>> continuation);

    @GET("rest/queue/type")
    Object getQueueTypes(Continuation<? super List<? extends Map<String, String>>> continuation);

    /**
     * With encoded = true the id is inserted verbatim and Retrofit escapes nothing. A "/" in it
     * adds path segments, and reserved characters must be percent-encoded by the caller. The
     * Response wrapper hands back a non-2xx status rather than throwing.
     */
    @PATCH("rest/ip/hotspot/{id}")
    Object updateHotspot(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/ip/hotspot/profile/{id}")
    Object updateHotspotProfile(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/ip/hotspot/user/profile/{id}")
    Object updateHotspotUserProfile(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/ip/dns")
    Object updateDnsSettings(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/system/ntp/client")
    Object updateNtpClient(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/system/clock")
    Object updateSystemClock(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/ip/service/{id}")
    Object updateIpService(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    /**
     * PUT on the menu path adds a record, while PATCH on its /{id} path edits one in place.
     */
    @PUT("rest/ip/dns/static")
    Object addDnsStaticEntry(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/ip/dns/static/{id}")
    Object updateDnsStaticEntry(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    /**
     * DELETE takes the record id and sends no body.
     */
    @DELETE("rest/ip/dns/static/{id}")
    Object removeDnsStaticEntry(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    /**
     * Scripts are run by the value in {name}, while update uses {id}; both go in unescaped. The
     * result is not wrapped, so an error status throws HttpException.
     */
    @POST("rest/system/script/{name}/run")
    Object runScript(@Path(encoded = true, value = "name") String str, Continuation<? super Map<String, String>> continuation);

    @PATCH("rest/system/script/{id}")
    Object updateScript(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    /**
     * Removes by the {name} segment, unlike the other deletes here, which use {id}.
     */
    @DELETE("rest/system/script/{name}")
    Object removeScript(@Path(encoded = true, value = "name") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/system/script")
    Object createScript(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    /**
     * Unlike most writes here, the result is not wrapped in Response, so a non-2xx status throws
     * HttpException instead of returning.
     */
    @PUT("rest/ip/hotspot/user")
    Object createHotspotUser(@Body CreateUserRequest createUserRequest, Continuation<? super CreateUserResponse> continuation);

    @DELETE("rest/ip/hotspot/user/{id}")
    Object removeHotspotUser(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/hotspot/active/{id}")
    Object removeActiveSession(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/hotspot/host/{id}")
    Object removeHotspotHost(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    /**
     * Returns the decoded body map directly, so an error status throws rather than returning a
     * Response.
     */
    @PUT("rest/ip/hotspot/ip-binding")
    Object addIpBinding(@Body Map<String, String> map, Continuation<? super Map<String, String>> continuation);

    @DELETE("rest/ip/hotspot/ip-binding/{id}")
    Object removeIpBinding(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/ip/firewall/nat")
    Object addFirewallNatRule(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/ip/firewall/nat/{id}")
    Object updateFirewallNatRule(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/firewall/nat/{id}")
    Object removeFirewallNatRule(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/ip/firewall/filter")
    Object addFirewallFilter(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/firewall/filter/{id}")
    Object removeFirewallFilter(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/ip/firewall/mangle")
    Object addFirewallMangle(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/firewall/mangle/{id}")
    Object removeFirewallMangle(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/system/scheduler")
    Object addScheduler(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/system/scheduler/{id}")
    Object updateScheduler(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/system/scheduler/{id}")
    Object removeScheduler(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/ip/hotspot/walled-garden")
    Object addWalledGardenHost(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/hotspot/walled-garden/{id}")
    Object removeWalledGardenHost(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/ip/hotspot/walled-garden/ip")
    Object addWalledGardenIp(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/ip/hotspot/walled-garden/ip/{id}")
    Object removeWalledGardenIp(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/queue/type/{id}")
    Object updateQueueType(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PATCH("rest/queue/simple/{id}")
    Object updateSimpleQueue(@Path(encoded = true, value = "id") String str, @Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/queue/type")
    Object addQueueType(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/queue/simple")
    Object addSimpleQueue(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    @DELETE("rest/queue/simple/{id}")
    Object removeSimpleQueue(@Path(encoded = true, value = "id") String str, Continuation<? super Response<e0_2>> continuation);

    @PUT("rest/ip/hotspot/user/profile")
    Object addHotspotUserProfile(@Body Map<String, String> map, Continuation<? super Response<e0_2>> continuation);

    /**
     * Returns Unit, so any response body is discarded and only failure, through a thrown
     * exception, is visible.
     */
    @POST("rest/ip/hotspot/active/login")
    Object loginHotspotUser(@Body Map<String, String> map, Continuation<? super Unit> continuation);
}
