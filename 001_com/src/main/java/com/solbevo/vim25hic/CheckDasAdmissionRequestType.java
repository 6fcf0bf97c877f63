package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DAS 승인 확인 요청을 나타내는 클래스입니다.
 * 이 클래스는 vSphere API에서 DAS 승인 확인 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckDasAdmissionRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckDasAdmissionRequestType", propOrder = {
    "_this",
    "vm"
})
public class CheckDasAdmissionRequestType
    implements Serializable
{

    // The field is named _this because this is a Java keyword. The element name comes from the
    // field, so renaming it changes the wire name and breaks propOrder.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema allows unbounded vm entries but gives no minOccurs, so at least one is required.
    // An empty list writes no vm element.
    @XmlElement(required = true)
    protected List<ManagedObjectReference> vm;

    /**
     * 이 요청과 연관된 vSphere API 객체에 대한 참조를 반환합니다.
     *
     * @return vSphere API 객체에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * 이 요청과 연관된 vSphere API 객체에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * VM 목록을 반환합니다.
     * 이 목록은 승인 여부를 확인할 가상 머신들을 포함합니다.
     * 만약 현재 vm 목록이 null인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return vm 객체에 대한 {@link List} of {@link ManagedObjectReference} 객체
     */
    public List<ManagedObjectReference> getVm() {
        // There is no setter. Callers fill the list returned here, and later calls return the same
        // instance.
        if (vm == null) {
            vm = new ArrayList<>();
        }
        return this.vm;
    }
}
