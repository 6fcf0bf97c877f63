/*
 * Retrofit declaration for looking up provision types by name; a null name sends no name filter.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedProvisionTypes;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HpeProvisionTypeApi {

  @GET("/api/provision-types")
  Call<HpePagedProvisionTypes> listProvisionTypes(@Query("name") String name);
}
