package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * vSphere API에서 VM 마이그레이션 가능 여부를 확인하는 작업의 응답을 나타냅니다.
 * 이 클래스는 확인 작업에 대한 참조를 반환하는 데 사용됩니다.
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
@XmlRootElement(name = "CheckMigrate_TaskResponse")
public class CheckMigrateTaskResponse
    implements Serializable
{

    // The schema requires this reference inside the CheckMigrate_TaskResponse root element. That
    // root name keeps the underscore of the wire format, and changing it would stop replies from
    // mapping to this class.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * VM 마이그레이션 가능 여부를 확인하는 작업에 대한 {@link ManagedObjectReference} 객체를 반환합니다.
     *
     * @return 마이그레이션 가능 여부 확인 작업에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    /**
     * VM 마이그레이션 가능 여부 확인 작업에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
