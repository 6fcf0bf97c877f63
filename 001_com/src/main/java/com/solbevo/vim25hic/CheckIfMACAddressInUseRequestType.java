package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 요청된 MAC 주소가 이미 사용 중인지 확인하는 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 MAC 주소의 사용 여부를 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckIfMACAddressInUseRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="macAddress" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckIfMACAddressInUseRequestType", propOrder = {
    "_this",
    "macAddress"
})
public class CheckIfMACAddressInUseRequestType
    implements Serializable
{

    // getThis and setThis stand in for the keyword this, while the field and the element keep the
    // underscore. The schema makes this element mandatory.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // maxOccurs is unbounded and no minOccurs is given, so at least one address is required. An
    // empty list writes no macAddress element.
    @XmlElement(required = true)
    protected List<String> macAddress;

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
     * 검색할 MAC 주소 목록을 반환합니다.
     * 이 목록은 사용 여부를 확인할 MAC 주소들을 포함합니다.
     * 만약 현재 {@code macAddress} 목록이 {@code null}인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return MAC 주소 목록
     */
    public List<String> getMacAddress() {
        // No setter exists. Add addresses to the list returned here, which is created once and
        // reused.
        if (macAddress == null) {
            macAddress = new ArrayList<>();
        }
        return this.macAddress;
    }

}
