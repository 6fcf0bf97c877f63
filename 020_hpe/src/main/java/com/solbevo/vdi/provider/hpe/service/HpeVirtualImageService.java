package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeVirtualImageApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedVirtualImages;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Virtual Image Service Provides methods to interact with HPE virtual images API.
 */
public class HpeVirtualImageService {

    /**
     * Created once from the caller's client and config and shared by every image request.
     */
    private final HpeVirtualImageApi api;

    public HpeVirtualImageService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeVirtualImageApi.class, httpConfig, httpClient);
    }

    /**
     * List available virtual images in HPE.
     *
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return Paginated list of virtual images
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedVirtualImages> listVirtualImages(Integer max, Integer offset)
            throws HpeException {
        // A new Call per invocation, since a Retrofit Call can be executed only once.
        Call<HpePagedVirtualImages> call = api.listVirtualImages(max, offset);
        return HpeHttpUtil.buildResponse(call);
    }
}
