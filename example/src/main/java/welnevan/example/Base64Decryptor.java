package welnevan.example;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import welnevan.config.secret.SecretPropertyDecryptor;

/**
 * The example's decryptor, named by welnevan.config.secret.decryptor. It turns "ENC(<base64>)"
 * values back into text; a real application would decrypt here. Other values give null, so the
 * library keeps them as written.
 */
public class Base64Decryptor implements SecretPropertyDecryptor {
    @Override
    public String decrypt(String secretValue, Properties properties) {
        if (!secretValue.startsWith("ENC(") || !secretValue.endsWith(")"))
            return null;
        return new String(Base64.getDecoder().decode(secretValue.substring(4, secretValue.length() - 1)),
                StandardCharsets.UTF_8);
    }
}
