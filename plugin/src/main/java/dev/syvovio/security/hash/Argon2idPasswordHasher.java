/*
 * Hashes passwords with Argon2id and stores them as self-describing strings of the form
 * $argon2id$v=19$m=..,t=..,p=..$salt$hash. The salt and hash are Base64 without padding.
 * Verification reads the cost parameters and hash length back from the stored string, not from
 * this instance, so hashes made under older settings still verify. needsRehash compares them with
 * the current settings so callers can upgrade a hash after a successful login. Intermediate byte
 * arrays are zeroed once they are used.
 */
package dev.syvovio.security.hash;

import dev.syvovio.lib.bouncycastle.crypto.generators.Argon2BytesGenerator;
import dev.syvovio.lib.bouncycastle.crypto.params.Argon2Parameters;
import dev.syvovio.security.pepper.Pepper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/** Argon2id with explicit parameters, BouncyCastle, and pepper as secret. */
public final class Argon2idPasswordHasher implements PasswordHasher {
    private static final String ID = "argon2id";
    /**
     * encode writes this as a decimal int, giving "v=19". parse does not read that field, and
     * compute always uses this constant.
     */
    private static final int VERSION = 0x13;
    private static final int SALT_LENGTH = 16;

    private static final Base64.Encoder B64_ENCODER = Base64.getEncoder().withoutPadding();
    /**
     * The basic decoder accepts input without padding, so it reads what B64_ENCODER writes; a
     * 16-byte salt is 22 characters.
     */
    private static final Base64.Decoder B64_DECODER = Base64.getDecoder();

    private final int memoryKib;
    private final int iterations;
    private final int parallelism;
    private final int hashLength;
    private final Pepper pepper;
    private final SecureRandom random = new SecureRandom();

    public Argon2idPasswordHasher(int memoryKib, int iterations, int parallelism, int hashLength, Pepper pepper) {
        this.memoryKib = memoryKib;
        this.iterations = iterations;
        this.parallelism = parallelism;
        this.hashLength = hashLength;
        this.pepper = pepper;
    }

    @Override public String id() {
        return ID;
    }

    /**
     * A fresh random salt is drawn on each call, so hashing the same password twice gives two
     * different strings, and both verify.
     */
    @Override public String hash(char[] password) {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        byte[] digest = compute(password, salt, memoryKib, iterations, parallelism, hashLength);
        try {
            return encode(salt, digest);
        } finally {
            Arrays.fill(digest, (byte) 0);
        }
    }

    @Override public boolean recognizes(String stored) {
        return stored != null && stored.startsWith("$" + ID + "$");
    }

    /**
     * An unparsable string returns false instead of throwing. The stored hash length sets the
     * output length, so the comparison is always between arrays of equal size.
     */
    @Override public boolean verify(char[] password, String stored) {
        final Parsed p;
        try {
            p = parse(stored);
        } catch (RuntimeException malformed) {
            return false;
        }
        byte[] computed = compute(password, p.salt, p.memoryKib, p.iterations, p.parallelism, p.hash.length);
        try {
            return MessageDigest.isEqual(computed, p.hash);
        } finally {
            Arrays.fill(computed, (byte) 0);
            Arrays.fill(p.hash, (byte) 0);
        }
    }

    /**
     * For example, a stored "m=65536,t=3,p=1" hash read by an instance configured with 19456 KiB
     * returns true. A malformed string also returns true.
     */
    @Override public boolean needsRehash(String stored) {
        try {
            Parsed p = parse(stored);
            return p.memoryKib != memoryKib || p.iterations != iterations
                    || p.parallelism != parallelism || p.hash.length != hashLength;
        } catch (RuntimeException malformed) {
            return true;
        }
    }

    private byte[] compute(char[] password, byte[] salt, int memoryKib, int iterations,
                           int parallelism, int length) {
        Argon2Parameters.Builder builder = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(VERSION)
                .withMemoryAsKB(memoryKib)
                .withIterations(iterations)
                .withParallelism(parallelism)
                .withSalt(salt);
        // The pepper enters as the Argon2 secret, so a hash only verifies while the same pepper is
        // configured. A hash made without a pepper stops matching once one is added.
        if (pepper.isPresent()) {
            builder.withSecret(pepper.value());
        }
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(builder.build());

        // The password is encoded as UTF-8 before hashing, and that copy is zeroed even if
        // generation throws.
        byte[] pw = toUtf8(password);
        byte[] out = new byte[length];
        try {
            generator.generateBytes(pw, out);
            return out;
        } finally {
            Arrays.fill(pw, (byte) 0);
        }
    }

    private String encode(byte[] salt, byte[] hash) {
        return "$" + ID + "$v=" + VERSION
                + "$m=" + memoryKib + ",t=" + iterations + ",p=" + parallelism
                + "$" + B64_ENCODER.encodeToString(salt)
                + "$" + B64_ENCODER.encodeToString(hash);
    }

    private Parsed parse(String stored) {
        // The leading "$" yields an empty first field, so a well-formed string splits into exactly
        // 6 fields.
        String[] f = stored.split("\\$");
        // Format: "", "argon2id", "v=19", "m=,t=,p=", salt, hash.
        if (f.length != 6 || !ID.equals(f[1])) {
            throw new IllegalArgumentException("Not an argon2id hash");
        }
        int m = 0, t = 0, p = 0;
        // Unknown keys are ignored, and a missing key leaves its value at 0. A token without "="
        // makes substring throw, and callers catch that as malformed input.
        for (String token : f[3].split(",")) {
            int i = token.indexOf('=');
            String key = token.substring(0, i);
            int n = Integer.parseInt(token.substring(i + 1));
            switch (key) {
                case "m" -> m = n;
                case "t" -> t = n;
                case "p" -> p = n;
                default -> { }
            }
        }
        Parsed out = new Parsed();
        out.memoryKib = m;
        out.iterations = t;
        out.parallelism = p;
        out.salt = B64_DECODER.decode(f[4]);
        out.hash = B64_DECODER.decode(f[5]);
        return out;
    }

    private static byte[] toUtf8(char[] chars) {
        CharBuffer cb = CharBuffer.wrap(chars);
        ByteBuffer bb = StandardCharsets.UTF_8.encode(cb);
        byte[] out = new byte[bb.remaining()];
        bb.get(out);
        // The encoder's buffer can be larger than its content, so the whole backing array is
        // cleared, not only the copied bytes.
        if (bb.hasArray()) {
            Arrays.fill(bb.array(), (byte) 0);
        }
        return out;
    }

    private static final class Parsed {
        int memoryKib;
        int iterations;
        int parallelism;
        byte[] salt;
        byte[] hash;
    }
}
