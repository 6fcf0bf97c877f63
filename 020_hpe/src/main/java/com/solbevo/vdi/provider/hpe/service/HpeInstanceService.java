package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeInstanceApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedInstances;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.model.HpeSingleInstance;
import com.solbevo.vdi.provider.hpe.model.HpeSuccessResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Instance Service Provides methods to interact with HPE instances API.
 */
public class HpeInstanceService {

    /**
     * Created once from the caller's client and config and shared by every instance request.
     */
    private final HpeInstanceApi api;

    public HpeInstanceService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeInstanceApi.class, httpConfig, httpClient);
    }

    /**
     * List instances.
     *
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return Paginated list of instances
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedInstances> listInstances(Integer max, Integer offset)
            throws HpeException {
        // A fresh Call per invocation keeps the method reusable, since a Retrofit Call runs only
        // once.
        Call<HpePagedInstances> call = api.listInstances(max, offset);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * List instances with full details.
     *
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return List of instances with full details
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedInstances> listInstancesWithDetails(Integer max, Integer offset)
            throws HpeException {
        // Uses a different API method than listInstances but yields the same HpePagedInstances
        // type, so the result type alone does not show which listing produced it.
        Call<HpePagedInstances> call = api.listInstancesWithDetails(max, offset);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * Get instance details by ID.
     *
     * @param instanceId Instance ID
     * @return Instance details
     * @throws HpeException if request fails
     */
    public HpeResponse<HpeSingleInstance> getInstance(String instanceId)
            throws HpeException {
        // Takes the ID as a String, whereas start, stop and restart take an Integer; callers
        // holding one form must convert it.
        Call<HpeSingleInstance> call = api.getInstance(instanceId);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * Start an instance.
     *
     * @param instanceId ID of the instance to start
     * @return Success response
     * @throws HpeException if request fails
     */
    public HpeResponse<HpeSuccessResponse> startInstance(Integer instanceId)
            throws HpeException {
        // Instance state is not checked before sending; each action goes straight through, and the
        // order of start, stop and restart is left to the caller.
        Call<HpeSuccessResponse> call = api.startInstance(instanceId);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * Stop an instance.
     *
     * @param instanceId ID of the instance to stop
     * @return Success response
     * @throws HpeException if request fails
     */
    public HpeResponse<HpeSuccessResponse> stopInstance(Integer instanceId)
            throws HpeException {
        Call<HpeSuccessResponse> call = api.stopInstance(instanceId);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * Restart an instance.
     *
     * @param instanceId ID of the instance to restart
     * @return Success response
     * @throws HpeException if request fails
     */
    public HpeResponse<HpeSuccessResponse> restartInstance(Integer instanceId)
            throws HpeException {
        Call<HpeSuccessResponse> call = api.restartInstance(instanceId);
        return HpeHttpUtil.buildResponse(call);
    }
}
