package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DAS VMCP 구성의 변경 가능 여부를 확인하기 위한 요청을 나타냅니다.
 * 이 클래스는 vSphere API에서 DAS 구성을 검증하는 데 사용됩니다.
 *
 * <pre>
 * &lt;complexType name="CheckReconfigureDasVmcpRequestType">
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
@XmlType(name = "CheckReconfigureDasVmcpRequestType", propOrder = {
    "_this",
    "dasConfig",
    "modify"
})
public class CheckReconfigureDasVmcpRequestType
    implements Serializable
{

    // This element is required, and its element name comes from the field name _this. The
    // accessors use getThis and setThis because this is a keyword.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The schema requires dasConfig, so leaving it null gives a request that does not match.
    @XmlElement(required = true)
    protected ClusterDasConfigInfo dasConfig;
    // Being primitive, modify is always marshalled and defaults to false. A request built without
    // calling setModify still sends false rather than leaving the element out.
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
     * DAS에 대한 클러스터 구성 정보를 반환합니다.
     *
     * @return DAS에 대한 클러스터 구성 정보에 대한 {@link ClusterDasConfigInfo} 객체
     */
    public ClusterDasConfigInfo getDasConfig() {
        return dasConfig;
    }

    /**
     * DAS에 대한 클러스터 구성 정보를 설정합니다.
     *
     * @param value 설정할 {@link ClusterDasConfigInfo} 객체
     */
    public void setDasConfig(ClusterDasConfigInfo value) {
        this.dasConfig = value;
    }

    /**
     * DAS 구성을 수정할지 여부를 반환합니다.
     *
     * @return DAS 수정 여부를 나타내는 boolean 값 (true or false)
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
