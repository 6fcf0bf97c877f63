package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeProvisionTypeApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedProvisionTypes;
import com.solbevo.vdi.provider.hpe.model.HpeProvisionTypeInfo;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Provision Type Service
 *
 * Provides methods to interact with HPE provision types API
 */
public class HpeProvisionTypeService {
    /**
     * Created once from the caller's client and config and shared by every provision type request.
     */
    private final HpeProvisionTypeApi api;

    public HpeProvisionTypeService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeProvisionTypeApi.class, httpConfig, httpClient);
    }

    /**
     * List provision types filtered by name
     *
     * @param name Provision type name to filter
     * @return Paginated list of provision types
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedProvisionTypes> listProvisionTypes(String name)
            throws HpeException {
        Call<HpePagedProvisionTypes> call = api.listProvisionTypes(name);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * Get provision type info for KVM
     *
     * @return HpeProvisionTypeInfo for KVM
     * @throws HpeException if KVM provision type not found or request fails
     */
    public HpeProvisionTypeInfo getKvmProvisionInfo() throws HpeException {
        // Items are checked again by name, ignoring case, instead of relying on the server-side
        // name filter. The first match wins, and no match raises HpeException.
        HpeResponse<HpePagedProvisionTypes> response = listProvisionTypes("kvm");
        return response.getBody().getItems().stream()
                .filter(pt -> "kvm".equalsIgnoreCase(pt.getName()))
                .findFirst()
                .orElseThrow(() -> new HpeException("KVM provision type not found"));
    }

    /**
     * Get provision type ID for KVM
     *
     * @return Provision type ID for KVM
     * @throws HpeException if KVM provision type not found or request fails
     */
    public int getProvisionTypeForKvm() throws HpeException {
        // Same lookup as getKvmProvisionInfo, sent as a second request; only the id of the first
        // case-insensitive kvm match is returned.
        HpeResponse<HpePagedProvisionTypes> response = listProvisionTypes("kvm");
        return response.getBody().getItems().stream()
                .filter(pt -> "kvm".equalsIgnoreCase(pt.getName()))
                .findFirst()
                .map(HpeProvisionTypeInfo::getId)
                .orElseThrow(() -> new HpeException("KVM provision type not found"));
    }
}
