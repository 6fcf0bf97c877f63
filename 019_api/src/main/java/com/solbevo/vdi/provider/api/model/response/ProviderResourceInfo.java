package com.solbevo.vdi.provider.api.model.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identity of a resource a provider reports: its provider id and its name.
 */
@Getter
@Setter
@ToString
public class ProviderResourceInfo {

  private String id;

  private String name;
}
