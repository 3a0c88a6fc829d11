package com.zensavia.confluence.tokens.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.mindrot.jbcrypt.BCrypt;

public class TokensEncryption {
    public static final int TOKEN_LENGTH = 35;
    public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom rnd = new SecureRandom();

    /**
     * Each call makes a fresh bcrypt salt, so the same token hashes to different strings; compare
     * with checkToken, never by string equality.
     */
    public static String hashToken(String plainToken){
        return BCrypt.hashpw(plainToken, BCrypt.gensalt());
    }

    public static boolean checkToken(String plainToken, String hashedToken) {
        return BCrypt.checkpw(plainToken, hashedToken);
    }

    /**
     * Key is "asp_" followed by 16 characters of ALPHABET taken from a SHA-256 digest of the username
     * and the current nanosecond time.
     */
    public static String generateKeyForToken(String username) {
        StringBuilder key = new StringBuilder(username + System.nanoTime());
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            key.setLength(0);
            byte[] hash = md.digest((username + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            // Map the first 16 digest bytes onto the alphabet
            for (int i = 0; i < 16; i++) {
                key.append(ALPHABET.charAt(Byte.toUnsignedInt(hash[i]) % ALPHABET.length()));
            }
        } catch( NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return "asp_" + key.toString();
    }

    /**
     * Returns TOKEN_LENGTH characters, each drawn from the 62 in ALPHABET by SecureRandom.
     */
    public static String generateToken() {
        StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
        for( int i = 0; i < TOKEN_LENGTH; i++ )
            sb.append( ALPHABET.charAt( rnd.nextInt(ALPHABET.length()) ) );
        return sb.toString();
    }
}
