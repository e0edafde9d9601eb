/*
 * Computes the MD5 digest of a string and returns it as 32 uppercase hex digits. MD5 resets the
 * state words and turns each char into one int entry; computeDigest then pads that array to a
 * multiple of 64 entries, runs each 64-entry block through four rounds of sixteen steps, and adds
 * the result into the state. The state, working registers and message are fields shared by these
 * calls, so one instance handles one digest at a time.
 */
package pl.garnetra.baseobject;

import java.net.URISyntaxException;
import java.util.Arrays;

class faultylabs {

    /**
     * Running state words, starting at the MD5 initial constants; each processed block adds its
     * working registers into them.
     */
    int stateA = 0x67452301;
    int stateB = 0xefcdab89;
    int stateC = 0x98badcfe;
    int stateD = 0x10325476;

    /**
     * Working registers of the block in progress; step rotates their roles on every call.
     */
    int workA = 0;
    int workB = 0;
    int workC = 0;
    int workD = 0;

    /**
     * One int per byte value of the input; computeDigest replaces it with the padded,
     * length-suffixed array.
     */
    int message[];

    /*
	 * Convert a number into an 8-digit hex number.
         */
    private String toHex8(int num) {
        // The unsigned mask keeps negative words positive, so -1 gives "ffffffff" rather than a
        // minus sign; 0xABCD gives "abcd", padded below to "0000abcd".
        String res = Long.toString(num & 0xFFFFFFFFL, 16);
        char[] pad = new char[8 - res.length()];      // pad with zeros
        if (pad.length > 0) {
            Arrays.fill(pad, '0');
            res = String.valueOf(pad) + res;
        }

        return res;
    }

    private int[] stringsToInts(String[] strings) throws URISyntaxException {
        int result[] = {};
        for (int i = 0; i < strings.length; i++) {
            result = concat(result, toIntArray(strings[i]));
        }

        return result;
    }

    /*
	 * Convert a number into an array of 8 bytes (little endian).
         */
    private int[] toBytesLE(int num) {
        int res[] = new int[8];
        for (int i = 0; 8 > i; i++) {
            // An int has only four bytes, so entries 4 to 7 always end as zero; 24 gives
            // {24,0,0,0,0,0,0,0}.
            res[i] = 0xFF & num;
            num >>>= 8;
        }

        return res;
    }

    /*
	 * Rotate a value's bits to the left by a certain amount.
         */
    private int rotateLeft(int bits, int amount) {
        // Precedence makes this (bits << amount) & ~0 | bits >>> (32 - amount); the mask changes
        // nothing, and the two parts join into a rotation, so 0x80000001 by 1 gives 0x00000003.
        return bits << amount & ~0 | bits >>> 32 - amount; //0xFFFFFFFF
    }

    //MD5's mathematical functions.
    private int funcF(int b, int c, int d) {
        // For each bit, takes c where b is 1 and d where b is 0.
        return b & c | ~b & d;
    }

    private int funcG(int b, int c, int d) {
        // For each bit, takes b where d is 1 and c where d is 0.
        return d & b | ~d & c;
    }

    private int funcH(int b, int c, int d) {
        // Bitwise parity of the three words.
        return b ^ c ^ d;
    }

    private int funcI(int b, int c, int d) {
        return c ^ (b | ~d);
    }

    /*
	 * Pull out an integer from 4 separate bytes using little-endian format.
         */
    private int readWordLE(int[] byteX, int idx) {
        // Entries must stay within 0 to 255 or the ORed bytes overlap; {0x61,0x62,0x63,0x64} at
        // idx 0 gives 0x64636261.
        return byteX[idx + 3] << 24 | byteX[idx + 2] << 16 | byteX[idx + 1] << 8 | byteX[idx];
    }

    /*
	 * Convert a string into an integer array using each char's
	 * value to represent the character.
         */
    private int[] toIntArray(String input) throws URISyntaxException {
        char[] charArray = input.toCharArray();
        int intArray[] = new int[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            // Each char's UTF-16 code value becomes one entry with no encoding step, so "abc"
            // gives {97,98,99}.
            intArray[i] = (int) charArray[i];
        }

        return intArray;
    }

    /*
	 * Convert four words, last one first, into a 32-character hex value,
	 * writing each word's bytes in reverse order.
     */
    private String wordsToHex(int... wholeints) {
        StringBuilder sb = new StringBuilder();
        int num = 0;
        int temp = 0;
        int next = 0;
        // Index 3 is read first, and computeDigest passes D, C, B, A, so A is printed first.
        for (int i = 3; i >= 0; i--) {
            temp = wholeints[i];

            // Taking the low byte first and shifting each next byte in below reverses the byte
            // order: 0x67452301 becomes 0x01234567 and prints as "01234567".
            num = 255 & temp;
            temp >>>= 8;
            num <<= 8;
            num |= 255 & temp;
            temp >>>= 8;
            num <<= 8;
            num |= 255 & temp;
            temp >>>= 8;
            num <<= 8;
            // After three unsigned shifts temp holds only the top byte, so no mask is needed here.
            num |= temp;

            sb.append(toHex8(num));
        }

        return sb.toString();
    }

    private Integer[] copyIntegers(Integer[] words) {
        Integer[] wordsCopy = new Integer[words.length];
        for (int i = 0; i < words.length; i++) {
            wordsCopy[i] = words[i];
        }
        return wordsCopy;
    }

    /*
	 * Add two numbers using the lowest-order (rightmost) 32 bits.
     */
    private int add32(int a, int b) {
        // Java int addition already wraps modulo 2^32 and the ~0 mask changes nothing; 0xFFFFFFFF
        // + 1 gives 0.
        return ~0 & a + b;//0xFFFFFFFF
    }

    /*
	 * Performs one MD5 step and rotates the working registers.
     */
    private void step(int func, int k, int i, int rot) {
        // The old D is saved because the registers shift: D takes C, C takes B, B gets the rotated
        // sum, and A takes the old D. func must be computed from the registers before the shift,
        // which each call site does by passing funcX(workB, workC, workD) as an argument.
        final int m1 = workD;
        workD = workC;
        workC = workB;
        workB = add32(workB, rotateLeft(add32(workA, add32(func, add32(k, i))), rot));
        workA = m1;
    }

    /*
	 * Append a value to an array
     */
    private int[] push(int[] original, int num) {
        // Each append copies the whole array, so padding costs one copy per added entry.
        int[] res = Arrays.copyOf(original, original.length + 1);
        res[res.length - 1] = num;
        return res;
    }

    /*
	 * Append to an array
     */
    private int[] concat(int[] original, int[] additional) {
        int[] res = Arrays.copyOf(original, original.length + additional.length);
        // Entries of additional land right after those of original.
        for (int i = 0; i < additional.length; i++) {
            res[original.length + i] = additional[i];
        }

        return res;
    }

    /*
	 * Runs an MD5 computation based on the contents of the message instance
	 * variable and returns the hex-encoded representation of the message's
	 * MD5 digest.
     */
    private String computeDigest() {
        // Save message's size in bytes.
        int msgLen = message.length;

        // Append a single 1 bit.
        message = push(message, 128);

        // After the 128 entry, zeros are added until the length modulo 64 is 56, leaving 8 entries
        // for the bit length; 3 chars become 4, then 52 zeros give 56, and the length makes 64,
        // one block.
        int endLen = message.length % 64;
        // Past 56 the length no longer fits in this block: 60 chars become 61, 3 zeros reach 64,
        // then 56 zeros and 8 length entries give 128, two blocks.
        if (endLen > 56) {
            // Need another block
            int iter = 64 - endLen;
            for (int i = 0; iter > i; i++) {
                message = push(message, 0);
            }
            endLen = message.length % 64;
        }

        // When endLen is already 56 this loop adds nothing.
        for (int i = 0; 56 - endLen > i; i++) {
            message = push(message, 0);

        }

        // Put message length (in bits) into last eight bytes.
        message = concat(message, toBytesLE(8 * msgLen));
        
        // Process message in 16-word blocks.
        for (int i = 0; i < message.length / 64; i++) {
            // Each block starts from the state left by the previous one, which chains the blocks
            // together.
            workA = stateA;
            workB = stateB;
            workC = stateC;
            workD = stateD;

            // Rounds 1-4.  Each section holds that round's shift amounts.
            int intBlock1[] = {};
            int intBlock2[] = {};
            int intBlock3[] = {};
            int intBlock4[] = {};

            // readWordLE(message, offset + 4 * j) reads word j of this block, for j from 0 to 15.
            int offset = i * 64;

            //Shifts for round 1
            intBlock1 = new int[]{7, 12, 17, 22,};

            //Shifts for round 2
            intBlock2 = new int[]{5, 9, 14, 20,};

            // Round 1 uses funcF on words 0 to 15 in order, with the shifts cycling through
            // intBlock1.
            step(funcF(workB, workC, workD), -680876936, readWordLE(message, offset), intBlock1[0]);
            step(funcF(workB, workC, workD), -389564586, readWordLE(message, offset + 4), intBlock1[1]);
            step(funcF(workB, workC, workD), 606105819, readWordLE(message, offset + 8), intBlock1[2]);
            step(funcF(workB, workC, workD), -1044525330, readWordLE(message, offset + 12), intBlock1[3]);
            step(funcF(workB, workC, workD), -176418897, readWordLE(message, offset + 16), intBlock1[0]);
            step(funcF(workB, workC, workD), 1200080426, readWordLE(message, offset + 20), intBlock1[1]);
            step(funcF(workB, workC, workD), -1473231341, readWordLE(message, offset + 24), intBlock1[2]);
            step(funcF(workB, workC, workD), -45705983, readWordLE(message, offset + 28), intBlock1[3]);
            step(funcF(workB, workC, workD), 1770035416, readWordLE(message, offset + 32), intBlock1[0]);
            step(funcF(workB, workC, workD), -1958414417, readWordLE(message, offset + 36), intBlock1[1]);
            step(funcF(workB, workC, workD), -42063, readWordLE(message, offset + 40), intBlock1[2]);
            step(funcF(workB, workC, workD), -1990404162, readWordLE(message, offset + 44), intBlock1[3]);
            step(funcF(workB, workC, workD), 1804603682, readWordLE(message, offset + 48), intBlock1[0]);
            step(funcF(workB, workC, workD), -40341101, readWordLE(message, offset + 52), intBlock1[1]);
            step(funcF(workB, workC, workD), -1502002290, readWordLE(message, offset + 56), intBlock1[2]);
            step(funcF(workB, workC, workD), 1236535329, readWordLE(message, offset + 60), intBlock1[3]);

            // Round 2 uses funcG on word (1 + 5j) mod 16 for step j: 1, 6, 11, 0 and so on.
            step(funcG(workB, workC, workD), -165796510, readWordLE(message, offset + 4), intBlock2[0]);
            step(funcG(workB, workC, workD), -1069501632, readWordLE(message, offset + 24), intBlock2[1]);
            step(funcG(workB, workC, workD), 643717713, readWordLE(message, offset + 44), intBlock2[2]);
            step(funcG(workB, workC, workD), -373897302, readWordLE(message, offset), intBlock2[3]);
            step(funcG(workB, workC, workD), -701558691, readWordLE(message, offset + 20), intBlock2[0]);
            step(funcG(workB, workC, workD), 38016083, readWordLE(message, offset + 40), intBlock2[1]);
            step(funcG(workB, workC, workD), -660478335, readWordLE(message, offset + 60), intBlock2[2]);
            step(funcG(workB, workC, workD), -405537848, readWordLE(message, offset + 16), intBlock2[3]);
            step(funcG(workB, workC, workD), 568446438, readWordLE(message, offset + 36), intBlock2[0]);
            step(funcG(workB, workC, workD), -1019803690, readWordLE(message, offset + 56), intBlock2[1]);
            step(funcG(workB, workC, workD), -187363961, readWordLE(message, offset + 12), intBlock2[2]);
            step(funcG(workB, workC, workD), 1163531501, readWordLE(message, offset + 32), intBlock2[3]);
            step(funcG(workB, workC, workD), -1444681467, readWordLE(message, offset + 52), intBlock2[0]);
            step(funcG(workB, workC, workD), -51403784, readWordLE(message, offset + 8), intBlock2[1]);
            step(funcG(workB, workC, workD), 1735328473, readWordLE(message, offset + 28), intBlock2[2]);
            step(funcG(workB, workC, workD), -1926607734, readWordLE(message, offset + 48), intBlock2[3]);
            //Shifts for round 3
            intBlock3 = new int[]{4, 11, 16, 23,};

            // Round 3 uses funcH on word (5 + 3j) mod 16: 5, 8, 11, 14, 1 and so on.
            step(funcH(workB, workC, workD), -378558, readWordLE(message, offset + 20), intBlock3[0]);
            step(funcH(workB, workC, workD), -2022574463, readWordLE(message, offset + 32), intBlock3[1]);
            step(funcH(workB, workC, workD), 1839030562, readWordLE(message, offset + 44), intBlock3[2]);
            step(funcH(workB, workC, workD), -35309556, readWordLE(message, offset + 56), intBlock3[3]);
            step(funcH(workB, workC, workD), -1530992060, readWordLE(message, offset + 4), intBlock3[0]);
            step(funcH(workB, workC, workD), 1272893353, readWordLE(message, offset + 16), intBlock3[1]);
            step(funcH(workB, workC, workD), -155497632, readWordLE(message, offset + 28), intBlock3[2]);
            step(funcH(workB, workC, workD), -1094730640, readWordLE(message, offset + 40), intBlock3[3]);
            step(funcH(workB, workC, workD), 681279174, readWordLE(message, offset + 52), intBlock3[0]);
            step(funcH(workB, workC, workD), -358537222, readWordLE(message, offset), intBlock3[1]);
            step(funcH(workB, workC, workD), -722521979, readWordLE(message, offset + 12), intBlock3[2]);
            step(funcH(workB, workC, workD), 76029189, readWordLE(message, offset + 24), intBlock3[3]);
            step(funcH(workB, workC, workD), -640364487, readWordLE(message, offset + 36), intBlock3[0]);
            step(funcH(workB, workC, workD), -421815835, readWordLE(message, offset + 48), intBlock3[1]);
            step(funcH(workB, workC, workD), 530742520, readWordLE(message, offset + 60), intBlock3[2]);
            step(funcH(workB, workC, workD), -995338651, readWordLE(message, offset + 8), intBlock3[3]);

            //Shifts for round 4
            intBlock4 = new int[]{6, 10, 15, 21,};

            // Round 4 uses funcI on word 7j mod 16: 0, 7, 14, 5 and so on.
            step(funcI(workB, workC, workD), -198630844, readWordLE(message, offset), intBlock4[0]);
            step(funcI(workB, workC, workD), 1126891415, readWordLE(message, offset + 28), intBlock4[1]);
            step(funcI(workB, workC, workD), -1416354905, readWordLE(message, offset + 56), intBlock4[2]);
            step(funcI(workB, workC, workD), -57434055, readWordLE(message, offset + 20), intBlock4[3]);
            step(funcI(workB, workC, workD), 1700485571, readWordLE(message, offset + 48), intBlock4[0]);
            step(funcI(workB, workC, workD), -1894986606, readWordLE(message, offset + 12), intBlock4[1]);
            step(funcI(workB, workC, workD), -1051523, readWordLE(message, offset + 40), intBlock4[2]);
            step(funcI(workB, workC, workD), -2054922799, readWordLE(message, offset + 4), intBlock4[3]);
            step(funcI(workB, workC, workD), 1873313359, readWordLE(message, offset + 32), intBlock4[0]);
            step(funcI(workB, workC, workD), -30611744, readWordLE(message, offset + 60), intBlock4[1]);
            step(funcI(workB, workC, workD), -1560198380, readWordLE(message, offset + 24), intBlock4[2]);
            step(funcI(workB, workC, workD), 1309151649, readWordLE(message, offset + 52), intBlock4[3]);
            step(funcI(workB, workC, workD), -145523070, readWordLE(message, offset + 16), intBlock4[0]);
            step(funcI(workB, workC, workD), -1120210379, readWordLE(message, offset + 44), intBlock4[1]);
            step(funcI(workB, workC, workD), 718787259, readWordLE(message, offset + 8), intBlock4[2]);
            step(funcI(workB, workC, workD), -343485551, readWordLE(message, offset + 36), intBlock4[3]);
            
            // Add this chunk's hash to result so far.
	        stateA = add32(stateA, workA);
            // Adding the registers onto the state, as just done for stateA, carries this block
            // into every later one.
            stateB = add32(stateB, workB);
            stateC = add32(stateC, workC);
            stateD = add32(stateD, workD);
        }

        // Output order is A, B, C, D, each written as little-endian bytes, then uppercased.
        return wordsToHex(stateD, stateC, stateB, stateA).toUpperCase();
    }

    public String MD5(String input) throws java.net.URISyntaxException {
        // The input replaces the message, and the state words start again from the MD5 initial
        // values.
        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;
        // Without the reset a second call would start from the previous digest, giving a different
        // result for the same input.
        message = null;
        message = toIntArray(input);
        // computeDigest pads the message field in place, so it runs once per loaded input.
        return computeDigest();
    }

}
