package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UpdateStatsRequestType complex type.
 * *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * *
 * <pre>
 * &lt;complexType name="UpdateStatsRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="providerId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="cluster" type="{urn:hic}ManagedObjectReference"/>
 *         &lt;element name="stats" type="{urn:hic}ExternalStatsManagerStatsUpdate" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateStatsRequestType", propOrder = { "_this", "providerId",
		"cluster", "stats" })
public class UpdateStatsRequestType implements Serializable {

	// Field names must match the propOrder entries exactly, and that order fixes element order on
	// the wire: _this, providerId, cluster, then every stats item.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	
	// Required only marks the element in the schema; a null value is not rejected here and is
	// simply left out when marshalled.
	@XmlElement(required = true)
	protected String providerId;

	@XmlElement(required = true)
	protected ManagedObjectReference cluster;

	// Left null until getStats is first called; an empty or null list puts no stats elements on
	// the wire.
	protected List<ExternalStatsManagerStatsUpdate> stats;
	

	/**
	 * Gets the value of the this property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getThis() {
		return _this;
	}


	public void setThis(ManagedObjectReference value) {
		this._this = value;
	}

	
	/**
	 * Gets the value of the providerId property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getProviderId() {
		return providerId;
	}


	public void setProviderId(String value) {
		this.providerId = value;
	}

	
	/**
	 * Gets the value of the cluster property.
	 *
	 * @return possible object is
	 * {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getCluster() {
		return cluster;
	}

	
	public void setCluster(ManagedObjectReference value) {
		this.cluster = value;
	}
	

	/**
	 * Gets the value of the stats property.
	 * *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the stats property.
	 * *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getStats().add(newItem);
	 * </pre>
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ExternalStatsManagerStatsUpdate }
	 */
	public List<ExternalStatsManagerStatsUpdate> getStats() {
		// Created on first access so callers never get null; even a read-only call leaves an empty
		// list behind.
		if (stats == null) {
			stats = new ArrayList<>();
		}
		return this.stats;
	}
}
