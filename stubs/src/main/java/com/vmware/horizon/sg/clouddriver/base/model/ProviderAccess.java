// Stand-in for the cloud driver's ProviderAccess base model (outside code, not on Maven Central):
// the access data common to every provider kind.
package com.vmware.horizon.sg.clouddriver.base.model;

import lombok.Data;

@Data
public class ProviderAccess {
    private String url;
    private String username;
    private String password;
}
