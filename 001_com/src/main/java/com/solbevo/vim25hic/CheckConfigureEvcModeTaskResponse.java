package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * EVC 설정 모드를 검증하는 vSphere API 작업의 응답을 나타내는 클래스입니다.
 * 이 클래스는 vSphere API의 CheckConfigureEvcMode_TaskResponse 요소를 구현합니다.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "CheckConfigureEvcMode_TaskResponse")
public class CheckConfigureEvcModeTaskResponse implements Serializable {

    // The schema makes returnval mandatory, so a response holding a null reference does not match
    // it. The root element name keeps the underscore of the wire name, which the class name drops.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * EVC 설정 모드 검증 작업에 대한 참조를 반환합니다.
     *
     * @return 작업에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    /**
     * EVC 설정 모드 검증 작업에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
