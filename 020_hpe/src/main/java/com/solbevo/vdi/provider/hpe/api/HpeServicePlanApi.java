/*
 * Retrofit declaration for paging through service plans, optionally narrowed to one provision type
 * by its Integer id; Retrofit leaves null arguments out of the query.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedServicePlans;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HpeServicePlanApi {

  @GET("/api/service-plans")
  Call<HpePagedServicePlans> listServicePlans(
      @Query("provisionTypeId") Integer provisionTypeId,
      @Query("max") Integer max,
      @Query("offset") Integer offset);
}
