/*
 * Queries and imports disk images through the Prism vmm v4.0 content API and can check a new
 * image's checksum. Lookups by name or id send a GET and map the response's data node into V4Image
 * objects. create derives the image name from the last path segment of the source URL, POSTs a
 * DISK_IMAGE with a URL source and waits on the resulting task. It then hands the task's id to
 * verifyImageIntegrity. When a checksum is supplied, verification reads the image back through
 * findById before the import is reported done.
 */
package com.solbevo.horizon.sg.xpe.lib.service.image;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Image;
import com.solbevo.horizon.sg.xpe.lib.service.NutanixServiceBase;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.ImageTask;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link NutanixImageService} for managing Nutanix images.
 * <p>
 * This service provides operations to create, find, and verify images in Nutanix.
 */
@Slf4j
public class NutanixImageServiceImpl extends NutanixServiceBase<ImageTask> implements NutanixImageService {

    /**
     * The filter compares names for equality, so an image stored under a name other than the
     * source URL's last segment is not found.
     */
    private static final String FIND_IMAGES_BY_NAME_API_URL = "/content/images?$filter=name eq '%s'";
    private static final String FIND_IMAGE_BY_ID_API_URL = "/content/images/%s";

    // Constructor
    public NutanixImageServiceImpl(ConnectionManager connectionManager,
                                   TaskManager taskManager,
                                   ApeRequests apeRequests,
                                   OkHttpClient okHttpClient) {
        super(connectionManager, taskManager, apeRequests, okHttpClient);
    }

    @Override
    public List<V4Image> findByName(String imageName) throws ApeException {
        String apiUrl = buildApiUrl("/api/vmm/v4.0", FIND_IMAGES_BY_NAME_API_URL, imageName);
        Request request = apeRequests.getRequests(apiUrl);

        return sendRequest(request, response -> {
            JsonNode root = objectMapper.readTree(response.body().string());
            JsonNode dataNode = root.get("data");
            // Both a missing data field and an explicit JSON null are treated as no match and give
            // an empty list.
            if (dataNode == null || dataNode.isNull()) {
                return List.of();
            }
            return objectMapper.readValue(dataNode.toString(), new TypeReference<List<V4Image>>() {});
        });
    }

    @Override
    public V4Image findById(String imageId) throws ApeException {
        String apiUrl = buildApiUrl("/api/vmm/v4.0", FIND_IMAGE_BY_ID_API_URL, imageId);
        Request request = apeRequests.getRequests(apiUrl);

        return sendRequest(request, response -> {
            JsonNode root = objectMapper.readTree(response.body().string());
            // Unlike findByName there is no null check here; the response is expected to carry a
            // data object for the requested id.
            return objectMapper.readValue(root.get("data").toString(), V4Image.class);
        });
    }

    @Override
    @SneakyThrows
    public ImageTask create(String imageSource) throws ApeException {
        // Passing null as the checksum makes verifyImageIntegrity skip the check, because
        // StringUtils.isBlank(null) is true.
        return create(imageSource, null);
    }

    @Override
    @SneakyThrows
    public ImageTask create(String imageSource, String expectedChecksum) throws ApeException {
        log.info("Creating image from source {}", imageSource);
        String nutanixImageName = imageSource.substring(imageSource.lastIndexOf('/') + 1);
        // Create the image
        ImageTask imageTask = ImageTask.builder()
                .operation(ImageTask.ImageOperation.CREATE)
                .name(nutanixImageName)
                .build();

        String apiUrl = buildApiUrl(imageTask, "/api/vmm/v4.0", "/content/images");
        V4Image imageToCreate = new V4Image();
        imageToCreate.setName(nutanixImageName);
        imageToCreate.setType("DISK_IMAGE");
        // The UrlSource object type marks the source as a URL to import the image from.
        imageToCreate.setSource(V4Image.Source.builder()
                .objectType("vmm.v4.content.UrlSource")
                .url(imageSource)
                .build()
        );
        String jsonBody = objectMapper.writeValueAsString(imageToCreate);
        log.info("Making POST request to create image at URL: {}", apiUrl);
        // The full request body is logged only at debug level.
        log.debug(jsonBody);
        Request request = apeRequests.postRequests(apiUrl, jsonBody);

        // Wait for task completion, then verify the imported image
        imageTask = sendRequest(imageTask, request, true);
        // The id of the task returned by sendRequest is taken as the image id, both here and by
        // callers such as the UAG service's image step.
        verifyImageIntegrity(imageTask.getId(), expectedChecksum);
        return imageTask;
    }

    @Override
    public void verifyImageIntegrity(String imageId, String expectedChecksum) throws ApeException {
        // A blank expected checksum skips the post-import check.
        if (StringUtils.isBlank(expectedChecksum)) {
            log.info("No expected checksum provided for image {}; skipping post-import integrity verification",
                    imageId);
            return;
        }
        // Metadata is read back through findById; a null image, a missing checksum object or a
        // blank digest all fail, since there is nothing to compare.
        V4Image image = findById(imageId);
        if (image == null || image.getChecksum() == null || StringUtils.isBlank(image.getChecksum().getHexDigest())) {
            throw new ApeException(String.format(
                    "Post-import integrity check failed for image %s: Prism Central did not report a checksum",
                    imageId));
        }
        String actualChecksum = image.getChecksum().getHexDigest();
        // The comparison ignores case, so an expected ab12 matches a reported AB12; any other
        // difference throws with both values in the message.
        if (!actualChecksum.equalsIgnoreCase(expectedChecksum)) {
            throw new ApeException(String.format(
                    "Post-import integrity check failed for image %s: expected checksum %s but Prism Central reported %s",
                    imageId, expectedChecksum, actualChecksum));
        }
        log.info("Post-import integrity check passed for image {} (checksum {})", imageId, actualChecksum);
    }

}
