/*
 * Identifies a query by its type, which is kept as the single entry of the entity type hierarchy,
 * optionally together with an explicit internal id.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.QueryId;

import java.util.Collections;
import java.util.List;

public class QueryIdX extends LocalEntityIdX implements QueryId {
	
	private static final long serialVersionUID = 1L;

	@Override
	protected String getEntityType() {
		return "Query";
	}
	
	public QueryIdX(String queryType)
	{
		super(Collections.singletonList(queryType));
		this.queryType = queryType;
	}

	public QueryIdX(String queryType, String internalId) {
		super(Collections.singletonList(queryType), internalId);
		this.queryType = queryType;
	}

	public QueryIdX(QueryId id) {
		super(id);
	}

	public String getQueryType() {
		return queryType;
	}
	
	private String queryType;
	
	/**
	 * Accepts exactly one entry. For ids made by the copy constructor, queryType is assigned here
	 * and nowhere else in this class.
	 */
	@Override
	protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
		if (typeHierarchy.size() != 1) {
			throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
		}
		this.queryType = typeHierarchy.get(0);
	}
}
