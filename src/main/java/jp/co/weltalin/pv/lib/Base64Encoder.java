/*
 * Converts bytes to Base64 text using the standard alphabet and '=' padding, optionally inserting
 * a newline after each 72 input bytes. encode covers the whole array, while encodeRange reads the
 * bytes in three-byte groups. It carries the prior byte in previous so that each output character
 * can combine bits across byte boundaries.
 */
package jp.co.weltalin.pv.lib;

public class Base64Encoder
{

    /**
     * Maps each 6-bit value 0..63 to the ASCII byte of its alphabet character, filled once by the
     * static initializer.
     */
    static byte[] encodeTable;
    static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static 
    {
        encodeTable = new byte[64];
        for(int i = 0; i < 64; i++)
        {
            encodeTable[i] = (byte) alphabet.charAt(i);
        }

    }

    public static String encode(byte[] data, int flags)
    {
        return encodeRange(data, 0, data.length, flags);
    }

    // Bit 2 of flags suppresses the line break written after every 72 input bytes.
    public static String encodeRange(byte[] data, int offset, int length, int flags)
    {
        // Four characters per started three-byte group, padding included; 5 bytes give (7/3)*4 =
        // 8.
        int encodedLength = ((length + 2) / 3) * 4;
        byte output[] = new byte[(flags & 2) != 0 ? encodedLength : encodedLength + length / 72];
        int end = length + offset;
        int outPos = 0;
        int groupPos = 0;
        int lineCount = 0;
        byte previous = 0;
        int pos = offset;
        while(pos < end) 
        {
            byte current = data[pos];
            groupPos++;
            switch(groupPos)
            {
            case 1:
                // The mask drops sign-extended bits, since shifting a byte promotes it to a signed
                // int.
                output[outPos] = encodeTable[0x3f & current >> 2];
                outPos++;
                break;

            case 2:
                output[outPos] = encodeTable[previous << 4 & 0x30 | 0xf & current >> 4];
                outPos++;
                break;

            case 3:
                int nextPos = outPos + 1;
                output[outPos] = encodeTable[previous << 2 & 0x3c | 3 & current >> 6];
                outPos = nextPos + 1;
                output[nextPos] = encodeTable[current & 0x3f];
                groupPos = 0;
                break;
            }
            lineCount++;
            if(lineCount >= 72)
            {
                if((flags & 2) == 0)
                {
                    output[outPos] = 10;
                    outPos++;
                }
                lineCount = 0;
            }
            pos++;
            previous = current;
        }
        // One leftover byte needs two characters and '==' (61), two leftover bytes need three
        // characters and '='; a full final group needs none.
        switch(groupPos)
        {
        case 1:
            int padPos = outPos + 1;
            output[outPos] = encodeTable[previous << 4 & 0x30];
            int lastPos = padPos + 1;
            output[padPos] = 61;
            output[lastPos] = 61;
            break;

        case 2:
            output[outPos] = encodeTable[previous << 2 & 0x3c];
            output[outPos + 1] = 61;
            break;
        }
        return new String(output);
    }
}
