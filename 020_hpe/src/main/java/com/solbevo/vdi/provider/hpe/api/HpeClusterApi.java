/*
 * Retrofit declarations for reading clusters, optionally filtered by zone, and the datastores of
 * one cluster. Both are paged with max and offset.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedClusters;
import com.solbevo.vdi.provider.hpe.model.HpePagedDatastores;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface HpeClusterApi {

  /**
   * Retrofit leaves out a query parameter whose argument is null, so a null zoneId sends no zone
   * filter.
   */
  @GET("/api/clusters")
  Call<HpePagedClusters> listClusters(
      @Query("zoneId") Integer zoneId, @Query("max") Integer max, @Query("offset") Integer offset);

  @GET("/api/clusters/{clusterId}/datastores")
  Call<HpePagedDatastores> listClusterDatastores(
      @Path("clusterId") String clusterId,
      @Query("max") Integer max,
      @Query("offset") Integer offset);
}
