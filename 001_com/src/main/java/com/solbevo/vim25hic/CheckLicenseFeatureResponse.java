package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 라이선스 기능 확인 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API 작업의 응답 데이터를 처리하는 데 사용됩니다.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
@XmlRootElement(name = "CheckLicenseFeatureResponse")
public class CheckLicenseFeatureResponse
    implements Serializable
{

    // A primitive boolean defaults to false, so a reply without returnval reads the same as an
    // explicit false. The schema gives no minOccurs 0, which makes the element mandatory.
    protected boolean returnval;

    /**
     * 라이선스 기능 확인 작업의 결과를 나타내는 boolean 값을 반환합니다.
     *
     * @return 라이선스 기능 확인 결과를 나타내는 boolean 값 (true or false)
     */
    public boolean isReturnval() {
        // The getter is named isReturnval rather than getReturnval, following the bean convention
        // for a primitive boolean.
        return returnval;
    }

    /**
     * 라이선스 기능 확인 작업의 결과를 설정합니다.
     *
     * @param value 설정할 boolean 값 (true or false)
     */
    public void setReturnval(boolean value) {
        this.returnval = value;
    }

}
