package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 업데이트 확인 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 업데이트 세트를 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckForUpdatesRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckForUpdatesRequestType", propOrder = {
    "_this",
    "version"
})
public class CheckForUpdatesRequestType
    implements Serializable
{

    // This element is required, unlike version. The accessors are named getThis and setThis
    // because a field cannot be called this.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema sets minOccurs 0, so a null version omits the element. It must stay after _this,
    // because propOrder fixes the element sequence.
    protected String version;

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
     * 검색할 업데이트의 버전을 반환합니다.
     *
     * @return 업데이트 버전을 나타내는 {@link String} 객체
     */
    public String getVersion() {
        return version;
    }

    /**
     * 검색할 업데이트의 버전을 설정합니다.
     *
     * @param value 설정할 업데이트 버전을 나타내는 {@link String} 객체
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
