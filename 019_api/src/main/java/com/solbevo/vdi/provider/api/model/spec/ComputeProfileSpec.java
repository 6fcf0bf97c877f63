/*
 * Carries the CPU and memory sizing of a provider resource in four int fields. Each is 0 until
 * set, and nothing here checks for zero or negative values.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.util.StringHelper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComputeProfileSpec extends ProviderResourceSpec {
    int numCPU;
    int coresPerSocket;
    int memoryInMB;
    int threadsPerCore;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ComputeProfileSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // The base call comes first so that pid and name lead the output, ahead of the sizing
        // fields.
        super.appendToStringFields(sb);
        StringHelper.appendField(sb, "numCPU", numCPU);
        StringHelper.appendField(sb, "coresPerSocket", coresPerSocket);
        StringHelper.appendField(sb, "memoryInMB", memoryInMB);
        StringHelper.appendField(sb, "threadsPerCore", threadsPerCore);
    }
}
