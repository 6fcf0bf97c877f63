package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 호스트 준수 상태를 확인하기 위한 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 호스트 준수 상태를 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckHostComplianceRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="config" type="{urn:vim25}HostProfileConfigInfo"/>
 *         &lt;element name="hostInfo" type="{urn:vim25}ProfileHostProfileEngineHostInfo" minOccurs="0"/>
 *         &lt;element name="deferredParam" type="{urn:vim25}ProfileDeferredPolicyOptionParameter" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckHostComplianceRequestType", propOrder = {
    "_this",
    "config",
    "hostInfo",
    "deferredParam"
})
public class CheckHostComplianceRequestType
    implements Serializable
{

    // The schema requires both _this and config, while hostInfo and deferredParam may be left
    // unset. The declaration order matters less than propOrder, which must list all four fields in
    // schema sequence.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected HostProfileConfigInfo config;
    // The schema allows zero occurrences, so a null value omits the element entirely.
    protected ProfileHostProfileEngineHostInfo hostInfo;
    // JAXB fills this field directly under field access. There is no setter for the list.
    protected List<ProfileDeferredPolicyOptionParameter> deferredParam;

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
     * 호스트 프로파일의 구성 정보를 반환합니다.
     *
     * @return 호스트 프로파일의 구성 정보에 대한 {@link HostProfileConfigInfo} 객체
     */
    public HostProfileConfigInfo getConfig() {
        return config;
    }

    /**
     * 호스트 프로파일의 구성 정보를 설정합니다.
     *
     * @param value 설정할 {@link HostProfileConfigInfo} 객체
     */
    public void setConfig(HostProfileConfigInfo value) {
        this.config = value;
    }

    /**
     * 호스트 엔진 정보를 반환합니다.
     *
     * @return 호스트 엔진 정보에 대한 {@link ProfileHostProfileEngineHostInfo} 객체
     */
    public ProfileHostProfileEngineHostInfo getHostInfo() {
        return hostInfo;
    }

    /**
     * 호스트 엔진 정보를 설정합니다.
     *
     * @param value 설정할 {@link ProfileHostProfileEngineHostInfo} 객체
     */
    public void setHostInfo(ProfileHostProfileEngineHostInfo value) {
        this.hostInfo = value;
    }

    /**
     * 지연 정책 옵션 매개변수 목록을 반환합니다.
     * 이 목록은 호스트 준수 상태 확인에 사용되는 추가 매개변수를 포함합니다.
     * 만약 현재 {@code deferredParam} 목록이 {@code null}인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return 지연 정책 옵션 매개변수 목록
     */
    public List<ProfileDeferredPolicyOptionParameter> getDeferredParam() {
        // This returns the live list and never null. Adding to it is the only way to set deferred
        // parameters, and an empty list writes no deferredParam elements.
        if (deferredParam == null) {
            deferredParam = new ArrayList<>();
        }
        return this.deferredParam;
    }

}
