/*
 * Retrofit declarations for finding the processes of one instance and for reading one process by
 * id.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedProcesses;
import com.solbevo.vdi.provider.hpe.model.HpeSingleProcess;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface HpeProcessApi {

  @GET("/api/processes")
  Call<HpePagedProcesses> listProcesses(@Query("instanceId") Integer instanceId);

  @GET("/api/processes/{processId}")
  Call<HpeSingleProcess> getProcess(@Path("processId") Integer processId);
}
