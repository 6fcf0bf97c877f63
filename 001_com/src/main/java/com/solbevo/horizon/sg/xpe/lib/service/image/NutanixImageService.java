package com.solbevo.horizon.sg.xpe.lib.service.image;

import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Image;
import com.solbevo.horizon.sg.xpe.model.ImageTask;

import java.util.List;

/**
 * Interface for managing Nutanix images.
 */
public interface NutanixImageService {
    List<V4Image> findByName(String imageName) throws ApeException;

    V4Image findById(String imageId) throws ApeException;

    ImageTask create(String imageSource) throws ApeException;

    /**
     * Creates an image and, when {@code expectedChecksum} is non-blank, verifies
     * post-import integrity by comparing the checksum Prism Central reports for
     * the created image against {@code expectedChecksum}.
     *
     * @param imageSource the URL of the image to import
     * @param expectedChecksum checksum expected for the imported image, or blank to
     *            skip verification
     * @return the completed create-image task
     * @throws ApeException if the import or integrity verification fails
     */
    ImageTask create(String imageSource, String expectedChecksum) throws ApeException;

    /**
     * Verifies the integrity of a newly imported image by comparing the hex digest
     * Prism Central reports for {@code imageId} against {@code expectedChecksum}.
     * Blank input skips verification.
     *
     * @param imageId the external ID of the imported image
     * @param expectedChecksum the hex checksum the image should match
     * @throws ApeException if the image metadata/checksum cannot be read or the
     *         reported checksum does not match the expected one
     */
    void verifyImageIntegrity(String imageId, String expectedChecksum) throws ApeException;
}
