package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 프로파일 준수 상태를 확인하기 위한 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 프로파일의 준수 상태를 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckProfileComplianceRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="entity" type="{urn:vim25}ManagedObjectReference" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckProfileComplianceRequestType", propOrder = {
    "_this",
    "entity"
})
public class CheckProfileComplianceRequestType
    implements Serializable
{

    // This element is required, and only entity may be omitted.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // minOccurs is 0, so unlike the vm list in the DAS admission request, an empty entity list is
    // valid. It simply sends no entity elements.
    protected List<ManagedObjectReference> entity;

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
     * 프로파일 준수를 확인할 객체 목록을 반환합니다.
     * 이 목록은 프로파일 준수 상태를 확인할 대상 객체들을 포함합니다.
     * 만약 현재 {@code entity} 목록이 {@code null}인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return 프로파일 준수 확인을 위한 객체 목록
     */
    public List<ManagedObjectReference> getEntity() {
        // The list is created lazily and reused. With no setter, entities are added through the
        // returned list.
        if (entity == null) {
            entity = new ArrayList<>();
        }
        return this.entity;
    }

}
