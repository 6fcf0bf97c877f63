package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * VM 마이그레이션을 확인하기 위한 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 VM 마이그레이션 가능 여부를 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckMigrateRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="host" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="pool" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/>
 *         &lt;element name="state" type="{urn:vim25}VirtualMachinePowerState" minOccurs="0"/>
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
@XmlType(name = "CheckMigrateRequestType", propOrder = {
    "_this",
    "vm",
    "host",
    "pool",
    "state",
    "testType"
})
public class CheckMigrateRequestType
    implements Serializable
{

    // _this and vm are mandatory. host, pool, state and testType are optional, and each is omitted
    // when null or empty.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected ManagedObjectReference vm;
    // JAXB takes the wire order from propOrder, not from the field order. propOrder must list
    // every mapped field, so adding a field without listing it there fails binding.
    protected ManagedObjectReference host;
    protected ManagedObjectReference pool;
    // The enum is written as a string value, matching the string schema type declared here. A null
    // state omits the element.
    @XmlSchemaType(name = "string")
    protected VirtualMachinePowerState state;
    // This element is optional and repeatable. There is no setter, so the list is filled through
    // getTestType.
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
     * 마이그레이션할 VM에 대한 참조를 반환합니다.
     *
     * @return 마이그레이션할 VM에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getVm() {
        return vm;
    }

    /**
     * 마이그레이션할 VM에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    /**
     * 마이그레이션 대상 호스트에 대한 참조를 반환합니다.
     *
     * @return 마이그레이션 대상 호스트에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getHost() {
        return host;
    }

    /**
     * 마이그레이션 대상 호스트에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

    /**
     * 마이그레이션 대상 리소스 풀에 대한 참조를 반환합니다.
     *
     * @return 마이그레이션 대상 리소스 풀에 대한 {@link ManagedObjectReference} 객체
     */
    public ManagedObjectReference getPool() {
        return pool;
    }

    /**
     * 마이그레이션 대상 리소스 풀에 대한 참조를 설정합니다.
     *
     * @param value 설정할 {@link ManagedObjectReference} 객체
     */
    public void setPool(ManagedObjectReference value) {
        this.pool = value;
    }

    /**
     * 마이그레이션할 VM의 전원 상태를 반환합니다.
     *
     * @return {@link VirtualMachinePowerState} 객체
     */
    public VirtualMachinePowerState getState() {
        return state;
    }

    /**
     * 마이그레이션할 VM의 전원 상태를 설정합니다.
     *
     * @param value 설정할 {@link VirtualMachinePowerState} 객체
     */
    public void setState(VirtualMachinePowerState value) {
        this.state = value;
    }

    /**
     * 테스트 유형 목록을 반환합니다.
     * 이 목록은 마이그레이션 가능 여부를 확인하기 위한 테스트 유형을 포함합니다.
     * 만약 현재 {@code testType} 목록이 {@code null}인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return 테스트 유형 목록
     */
    public List<String> getTestType() {
        // The list is created lazily, so callers never see null, and every call returns the same
        // list. An empty list writes no testType elements.
        if (testType == null) {
            testType = new ArrayList<>();
        }
        return this.testType;
    }

}
