/*
 * Lifecycle and work-item factory that message framework services implement.
 */
package com.solbevo.vdi.mfwj;

public interface IService {
    boolean Init(String xml);
    boolean Exit();
    void Pause();
    void Continue();
    WorkItem CreateWorkItem();
}
