/*
 * Works with the Prism v4.0 category endpoints through the inherited request helpers. findByKey
 * sends a GET with a key filter and maps the response's data array into V4Category objects.
 * createCategory and deleteCategory each build a CategoryTask in RUNNING state, send a POST or
 * DELETE through sendRequest and return that task. The task exists before the request, so its task
 * id can appear in the log line. Creation also records the new category's extId on the task.
 */
package com.solbevo.horizon.sg.xpe.lib.service.category;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Category;
import com.solbevo.horizon.sg.xpe.lib.service.NutanixServiceBase;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.CategoryTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Service implementation for managing Nutanix categories.
 * Provides functionality to find, create and delete categories for organizing and tagging resources.
 */
@Slf4j
public class NutanixCategoryServiceImpl extends NutanixServiceBase<CategoryTask>
        implements NutanixCategoryService {

    /**
     * OData filter template: the searched key fills %s inside single quotes and is compared for
     * equality.
     */
    private static final String FIND_CATEGORIES_BY_KEY_API_URL = "/config/categories?$filter=key eq '%s'";

    /**
     * Constructs a new NutanixCategoryServiceImpl.
     *
     * @param connectionManager the connection manager
     * @param taskManager the task manager
     * @param apeRequests the Nutanix API requests handler
     * @param okHttpClient the OkHttp client
     */
    public NutanixCategoryServiceImpl(ConnectionManager connectionManager,
                                      TaskManager taskManager,
                                      ApeRequests apeRequests,
                                      OkHttpClient okHttpClient) {
        super(connectionManager, taskManager, apeRequests, okHttpClient);
    }

    @Override
    public List<V4Category> findByKey(String key) throws ApeException {
        // The key is handed to buildApiUrl with the template for its %s placeholder, e.g. key
        // uag-gw yields a filter of key eq 'uag-gw'.
        String apiUrl = buildApiUrl("/api/prism/v4.0", FIND_CATEGORIES_BY_KEY_API_URL, key);
        Request request = apeRequests.getRequests(apiUrl);

        return sendRequest(request, response -> {
            JsonNode root = objectMapper.readTree(response.body().string());
            JsonNode dataNode = root.get("data");
            // A response without a data field is treated as no match and gives an empty immutable
            // list instead of failing on null.
            if (dataNode == null) {
                return List.of();
            }
            // The data node is re-serialised and read back as a typed list; a generic
            // List<V4Category> needs a TypeReference to keep its element type.
            return objectMapper.readValue(dataNode.toString(), new TypeReference<List<V4Category>>() {});
        });
    }

    @Override
    @SneakyThrows
    public CategoryTask createCategory(String key, String value) throws ApeException {
        // Key and value are stored on the task so the caller can see what was requested; the id
        // stays unset until the response supplies the extId.
        CategoryTask task = CategoryTask.builder()
                .categoryOperation(CategoryTask.CategoryOperation.CREATE_KEY)
                .categoryKey(key)
                .categoryValue(value)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .build();
        log.info("Task {} - Creating category with key '{}' and value '{}'",
                task.getTaskId(), key, value);

        String apiUrl = buildApiUrl(task, "/api/prism/v4.0", "/config/categories");
        // Assuming you are creating a category with a single key-value pair
        V4Category category = V4Category.builder()
                        .key(key)
                        .value(value)
                        .type("USER") // Type is always USER for custom categories
                        .build();

        // @SneakyThrows on the method lets the checked exception from JSON serialisation escape
        // without being declared.
        String jsonBody = objectMapper.writeValueAsString(category);
        Request request = apeRequests.postRequests(apiUrl, jsonBody);

        return sendRequest(task, request, response -> {
            JsonNode root = objectMapper.readTree(response.body().string());
            // The response is expected to carry data.extId; that value becomes the task's id, the
            // same kind of id deleteCategory takes.
            String extId = root.get("data").get("extId").asText();
            task.setId(extId);
            return task;
        });
    }

    @Override
    public CategoryTask deleteCategory(String categoryExtId) throws ApeException {
        // For deletion the task id is the category's extId from the start, because the
        // two-argument sendRequest below has no response handler to fill it in.
        CategoryTask task = CategoryTask.builder()
                .categoryOperation(CategoryTask.CategoryOperation.DELETE_KEY)
                .id(categoryExtId)
                .taskStatus(XpeTask.TaskStatus.RUNNING)
                .build();
        log.info("Task {} - Deleting category with extId '{}'",
                task.getTaskId(), categoryExtId);

        String apiUrl = buildApiUrl(task, "/api/prism/v4.0", "/config/categories/%s", categoryExtId);
        Request request = apeRequests.deleteRequests(apiUrl);

        return sendRequest(task, request);
    }

}
