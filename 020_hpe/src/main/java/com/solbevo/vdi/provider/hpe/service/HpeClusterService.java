package com.solbevo.vdi.provider.hpe.service;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.hpe.api.HpeClusterApi;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpePagedClusters;
import com.solbevo.vdi.provider.hpe.model.HpePagedDatastores;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * HPE Cluster Service Provides methods to interact with HPE clusters API.
 */
public class HpeClusterService {

    /**
     * Built once per service from the caller's client and config; every request below shares them.
     */
    private final HpeClusterApi api;

    public HpeClusterService(OkHttpClient httpClient, HttpClientConfig httpConfig) {
        this.api = RetrofitServiceFactory.createService(HpeClusterApi.class, httpConfig, httpClient);
    }

    /**
     * List all clusters.
     *
     * @return List of clusters
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedClusters> listAllClusters() throws HpeException {
        // Delegates with zone, max and offset all null, so this class adds no zone filter and no
        // page bounds of its own.
        return listClusters(null, null, null);
    }

    /**
     * List clusters filtered by zone.
     *
     * @param zoneId Zone ID to filter clusters
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return List of clusters in the specified zone
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedClusters> listClusters(Integer zoneId, Integer max, Integer offset)
            throws HpeException {
        // A new Call is made on every invocation because a Retrofit Call can be executed only
        // once; failures surface as HpeException.
        Call<HpePagedClusters> call = api.listClusters(zoneId, max, offset);
        return HpeHttpUtil.buildResponse(call);
    }

    /**
     * List datastores of a cluster.
     *
     * @param clusterId Cluster ID
     * @param max Maximum number of results
     * @param offset Offset for pagination
     * @return List of datastores in the cluster
     * @throws HpeException if request fails
     */
    public HpeResponse<HpePagedDatastores> listClusterDatastores(String clusterId, Integer max, Integer offset)
            throws HpeException {
        // Paging works as in listClusters, but the cluster is identified by a String while zoneId
        // there is an Integer.
        Call<HpePagedDatastores> call = api.listClusterDatastores(clusterId, max, offset);
        return HpeHttpUtil.buildResponse(call);
    }
}
