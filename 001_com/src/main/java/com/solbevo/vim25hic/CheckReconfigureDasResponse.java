package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DAS 재구성 확인 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API 작업의 결과를 처리하는 데 사용됩니다.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}ClusterDasPrecheckResult"/>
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
@XmlRootElement(name = "CheckReconfigureDasResponse")
public class CheckReconfigureDasResponse
    implements Serializable
{

    // The schema requires one ClusterDasPrecheckResult. With an anonymous XmlType, this class is
    // reached only through the CheckReconfigureDasResponse root element, and a null returnval
    // leaves the reply out of step with the schema.
    @XmlElement(required = true)
    protected ClusterDasPrecheckResult returnval;

    /**
     * DAS 재구성 확인 작업의 결과를 나타내는 {@link ClusterDasPrecheckResult} 객체를 반환합니다.
     *
     * @return DAS 재구성 확인 결과에 대한 {@link ClusterDasPrecheckResult} 객체
     */
    public ClusterDasPrecheckResult getReturnval() {
        return returnval;
    }

    /**
     * DAS 재구성 확인 작업의 결과를 설정합니다.
     *
     * @param value 설정할 {@link ClusterDasPrecheckResult} 객체
     */
    public void setReturnval(ClusterDasPrecheckResult value) {
        this.returnval = value;
    }

}
