/*
 * Retrofit declaration for paging through virtual images.
 */
package com.solbevo.vdi.provider.hpe.api;

import com.solbevo.vdi.provider.hpe.model.HpePagedVirtualImages;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HpeVirtualImageApi {

  /**
   * The relative URL fixes the filterType and imageType values, so each request carries them;
   * Retrofit appends max and offset after them.
   */
  @GET("/api/virtual-images?filterType=User&imageType=qcow2")
  Call<HpePagedVirtualImages> listVirtualImages(
      @Query("max") Integer max, @Query("offset") Integer offset);
}
