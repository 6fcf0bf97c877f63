package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeZoneApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedZones;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Zone Service
 *
 * Provides methods to interact with HPE zones API
 */
public class HpeZoneService {
    /**
     * Created once from the caller's client and config; both listZones overloads use it.
     */
    private final HpeZoneApi api;

    public HpeZoneService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeZoneApi.class, httpConfig, httpClient);
    }

    /**
     * List available zones filtered by type
     *
     * @param type Zone type to filter (e.g., "kvm")
     * @return Paginated list of zones
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedZones> listZones(String type) throws HpeException {
        // Same request as the three-argument overload with max and offset null; the Call is built
        // inline and run at once.
        return HpeHttpUtil.buildResponse(api.listZones(type, null, null));
    }

    /**
     * List available zones with pagination
     *
     * @param type Zone type to filter (e.g., "kvm")
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return Paginated list of zones
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedZones> listZones(String type, Integer max, Integer offset)
            throws HpeException {
        // A fresh Call per invocation keeps repeated paging calls independent.
        Call<HpePagedZones> call = api.listZones(type, max, offset);
        return HpeHttpUtil.buildResponse(call);
    }
}
