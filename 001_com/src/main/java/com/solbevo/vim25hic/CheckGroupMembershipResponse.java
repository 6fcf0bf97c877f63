package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 그룹 멤버십 확인 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 각 확인 결과를 Boolean 값 목록으로 담습니다.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{http://www.w3.org/2001/XMLSchema}boolean" maxOccurs="unbounded" minOccurs="0"/>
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
@XmlRootElement(name = "CheckGroupMembershipResponse")
public class CheckGroupMembershipResponse
    implements Serializable
{

    // The values are boxed Boolean so the list can hold the unmarshalled entries. minOccurs is 0,
    // so an empty list is a valid reply.
    @XmlElement(type = Boolean.class)
    protected List<Boolean> returnval;

    /**
     * 그룹 멤버십 확인 결과를 나타내는 Boolean 값 목록을 반환합니다.
     * 목록이 {@code null}이면 새 리스트를 생성하여 반환합니다.
     *
     * @return 그룹 멤버십 확인 결과에 대한 {@link List} of {@link Boolean} 객체
     */
    public List<Boolean> getReturnval() {
        // The list is created lazily and has no setter. The caller always gets a non-null list,
        // and changes to it stay in this object.
        if (returnval == null) {
            returnval = new ArrayList<>();
        }
        return this.returnval;
    }

}
