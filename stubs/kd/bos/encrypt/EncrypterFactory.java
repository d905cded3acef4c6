// Stand-in for the host platform: the platform's reversible text encrypter; a marked Base64 encoding (JDK).
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }

    /** encode gives "enc:" + Base64 of the UTF-8 text: deterministic, reversible, recognisable by its marker. */
    public static class Encrypter {

        private static final String MARK = "enc:";

        public String encode(String text) {
            if (text == null) {
                return null;
            }
            return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        /** Decodes encoded text; text without the marker is returned as it is. */
        public String decode(String text) {
            if (!isEncrypted(text)) {
                return text;
            }
            return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
        }

        public boolean isEncrypted(String text) {
            return text != null && text.startsWith(MARK);
        }
    }
}
