/*
 * Fetches one secret from AWS Secrets Manager as text. loadSecretsFromAws builds a client for the
 * given region, hands it to getValue to look the secret up by name, and then closes it, so each
 * call opens and releases its own client.
 */
package welnevan.config.secret;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

public class AwsSecretsManagerUtil {
    public static String loadSecretsFromAws(String region, String secretName) {
        SecretsManagerClient secretsClient = SecretsManagerClient.builder()
                .region(Region.of(region))
                .build();
        try {
            return getValue(secretsClient, secretName);
        } finally {
            // Runs whether getValue returns or throws, so the client is released on both paths.
            secretsClient.close();
        }
    }

    private static String getValue(SecretsManagerClient secretsClient, String secretName) {
        GetSecretValueRequest valueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build();

        GetSecretValueResponse valueResponse = secretsClient.getSecretValue(valueRequest);
        if (valueResponse == null) {
            return null;
        }
        return valueResponse.secretString();
    }
}
