package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 호스트 준수 상태를 확인하는 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API 작업의 결과를 처리하는 데 사용됩니다.
 * 호스트 준수 상태 확인 작업의 결과를 포함하는 필드를 정의합니다.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}ComplianceResult"/>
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
@XmlRootElement(name = "CheckHostComplianceResponse")
public class CheckHostComplianceResponse
    implements Serializable
{

    // The schema requires a single ComplianceResult, so a reply without it does not match. The
    // anonymous type maps this class only to the CheckHostComplianceResponse root element, so
    // changing that root name stops incoming replies from binding here.
    @XmlElement(required = true)
    protected ComplianceResult returnval;

    /**
     * 호스트 준수 상태 확인 작업의 결과를 나타내는 {@link ComplianceResult} 객체를 반환합니다.
     *
     * @return 호스트 준수 상태 확인 결과에 대한 {@link ComplianceResult} 객체
     */
    public ComplianceResult getReturnval() {
        return returnval;
    }

    /**
     * 호스트 준수 상태 확인 작업의 결과를 설정합니다.
     *
     * @param value 설정할 {@link ComplianceResult} 객체
     */
    public void setReturnval(ComplianceResult value) {
        this.returnval = value;
    }

}
