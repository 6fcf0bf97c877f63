package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DAS 승인 확인에 대한 응답을 나타냅니다.
 * 이 클래스는 DAS 승인 확인 작업의 결과를 처리하는 데 사용됩니다.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}ClusterDasAdmissionResult"/>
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
@XmlRootElement(name = "CheckDasAdmissionResponse")
public class CheckDasAdmissionResponse implements Serializable {

    // The schema requires one result. Because XmlType has an empty name, this anonymous type
    // appears only as the CheckDasAdmissionResponse root element. A null result leaves the reply
    // out of step with the schema.
    @XmlElement(required = true)
    protected ClusterDasAdmissionResult returnval;

    /**
     * DAS 승인 확인 결과를 반환합니다.
     *
     * @return DAS 승인 결과에 대한 {@link ClusterDasAdmissionResult} 객체
     */
    public ClusterDasAdmissionResult getReturnval() {
        return returnval;
    }

    /**
     * DAS 승인 확인 결과를 설정합니다.
     *
     * @param value 설정할 {@link ClusterDasAdmissionResult} 객체
     */
    public void setReturnval(ClusterDasAdmissionResult value) {
        this.returnval = value;
    }

}
