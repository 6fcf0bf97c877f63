package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * VM 전원 켜기 가능 여부를 확인하는 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 VM 전원 켜기 상태를 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckPowerOnRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="host" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="pool" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="testType" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckPowerOnRequestType", propOrder = {
    "_this",
    "vm",
    "host",
    "pool",
    "testType"
})
public class CheckPowerOnRequestType
    implements Serializable
{

    // The field is named _this because this is reserved, and the element name follows the field.
    // This element is required.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // vm is the one required argument besides _this. A null vm does not match the schema.
    @XmlElement(required = true)
    protected ManagedObjectReference vm;
    // host and pool are optional, and a null value leaves the element out.
    protected ManagedObjectReference host;
    protected ManagedObjectReference pool;
    // This type has no state field, so propOrder lists five names. It must be kept in step with
    // the declared fields.
    protected List<String> testType;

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
     * 전원을 켜려는 VM에 대한 참조를 반환합니다.
     *
     * @return 전원을 켜려는 VM에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getVm() {
        return vm;
    }

    /**
     * 전원을 켜려는 VM에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    /**
     * VM이 위치할 타겟 호스트에 대한 참조를 반환합니다.
     *
     * @return 타겟 호스트에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getHost() {
        return host;
    }

    /**
     * VM이 위치할 타겟 호스트에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

    /**
     * VM이 포함될 리소스 풀에 대한 참조를 반환합니다.
     *
     * @return VM이 포함될 리소스 풀에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getPool() {
        return pool;
    }

    /**
     * VM이 포함될 리소스 풀에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setPool(ManagedObjectReference value) {
        this.pool = value;
    }

    /**
     * 전원 켜기 가능 여부를 확인하기 위한 테스트 유형 목록을 반환합니다.
     * 이 목록은 전원 켜기 가능 여부를 확인하기 위한 다양한 테스트 유형을 포함합니다.
     * 만약 현재 {@code testType} 목록이 {@code null}인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return 테스트 유형 목록
     */
    public List<String> getTestType() {
        // This never returns null. The list is created once, and callers add test types to it
        // because there is no setter. An empty list sends no testType elements.
        if (testType == null) {
            testType = new ArrayList<>();
        }
        return this.testType;
    }

}
