package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeServicePlanApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedServicePlans;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Service Plan Service Provides methods to interact with HPE service plans API.
 */
public class HpeServicePlanService {

    /**
     * Created once from the caller's client and config; all service plan requests share it.
     */
    private final HpeServicePlanApi api;

    public HpeServicePlanService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeServicePlanApi.class, httpConfig, httpClient);
    }

    /**
     * List available service plans filtered by provision type ID.
     *
     * @param provisionTypeId Provision type ID to filter service plans
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return Paginated list of service plans
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedServicePlans> listServicePlans(
            Integer provisionTypeId, Integer max, Integer offset) throws HpeException {
        // provisionTypeId is an Integer; the int from
        // HpeProvisionTypeService.getProvisionTypeForKvm autoboxes to it.
        Call<HpePagedServicePlans> call = api.listServicePlans(provisionTypeId, max, offset);
        return HpeHttpUtil.buildResponse(call);
    }
}
