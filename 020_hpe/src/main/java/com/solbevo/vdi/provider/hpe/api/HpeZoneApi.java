/*
 * Retrofit declaration for paging through zones, optionally restricted by a type string; a null
 * type is left out of the request.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedZones;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HpeZoneApi {

  @GET("/api/zones")
  Call<HpePagedZones> listZones(
      @Query("type") String type, @Query("max") Integer max, @Query("offset") Integer offset);
}
