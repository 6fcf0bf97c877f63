package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.model.FieldValue;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Extensions to ProviderResourceInfo with a description and additional data.
 *
 * <p>The additional data allows operations to pass generic provider-specific information that
 * might be used in later operations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ResourceInfoExtended extends ProviderResourceInfo {

  /**
   * Both fields default to null; the generated toString also includes the parent's fields.
   */
  private String description;

  private FieldValue additionalData;
}
