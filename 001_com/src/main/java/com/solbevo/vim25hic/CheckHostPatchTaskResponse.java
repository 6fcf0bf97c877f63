package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 특정 호스트 패치 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API의 {@code CheckHostPatch_Task} 작업의 응답을 나타냅니다.
 * 호스트 패치 확인 작업의 결과를 포함하는 필드를 정의합니다.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "CheckHostPatch_TaskResponse")
public class CheckHostPatchTaskResponse
    implements Serializable
{

    // The reply carries a ManagedObjectReference rather than a result value, and the schema
    // requires it. The root element is CheckHostPatch_TaskResponse with an underscore. That name
    // must match the wire name even though the class name drops the underscore.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * 호스트 패치 확인 작업의 결과를 나타내는 {@link ManagedObjectReference} 객체를 반환합니다.
     *
     * @return 작업의 결과에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    /**
     * 호스트 패치 확인 작업의 결과를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
