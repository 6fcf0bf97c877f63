package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 업데이트 확인 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API 작업의 응답 데이터를 처리하는 데 사용됩니다.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vim25}UpdateSet" minOccurs="0"/>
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
@XmlRootElement(name = "CheckForUpdatesResponse")
public class CheckForUpdatesResponse
    implements Serializable
{

    // Unlike most responses here, returnval is optional. getReturnval can therefore return null
    // after unmarshalling, and callers must check for that before use.
    protected UpdateSet returnval;

    /**
     * 업데이트 확인 작업의 결과를 나타내는 {@link UpdateSet} 객체를 반환합니다.
     *
     * @return 업데이트 작업에 대한 {@link UpdateSet} 객체
     */
    public UpdateSet getReturnval() {
        return returnval;
    }

    /**
     * 업데이트 확인 작업의 결과를 설정합니다.
     *
     * @param value 설정할 {@link UpdateSet} 객체
     */
    public void setReturnval(UpdateSet value) {
        this.returnval = value;
    }

}
