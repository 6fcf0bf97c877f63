package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * MAC 주소 사용 여부를 확인하는 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API 작업의 응답 데이터를 처리하는 데 사용됩니다.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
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
@XmlRootElement(name = "CheckIfMACAddressInUseResponse")
public class CheckIfMACAddressInUseResponse
    implements Serializable
{

    // This element is optional and repeatable. An absent returnval element leaves the field null
    // until the getter replaces it with an empty list.
    protected List<String> returnval;

    /**
     * MAC 주소 사용 여부를 확인하는 작업의 결과를 나타내는 MAC 주소 목록을 반환합니다.
     * 이 목록은 요청된 MAC 주소가 사용 중인지 확인한 결과를 포함합니다.
     * 만약 현재 {@code returnval} 목록이 {@code null}인 경우, 새 ArrayList를 초기화하여 반환합니다.
     *
     * @return MAC 주소 사용 여부에 대한 결과 목록
     */
    public List<String> getReturnval() {
        // Here an empty result cannot be told apart from a missing one, and the getter never
        // returns null.
        if (returnval == null) {
            returnval = new ArrayList<>();
        }
        return this.returnval;
    }

}
