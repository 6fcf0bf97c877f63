/*
 * Retrofit declarations for listing and fetching instances, and for starting, stopping and
 * restarting one, with each action answered by a success-response body.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedInstances;
import com.solbevo.vdi.provider.hpe.model.HpeSingleInstance;
import com.solbevo.vdi.provider.hpe.model.HpeSuccessResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface HpeInstanceApi {

  @GET("/api/instances")
  Call<HpePagedInstances> listInstances(
      @Query("max") Integer max, @Query("offset") Integer offset);

  /**
   * The instance id is a String here, while the power actions take an Integer.
   */
  @GET("/api/instances/{instanceId}")
  Call<HpeSingleInstance> getInstance(@Path("instanceId") String instanceId);

  /**
   * details=true is fixed in the relative URL; Retrofit appends max and offset after it.
   */
  @GET("/api/instances?details=true")
  Call<HpePagedInstances> listInstancesWithDetails(
      @Query("max") Integer max, @Query("offset") Integer offset);

  /**
   * Start, stop and restart all send a PUT to a sub-path of the instance, keyed by an Integer id.
   */
  @PUT("/api/instances/{instanceId}/start")
  Call<HpeSuccessResponse> startInstance(@Path("instanceId") Integer instanceId);

  @PUT("/api/instances/{instanceId}/stop")
  Call<HpeSuccessResponse> stopInstance(@Path("instanceId") Integer instanceId);

  @PUT("/api/instances/{instanceId}/restart")
  Call<HpeSuccessResponse> restartInstance(@Path("instanceId") Integer instanceId);
}
