/*
 * Turns an encrypted setting into plain text, given all merged properties.
 */
package welnevan.config.secret;

import java.util.Properties;

public interface SecretPropertyDecryptor {
    String decrypt(String secretValue, Properties properties);
}
