package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 리소스 사용자 정의를 확인하는 작업에 대한 응답을 나타냅니다.
 * 이 클래스는 vSphere API 작업에서 사용자 정의 리소스 사양을 검증한 후의 응답 구조를 정의합니다.
 * "CheckCustomizationResources" API 호출에 대한 결과를 처리하는 데 사용됩니다.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "CheckCustomizationResourcesResponse")
public class CheckCustomizationResourcesResponse implements Serializable {
    // 사용자 정의 리소스 검증 결과를 나타내는 응답 필드는 없습니다.
}
