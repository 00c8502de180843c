package Application;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

/**
 * Class PasswordContainer is used to encapsulate application user credential data classes.
 * It provides a convenient way of storing a character sequence
 * (e.g. a password) for the application user in an obfuscated form.
 */
public class PasswordContainer {

    /**
     * Password in text form contents of which can be decoded into a character set in UTF-8.
     */
    private String encodedPassword;

    /**
     * Constructs PasswordContainer with an empty password.
     */
    public PasswordContainer() {
        encodedPassword = "";
    }

    /**
     * Constructs PasswordContainer with given encrypted password.
     *
     * @param encodedPassword encrypted (in text form) password represented as a string.
     */
    public PasswordContainer(String encodedPassword) {
        this.encodedPassword = encodedPassword;
    }

    /**
     * Constructs PasswordContainer with encrypted given password.
     *
     * @param decodedPassword password as a character set.
     */
    public PasswordContainer(char[] decodedPassword) {
        encodedPassword = encrypt(decodedPassword);
    }

    /**
     * @return encrypted (in text form) password
     */
    public String getEncodedPassword() {
        return encodedPassword;
    }

    /**
     * @return decrypted password as a character set.
     */
    public char[] getDecodedPassword() {
        return decrypt(encodedPassword);
    }

    /**
     * Sets password.
     * @param encodedPassword encrypted (in text form) password to set.
     */
    public void setEncodedPassword(String encodedPassword) {
        this.encodedPassword = encodedPassword;
    }

    /**
     * Sets password.
     * @param decodedPassword character set representing password to be set.
     */
    public void setDecodedPassword(char[] decodedPassword) {
        encodedPassword = encrypt(decodedPassword);
    }

    /**
     * Basic encryption using XOR.
     * @param source data to encrypt.
     * @return encrypted data.
     */
    private String encrypt(char[] source) {
        if(source.length<=1) return "";
        try {
            char[] dest = new char[source.length];
            System.arraycopy( source, 0, dest, 0, source.length );
            for(int i=source.length-1;i>=0;i--) {
                dest[i] = (char) (dest[i] ^ dest[(i + 1) % dest.length]);
            }
            ByteBuffer buf = Charset.forName("UTF-8").encode(CharBuffer.wrap(dest));
            byte[] passwordBytes = new byte[buf.remaining()];
            buf.get(passwordBytes);
            return DatatypeConverter.printBase64Binary(passwordBytes);
        }
        catch(Exception exception) {
            return "";
        }
    }

    /**
     * Basic decryption using XOR.
     * @param source data to decrypt.
     * @return decrypted data.
     */
    private char[] decrypt(String source) {
        if(source.equals("")) return new char[1];
        try {
            byte[] passwordBytes = DatatypeConverter.parseBase64Binary(source);
            CharBuffer buf = Charset.forName("UTF-8").decode(ByteBuffer.wrap(passwordBytes));
            char[] decoded = new char[buf.remaining()];
            buf.get(decoded);

            for(int i=0;i<decoded.length;i++) {
                decoded[i] = (char) (decoded[i] ^ decoded[(i + 1) % decoded.length]);
            }
            return decoded;
        }
        catch(Exception exception) {
            return new char[1];
        }
    }
}
