package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeProcessApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedProcesses;
import com.solbevo.vdi.provider.hpe.model.HpeProcessInfo;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.model.HpeSingleProcess;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import java.util.Optional;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Process Service Provides methods to interact with HPE processes API.
 */
public class HpeProcessService {

    /**
     * Created once from the caller's client and config and shared by every process request.
     */
    private final HpeProcessApi api;

    public HpeProcessService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeProcessApi.class, httpConfig, httpClient);
    }

    /**
     * List processes for an instance.
     *
     * @param instanceId Instance ID
     * @return List of processes
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedProcesses> listProcesses(Integer instanceId) throws HpeException {
        Call<HpePagedProcesses> call = api.listProcesses(instanceId);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * Find a process by code from the process list.
     *
     * @param instanceId Instance ID
     * @param processCode Process type code to find
     * @return Optional HpeProcessInfo if found
     * @throws HpeException if request fails
     */
    public Optional<HpeProcessInfo> getProcessByCode(Integer instanceId, String processCode)
            throws HpeException {
        // Searches only what a single listProcesses call returns; no further pages are requested.
        HpeResponse<HpePagedProcesses> response = listProcesses(instanceId);

        // A missing body or item list counts as not found rather than an error.
        if (response.getBody() == null || response.getBody().getItems() == null) {
            return Optional.empty();
        }

        return response.getBody().getItems().stream()
                .filter(
                        process -> {
                            // Processes without a processType map are skipped instead of failing
                            // the search.
                            if (process.getProcessType() != null) {
                                Object code = process.getProcessType().get("code");
                                // processCode is the receiver of equals, so it must not be null; a
                                // code that is not an equal String never matches. findFirst keeps
                                // the earliest match in list order.
                                return processCode.equals(code);
                            }
                            return false;
                        })
                .findFirst();
    }

    /**
     * Get process details by ID.
     *
     * @param processId Process ID
     * @return Process details
     * @throws HpeException if request fails
     */
    public HpeResponse<HpeSingleProcess> getProcess(Integer processId) throws HpeException {
        Call<HpeSingleProcess> call = api.getProcess(processId);
        return HpeHttpUtil.buildResponse(call);
    }
}
