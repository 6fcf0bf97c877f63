package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.logger.Logger;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Client puzzles for unauthenticated access: before an anonymous user is let in, the client must
 * spend some work. Each puzzle is a random challenge; a solution is a number (below the puzzle
 * domain) such that the hash of "challenge:number" starts with as many zero bits as the
 * puzzle's difficulty.
 */
public final class ClientPuzzlesUtil {
    private static final Logger logger = Logger.getLogger(ClientPuzzlesUtil.class);
    private static final SecureRandom random = new SecureRandom();

    static final String DEFAULT_HASH_ALGORITHM = "SHA-256";
    static final String PUZZLE_VERSION = "1";

    private ClientPuzzlesUtil() {
    }

    /** One challenge the client must solve. */
    public static final class Puzzle implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String challenge;
        private final int difficulty;
        private final String hashAlgorithm;

        Puzzle(String challenge, int difficulty, String hashAlgorithm) {
            this.challenge = challenge;
            this.difficulty = difficulty;
            this.hashAlgorithm = hashAlgorithm;
        }

        public String getChallenge() {
            return challenge;
        }

        public int getDifficulty() {
            return difficulty;
        }

        /** @return whether the solution makes the hash start with enough zero bits */
        boolean isSolvedBy(String solution) {
            try {
                byte[] hash = MessageDigest.getInstance(hashAlgorithm)
                        .digest((challenge + ":" + solution.trim()).getBytes(StandardCharsets.UTF_8));
                return leadingZeroBits(hash) >= difficulty;
            } catch (NoSuchAlgorithmException e) {
                logger.error("Unknown puzzle hash algorithm {}", hashAlgorithm);
                return false;
            }
        }
    }

    /**
     * @return the parameter as a number, or the default when it is missing or not a number
     */
    public static int getIntParam(Map params, String name, int defaultValue) {
        Object value = params == null ? null : params.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            logger.warn("Client puzzle parameter {} is not a number: {}", name, value);
            return defaultValue;
        }
    }

    /**
     * Replaces the handler's puzzles with new ones: "challengesMax" puzzles (default 2), each at
     * the handler's next difficulty, hashed with "hashAlgorithm" (default SHA-256), solutions below
     * 2^"domain" (default 32).
     */
    public static void generatePuzzles(UnauthenticatedAccessHandler handler, Map params) {
        int count = Math.max(1, getIntParam(params, "challengesMax", 2));
        int difficulty = handler.getDifficultyClientPuzzle();
        Object alg = params == null ? null : params.get("hashAlgorithm");
        String hashAlgorithm = alg == null ? DEFAULT_HASH_ALGORITHM : alg.toString().trim();
        handler.setHashAlgorithm(hashAlgorithm);
        handler.setDomain(getIntParam(params, "domain", 32));
        handler.setClientPuzzleVersion(PUZZLE_VERSION);
        List puzzles = handler.getPuzzles();
        puzzles.clear();
        for (int i = 0; i < count; i++) {
            byte[] challenge = new byte[16];
            random.nextBytes(challenge);
            puzzles.add(new Puzzle(Base64.getEncoder().encodeToString(challenge), difficulty, hashAlgorithm));
        }
    }

    /**
     * @return true when there is one solution per puzzle, in order, and each solves its puzzle
     */
    public static boolean verifySolutions(String[] solutions, List puzzles) {
        if (solutions == null || puzzles == null || puzzles.isEmpty() || solutions.length != puzzles.size()) {
            return false;
        }
        for (int i = 0; i < solutions.length; i++) {
            if (!((Puzzle) puzzles.get(i)).isSolvedBy(solutions[i])) {
                return false;
            }
        }
        return true;
    }

    static int leadingZeroBits(byte[] hash) {
        int bits = 0;
        for (byte b : hash) {
            if (b == 0) {
                bits += 8;
                continue;
            }
            bits += Integer.numberOfLeadingZeros(b & 0xff) - 24;
            break;
        }
        return bits;
    }
}
