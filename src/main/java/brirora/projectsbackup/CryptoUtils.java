package brirora.projectsbackup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado de las copias .pbs: AES/CBC con la clave de la app. El IV (16 bytes aleatorios) va al
 * principio del fichero, delante de los datos cifrados.
 */
public class CryptoUtils {

    private static final SecretKeySpec CLAVE =
            new SecretKeySpec("brirora-band-pbs".getBytes(StandardCharsets.UTF_8), "AES");

    private static Cipher cifrador(int modo, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(modo, CLAVE, new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // Escribe el IV y devuelve el flujo que cifra hacia out; al cerrarlo se cierra out.
    public static OutputStream encryptStream(OutputStream out) throws IOException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        return new CipherOutputStream(out, cifrador(Cipher.ENCRYPT_MODE, iv));
    }

    // Lee el IV y devuelve el flujo que descifra lo que sigue en in.
    public static InputStream decryptStream(InputStream in) throws IOException {
        byte[] iv = new byte[16];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, cifrador(Cipher.DECRYPT_MODE, iv));
    }
}
