package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DAS 재구성 확인을 위한 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 클러스터의 DAS 구성 변경을 확인하는 작업을 처리합니다.
 *
 * <pre>
 * &lt;complexType name="CheckReconfigureDasRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:vim25}_this"/>
 *         &lt;element name="dasConfig" type="{urn:vim25}ClusterDasConfigInfo"/>
 *         &lt;element name="modify" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckReconfigureDasRequestType", propOrder = {
    "_this",
    "dasConfig",
    "modify"
})
public class CheckReconfigureDasRequestType
    implements Serializable
{

    // _this and dasConfig are required. modify has no minOccurs 0 either, so all three elements
    // belong in every request.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // dasConfig must be set, because a null config does not match the schema.
    @XmlElement(required = true)
    protected ClusterDasConfigInfo dasConfig;
    // A primitive cannot be null, so modify is always written and is false when never set. An
    // unset value and an explicit false are therefore sent the same way.
    protected boolean modify;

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
     * 클러스터의 DAS 구성 정보를 반환합니다.
     *
     * @return 클러스터의 DAS 구성 정보에 대한 {@link ClusterDasConfigInfo} 객체
     */
    public ClusterDasConfigInfo getDasConfig() {
        return dasConfig;
    }

    /**
     * 클러스터의 DAS 구성 정보를 설정합니다.
     *
     * @param value 설정할 {@link ClusterDasConfigInfo} 객체
     */
    public void setDasConfig(ClusterDasConfigInfo value) {
        this.dasConfig = value;
    }

    /**
     * DAS 구성을 수정할지 여부를 반환합니다.
     *
     * @return DAS 구성 수정 여부를 나타내는 boolean 값 (true or false)
     */
    public boolean isModify() {
        return modify;
    }

    /**
     * DAS 구성을 수정할지 여부를 설정합니다.
     *
     * @param value 설정할 boolean 값 (true or false)
     */
    public void setModify(boolean value) {
        this.modify = value;
    }

}
