/*
 * Retrofit declaration for paging through networks; zoneId is a String here, while the cluster
 * listing takes an Integer.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedNetworks;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HpeNetworkApi {

  @GET("/api/networks")
  Call<HpePagedNetworks> listNetworks(
      @Query("zoneId") String zoneId, @Query("max") Integer max, @Query("offset") Integer offset);
}
