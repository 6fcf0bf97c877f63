package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeNetworkApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedNetworks;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Network Service Provides methods to interact with HPE networks API.
 */
public class HpeNetworkService {

    /**
     * Created once from the caller's client and config; all network requests share it.
     */
    private final HpeNetworkApi api;

    public HpeNetworkService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeNetworkApi.class, httpConfig, httpClient);
    }

    /**
     * List available networks filtered by zone ID.
     *
     * @param zoneId Zone ID to filter networks
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return Paginated list of networks
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedNetworks> listNetworks(String zoneId, Integer max, Integer offset)
            throws HpeException {
        // zoneId is a String here, unlike the Integer zoneId in HpeClusterService.listClusters;
        // max and offset are passed through unchanged.
        Call<HpePagedNetworks> call = api.listNetworks(zoneId, max, offset);
        return HpeHttpUtil.buildResponse(call);
    }
}
