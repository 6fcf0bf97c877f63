/*
 * Builds AWS SDK clients for WorkSpaces, KMS and Service Quotas from one WorkspacesClientSettings
 * value. Each factory reads the region and both encrypted key parts, then sets the region, the JCA
 * FIPS flag and an Apache HTTP client on the builder. When both key parts are non-null, the client
 * gets a credentials provider that decrypts them through SecurityManagerUtil. Otherwise no
 * provider is set and the SDK's default credentials provider chain applies. The class keeps no
 * state and cannot be instantiated.
 */
package com.solbevo.vdi.aws.sdk.handler;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.servicequotas.ServiceQuotasClient;
import software.amazon.awssdk.services.workspaces.WorkSpacesClient;

/**
 * The module containing all dependencies required by the {@link App}.
 */
public class DependencyFactory {

    private static final Logger logger = Logger.getLogger(DependencyFactory.class);

    /**
     * Private, so the class is used only through its static factories.
     */
    private DependencyFactory() {
    }

    /**
     * @return an instance of WorkSpacesClient
     */
    public static WorkSpacesClient workSpacesClient(WorkspacesClientSettings workspacesClientSettings) {

        // Settings are read on every call and each call builds a new client; nothing is cached
        // here, so the caller owns the returned client.
        String region = workspacesClientSettings.getRegion();
        DestroyableString accessKeyId = workspacesClientSettings.getAccessKeyId();
        DestroyableString secretAccessKey = workspacesClientSettings.getSecretAccessKey();

        logger.debug("Initializing WorkSpacesClient in AWS region {} with FIPS set to {}", region, JCA.isFips());

        // Both parts must be non-null; if only one is set, the code falls through to the builder
        // without explicit credentials. An empty but non-null DestroyableString still takes this
        // branch.
        if (accessKeyId != null && secretAccessKey != null) {
            logger.debug("Credentials detected for WorkSpacesClient in AWS region {}", region);
            // The lambda runs decryptAsText only when the SDK asks the provider for credentials,
            // not while the client is built, so the plain key text is not produced here.
            return WorkSpacesClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(() -> AwsBasicCredentials.create(
                    SecurityManagerUtil.decryptAsText(accessKeyId),
                    SecurityManagerUtil.decryptAsText(secretAccessKey)))
                    .fipsEnabled(JCA.isFips())
                    .httpClientBuilder(ApacheHttpClient.builder())
                    .build();
        }

        // With no provider set, the SDK resolves credentials through its default chain instead of
        // the settings.
        return WorkSpacesClient.builder()
                .region(Region.of(region))
                .fipsEnabled(JCA.isFips())
                .httpClientBuilder(ApacheHttpClient.builder())
                .build();
    }

    /**
     * @return an instance of KmsClient
     */
    public static KmsClient kmsClient(WorkspacesClientSettings workspacesClientSettings) {

        String region = workspacesClientSettings.getRegion();
        DestroyableString accessKeyId = workspacesClientSettings.getAccessKeyId();
        DestroyableString secretAccessKey = workspacesClientSettings.getSecretAccessKey();

        logger.debug("Initializing KmsClient in AWS region {} with FIPS set to {}", region, JCA.isFips());

        // Same rule as for WorkSpacesClient: decrypting credentials are attached only when both
        // key parts are non-null.
        if (accessKeyId != null && secretAccessKey != null) {
            logger.debug("Credentials detected for KmsClient in AWS region {}", region);
            return KmsClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(() -> AwsBasicCredentials.create(
                    SecurityManagerUtil.decryptAsText(accessKeyId),
                    SecurityManagerUtil.decryptAsText(secretAccessKey)))
                    .fipsEnabled(JCA.isFips())
                    .httpClientBuilder(ApacheHttpClient.builder())
                    .build();
        }

        return KmsClient.builder()
                .region(Region.of(region))
                .fipsEnabled(JCA.isFips())
                .httpClientBuilder(ApacheHttpClient.builder())
                .build();

    }

    /**
     * @return an instance of ServiceQuotasClient
     */
    public static ServiceQuotasClient serviceQuotasClient(WorkspacesClientSettings workspacesClientSettings) {

        String region = workspacesClientSettings.getRegion();
        DestroyableString accessKeyId = workspacesClientSettings.getAccessKeyId();
        DestroyableString secretAccessKey = workspacesClientSettings.getSecretAccessKey();

        logger.debug("Initializing ServiceQuotasClient in AWS region {} with FIPS set to {}", region, JCA.isFips());

        if (accessKeyId != null && secretAccessKey != null) {
            logger.debug("Credentials detected for ServiceQuotasClient in AWS region {}", region);
            return ServiceQuotasClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(() -> AwsBasicCredentials.create(
                    SecurityManagerUtil.decryptAsText(accessKeyId),
                    SecurityManagerUtil.decryptAsText(secretAccessKey)))
                    .fipsEnabled(JCA.isFips())
                    .httpClientBuilder(ApacheHttpClient.builder())
                    .build();
        }
        // Fallback without explicit credentials, as in the other two factories.
        return ServiceQuotasClient.builder()
                .region(Region.of(region))
                .fipsEnabled(JCA.isFips())
                .httpClientBuilder(ApacheHttpClient.builder())
                .build();

    }

}
