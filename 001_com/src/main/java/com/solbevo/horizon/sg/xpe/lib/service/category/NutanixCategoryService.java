/*
 * Declares lookup of categories by key and task-returning creation and deletion of a category,
 * where deletion is addressed by the category's external ID.
 */
package com.solbevo.horizon.sg.xpe.lib.service.category;

import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Category;
import com.solbevo.horizon.sg.xpe.model.CategoryTask;

import java.util.List;

/**
 * Interface for Nutanix Category Service.
 */
public interface NutanixCategoryService {

    List<V4Category> findByKey (String key) throws ApeException;

    CategoryTask createCategory(String key, String value) throws ApeException;

    CategoryTask deleteCategory(String categoryExtId) throws ApeException;

}
