// Stand-in for the host program's QR printer: writes the content of a community's connection QR
// ("BVQR1:" + Base64 of nonce and AES-GCM ciphertext of the connection's JSON), as the app reads it.
// Usage: java QrConexion.java '<connection JSON>'
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QrConexion {
    public static void main(String[] args) throws Exception {
        byte[] llave = MessageDigest.getInstance("SHA-256").digest("BelveRa conexión QR v1".getBytes("UTF-8"));
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cifrado = Cipher.getInstance("AES/GCM/NoPadding");
        cifrado.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(llave, "AES"), new GCMParameterSpec(128, nonce));
        byte[] datos = cifrado.doFinal(args[0].getBytes("UTF-8"));
        byte[] todo = new byte[12 + datos.length];
        System.arraycopy(nonce, 0, todo, 0, 12);
        System.arraycopy(datos, 0, todo, 12, datos.length);
        System.out.println("BVQR1:" + Base64.getEncoder().encodeToString(todo));
    }
}
